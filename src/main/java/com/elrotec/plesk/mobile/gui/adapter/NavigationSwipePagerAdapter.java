/*
 * Supplies the swipe pager with one page per tab for the selected account. The domains page is
 * always at position 0, and VPS owners also get four server pages that share one server id. Each
 * tab title is an icon taken from IMAGE_RES_ID by position, so that array's order must match the
 * cases in getItem. Pages are created on demand and tracked by position while they live, and every
 * page is rebuilt whenever notifyDataSetChanged runs.
 */
package com.elrotec.plesk.mobile.gui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.domain.DomainWrapperFragment;
import com.elrotec.plesk.mobile.gui.server.ServerEventsFragment;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsFragment;
import com.elrotec.plesk.mobile.gui.server.ServerOverviewFragment;
import com.elrotec.plesk.mobile.gui.server.ServerServicesFragment;
import com.elrotec.plesk.mobile.logic.Account;

public class NavigationSwipePagerAdapter extends FragmentStatePagerAdapter {

    private Account selectedAccount;
    /**
     * Live fragments keyed by pager position: getItem adds an entry and destroyItem removes it.
     * getFragments hands out this same object, not a copy.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private static final int[] IMAGE_RES_ID = new int[]{R.drawable.tab_bar_domains, R.drawable.tab_bar_server_info,
            R.drawable.tab_bar_server_events, R.drawable.tab_bar_server_services,
            R.drawable.tab_bar_server_functions};

    private final Context context;

    public NavigationSwipePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Only stores the account; the pages change once the caller triggers notifyDataSetChanged.
     */
    public void setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (selectedAccount == null)
            return null;
        // Server pages get id 0 when the account has no server attached.
        long serverId = 0;
        if (selectedAccount.getServer() != null) {
            serverId = selectedAccount.getServer().card.getID();
        }
        switch (position) {
            case 0:
                fragment = DomainWrapperFragment.createInstance(selectedAccount.id);
                break;

            case 1:
                fragment = ServerOverviewFragment.createInstance(serverId);
                break;
            case 2:
                fragment = ServerEventsFragment.createInstance(serverId);
                break;
            case 3: {
                fragment = ServerServicesFragment.createInstance(serverId);
                break;
            }
            case 4:
                fragment = ServerOptionsFragment.createInstance(serverId);
                break;
            default:
                throw new IllegalArgumentException("position is out of bounds [0..4]");
        }
        fragments.put(position, fragment);
        return fragment;
    }

    public SparseArray<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    /**
     * No account gives an empty pager. VPS owners get one page per icon (5), and every other
     * account gets only the domains page.
     */
    @Override
    public int getCount() {
        if (selectedAccount == null)
            return 0;
        if (selectedAccount.isVPSOwner()) {
            return IMAGE_RES_ID.length;
        } else {
            return 1;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size;
        // with empty bounds nothing would show. The single space is the character the icon
        // replaces, which gives an icon-only title.
        Drawable drawable = ContextCompat.getDrawable(context, IMAGE_RES_ID[position]);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged recreate all fragments, for example
     * after a new account is set.
     */
    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }
}
