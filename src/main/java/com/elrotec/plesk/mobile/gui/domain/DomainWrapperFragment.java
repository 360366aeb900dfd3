/*
 * Hosts an account's domain list and, on tablets, a detail pane beside it. The account id given to
 * createInstance picks the list fragment placed in domain_list_container when the view is created.
 * Clicks on domain items reach onDomainItemClick; on tablets it places the files or resource-usage
 * fragment in domain_item_container and reports the click as handled, while on phones and for
 * browser or Plesk links it returns false so the caller handles them. Back presses are offered to
 * whatever fragment sits in the detail pane.
 */
package com.elrotec.plesk.mobile.gui.domain;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.FileManagerFragment;
import com.elrotec.plesk.mobile.gui.OnBackPressedInterceptor;
import com.elrotec.plesk.mobile.gui.ResourceUsageFragment;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.logic.server.Utils;

public class DomainWrapperFragment extends Fragment implements OnDomainItemClick, OnBackPressedInterceptor {
    private static final String TAG = "DomainWrapperFragment";

    public static final String KEY_DOMAINS_TAG = "DomainWrapperFragmentKEY_DOMAINS_TAG";
    public static final String KEY_FILES = "DomainWrapperFragmentKEY_FILES";
    public static final String KEY_RESOURCE_USAGE = "DomainWrapperFragmentKEY_RESOURCE_USAGE";

    public static final String KEY_ACCOUNT_ID = "DomainWrapperFragmentaccountId";

    /**
     * The account id goes in the arguments, so it survives recreation of the fragment by the
     * system.
     */
    public static DomainWrapperFragment createInstance(long accountId) {
        DomainWrapperFragment domainWrapperFragment = new DomainWrapperFragment();
        Bundle arguments = new Bundle(1);
        arguments.putLong(KEY_ACCOUNT_ID, accountId);

        domainWrapperFragment.setArguments(arguments);
        return domainWrapperFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_domain_wrapper, container, false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long accountId = getArguments().getLong(KEY_ACCOUNT_ID);

        // The tag carries the account id; when the fragment manager has already restored a list
        // with that tag, replaceFragment leaves it in place instead of building a new one.
        replaceFragment(R.id.domain_list_container, DomainsFragment.createInstance(accountId),
                KEY_DOMAINS_TAG + accountId, false);
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the tablet layout has side-by-side columns; the weight is re-read from resources so
        // it takes the new configuration's value.
        if (!Utils.isTablet()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        View container = getView().findViewById(R.id.domain_list_container);
        if (container == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        layoutParams.weight = getResources().getInteger(R.integer.left_column_weight);
        Log.d(TAG, "onConfigurationChanged: " + layoutParams.weight);
        container.requestLayout();
    }

    // Skips the replacement when a fragment with this tag already exists, unless replaceExisting is set
    private void replaceFragment(int containerViewId, Fragment fragment, String tag,
                                 boolean replaceExisting) {

        if (getChildFragmentManager().findFragmentByTag(tag) != null && !replaceExisting) {
            return;
        }

        // commitAllowingStateLoss does not throw if state has already been saved, at the cost that
        // this change may be lost on restore.
        getChildFragmentManager().beginTransaction()
                .replace(containerViewId, fragment, tag)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onDomainItemClick(DomainItemType itemType, Account account, WebSite webSite) {
        if (!Utils.isTablet()) {
            return false;
        }
        switch (itemType) {
            case FILES: {
                WebSpace webSpace = account.getWebSpaceBySiteId(webSite.id);
                // Without a web space for the site nothing is shown, yet the click still counts as
                // handled.
                if (webSpace != null) {
                    replaceFragment(R.id.domain_item_container,
                            FileManagerFragment.createInstance(account.hostname, webSite.getName(), webSpace.id),
                            KEY_FILES + account.hostname + webSite.getName() + webSpace.id, false);
                }

                break;
            }
            case MANAGE_IN_PLESK:
            case OPEN_IN_BROWSER:
                return false;
            case RESOURCES_USAGE:
                // The tag combines account and site ids so opening the same site's usage again
                // keeps the fragment already shown.
                replaceFragment(R.id.domain_item_container, ResourceUsageFragment.createInstance(account.id, webSite.id),
                        KEY_RESOURCE_USAGE + account.id + webSite.id, false);
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the detail fragment intercepts it and itself reports it
        // handled; otherwise false lets the host act.
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.domain_item_container);
        return currentFragment  != null && currentFragment instanceof OnBackPressedInterceptor &&
                ((OnBackPressedInterceptor) currentFragment).onBackPressed();
    }
}
