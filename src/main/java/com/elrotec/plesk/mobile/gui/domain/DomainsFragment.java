/*
 * Shows an account's quick links and websites as one expandable list with pull-to-refresh.
 * domainsList holds QuickLink and ExpandableItem objects side by side and is the same list object
 * the adapter reads. getDomains rebuilds it from the account, and runSortingCallback sorts a copy
 * on a background HandlerThread, then swaps it in on the main thread and expands groups. An
 * account observer, registered from onResume to onPause, rebuilds the list when account data
 * changes. Tab clicks go first to a parent fragment or activity implementing OnDomainItemClick,
 * otherwise they start an activity chosen by the tab's label, and on tablets the chosen tab is
 * remembered across recreation.
 */
package com.elrotec.plesk.mobile.gui.domain;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.AboutActivity;
import com.elrotec.plesk.mobile.gui.AddLinkDialogFragment;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.Extras;
import com.elrotec.plesk.mobile.gui.FileManagerActivity;
import com.elrotec.plesk.mobile.gui.ResourceUsageActivity;
import com.elrotec.plesk.mobile.gui.Utils;
import com.elrotec.plesk.mobile.gui.WebActivity;
import com.elrotec.plesk.mobile.gui.base.VoidCallback;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.QuickLink;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own refresh, scroll and sort-type listener, so the swipe gesture, list scrolling and
 * sort changes all land in this class.
 */
public class DomainsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, DomainSortHelper.DomainSortListener {
    public static final String KEY_SELECTED_GROUP = "DomainsFragmentKEY_SELECTED_GROUP";
    public static final String KEY_SELECTED_CHILD = "DomainsFragmentKEY_SELECTED_CHILD";
    private static final String TAG = "DomainsFragment";

    /**
     * Each group row is a QuickLink or an ExpandableItem. Children exist only under ExpandableItem
     * groups.
     */
    private ExpandableListView listView;
    private DomainsListAdapter listAdapter;
    private TextView emptyText;
    private View loadView;
    private ProgressBar loading;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter receives this exact instance, so the code always clears and refills it in place.
     * Assigning a new list here would leave the adapter showing the old data.
     */
    private List<Object> domainsList = new ArrayList<>();
    /**
     * Holds the (group, child) pair of the tab last handed to OnDomainItemClick. It is null until
     * a tab is picked or restored, and selectCurrentForTablet falls back to (0, 0).
     */
    private Pair<Integer, Integer> selectedItemForTablet;
    private DomainSortHelper.DomainSortType currentSortType;
    /**
     * Set only by onSortTypeChanged and cleared after the next sorted list is applied. It decides
     * whether groups are reset (collapse all, then expand the first on tablets) or expanded from
     * saved per-site state.
     */
    private boolean wasSortTypeChanged = false;
    /**
     * Started in onCreate and quit in onDestroy. Its looper runs sortingCallback so sorting stays
     * off the main thread.
     */
    private final HandlerThread handlerThread = new HandlerThread("SortingHandler");
    private Handler backgroundHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last posted sort job, kept so a newer sort or onStop can remove it from the background
     * queue before it runs.
     */
    private Runnable sortingCallback;

    /**
     * The account id is passed through fragment arguments, so the fragment can be rebuilt from
     * them after recreation. onCreate resolves the Account from these arguments.
     */
    public static DomainsFragment createInstance(long accountId) {
        DomainsFragment fragment = new DomainsFragment();

        Bundle arg = new Bundle();
        arg.putLong("accountId", accountId);
        fragment.setArguments(arg);

        return fragment;
    }

    public Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive, so this order is required.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        account = Extras.getAccount(getArguments());
        currentSortType = DomainSortHelper.getSortType();

        // Restores the tablet selection saved by onSaveInstanceState. A missing key reads as 0.
        if (savedInstanceState != null) {
            selectedItemForTablet = new Pair<>(
                    savedInstanceState.getInt(KEY_SELECTED_GROUP, 0),
                    savedInstanceState.getInt(KEY_SELECTED_CHILD, 0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_domains, container, false);

        listView = (ExpandableListView) v.findViewById(R.id.domains_list);
        // loadView holds both the empty-state text and the loading spinner. onResume and the
        // account observer switch it against listView.
        emptyText = ((TextView) (loadView = v.findViewById(R.id.domains_list_empty)).findViewById(R.id.empty_text));
        loading = (ProgressBar) loadView.findViewById(R.id.empty_loading);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here and not in onCreateView because its constructor reads
        // getActivity().getLayoutInflater().
        listAdapter = new DomainsListAdapter(domainsList);

        listView.setGroupIndicator(null);
        // The About footer and its click listener are added only for non-VPS-owner accounts. The
        // footer must be added before setAdapter.
        if (!account.isVPSOwner()) {
            listView.addFooterView(getFooterForList());
            listView.setOnItemClickListener(onItemClickListener);
        }

        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);

        listView.setOnGroupClickListener(onGroupClickListener);
        listView.setOnChildClickListener(onChildClickListener);

        //need call after adapter is set
        selectCurrentForTablet();

        // Long-press menus are built only for quick link groups, in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removal in onPause, so list rebuilds from account changes happen only while
        // the fragment is resumed.
        account.addAccountDataObserver(accountDataObserver);
        // While an account update is running, only the spinner shows. The observer then fills the
        // list when the data arrives.
        if (!account.getAccountInfoController.inProgress()) {
            //если один вобспейс и один хостинг - автоматически разворачивать первый пункт домена
            getDomains(null);
            if (domainsList.isEmpty()) {
                listView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        } else {
            loadView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written while no tab has been selected, and onCreate then leaves the
        // selection null.
        if (selectedItemForTablet != null) {
            outState.putInt(KEY_SELECTED_GROUP, selectedItemForTablet.first);
            outState.putInt(KEY_SELECTED_CHILD, selectedItemForTablet.second);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        account.removeAccountDataObserver(accountDataObserver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            // Despite its name, this holds the packed position type (group or child), not a
            // position.
            int groupPosition = ExpandableListView.getPackedPositionType(info.packedPosition);

            // For a group row the menu info id comes from getGroupId, which returns the group
            // position, so it indexes domainsList directly. Only QuickLink groups get the
            // edit/delete menu.
            if (groupPosition == ExpandableListView.PACKED_POSITION_TYPE_GROUP && domainsList.get((int) info.id).getClass() == QuickLink.class) {
                super.onCreateContextMenu(menu, v, menuInfo);
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.quick_link_menu, menu);
            }
        } catch (ClassCastException e) {
            DLog.d(this, "Bad menuInfo %s", menuInfo.getClass());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu exists only for QuickLink groups, so the cast to QuickLink holds for items from
        // quick_link_menu.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        QuickLink ql = (QuickLink) domainsList.get((int) info.id);
        switch (item.getItemId()) {
            case R.id.link_delete:
                // Deletion and editing are keyed by the link's hostname.
                Utils.showDeleteLinkDialog(getActivity(), account, ql.hostname);
                return true;
            case R.id.link_edit:
                AddLinkDialogFragment dlg = AddLinkDialogFragment.newInstanceEdit(account, ql.hostname, ql.name,
                        ql.useCookie, ql.icon);
                dlg.show(getFragmentManager(), null);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void selectCurrentForTablet() {
        // Runs only on tablets with a non-empty list. It expands the chosen site and reports the
        // chosen tab through onChildClick, so a detail pane can show it.
        if (!listAdapter.isEmpty() && com.elrotec.plesk.mobile.logic.server.Utils.isTablet()) {
            int currentGroupPosition = 0;
            int currentChildPosition = 0;

            // A saved group index beyond the current list falls back to group 0. Example: saved
            // group 5 with 3 groups gives group 0.
            if (selectedItemForTablet != null && listAdapter.getGroupCount() > selectedItemForTablet.first)
                currentGroupPosition = selectedItemForTablet.first;

            // getChildrenCount includes the trailing separator row, so the minus one compares
            // against the tab count. Example: 4 tabs give 5 children, a saved child 3 passes (4 >
            // 3), and a saved child 4 falls back to 0.
            if (selectedItemForTablet != null && listAdapter.getChildrenCount(currentGroupPosition) - 1 > selectedItemForTablet.second)
                currentChildPosition = selectedItemForTablet.second;

            Object object = domainsList.get(currentGroupPosition);
            // When the chosen group is a QuickLink, nothing is expanded or selected.
            if (object instanceof ExpandableItem) {
                WebSite site = ((ExpandableItem) object).site;
                App.getInstance().setSiteExpanded(site, true);
                onChildClick(currentGroupPosition, currentChildPosition);
            }

        }
    }

    /**
     * Called when account data changes. It ends the swipe spinner, rebuilds the list, and
     * re-enables the list that onRefresh disabled.
     */
    private Account.AccountObserver accountDataObserver = new Account.AccountObserver() {
        @Override
        public void onChange(Account account) {
            refreshLayout.setRefreshing(false);
            getDomains(null);

            if (domainsList.isEmpty()) {
                listView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.GONE);
                selectCurrentForTablet();
            }

            listAdapter.notifyDataSetChanged();
            listView.setEnabled(true);
        }
    };

    /**
     * The footer is the last flat item, so a click on position count - 1 is the About footer.
     * Other rows are handled by the group and child listeners.
     */
    private AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
        if (position == parent.getCount() - 1) {
            //"About" - last item on list
            startActivity(new Intent(getActivity(), AboutActivity.class));
            FirebaseEvents.logEvent("open_about", "Android: UI_MainScreen", "Open About");
        }
    };

    /**
     * Returning false lets ExpandableListView run its default expand or collapse.
     */
    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            Object object = domainsList.get(groupPosition);

            if (object instanceof QuickLink) {
                QuickLink quickLink = (QuickLink) object;
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("accountId", account.id);
                intent.putExtra("siteURL", quickLink.hostname);
                intent.putExtra("useCookie", quickLink.useCookie);
                startActivity(intent);
                // A quick link opens in the in-app WebActivity, and the hostname is passed as the
                // URL.
                FirebaseEvents.logEvent("open_link", "Android: UI_WebPlesk", "Open link", quickLink.hostname);
            } else if (object instanceof ExpandableItem) {
                WebSite site = ((ExpandableItem) object).site;
                // This is read before the default toggle runs, so the stored state is the opposite
                // of the current state. Example: a collapsed group is saved as expanded.
                boolean shouldExpand = !parent.isGroupExpanded(groupPosition);
                App.getInstance().setSiteExpanded(site, shouldExpand);
            }
            return false;
        }
    };

    /**
     * Tab clicks share the same handler that selectCurrentForTablet calls directly.
     */
    private ExpandableListView.OnChildClickListener onChildClickListener = (parent, v, groupPosition, childPosition, id) -> onChildClick(groupPosition, childPosition);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * One action row under a site. The name is the displayed label, and onChildClick also compares
     * it against string resources to pick the action. receiver is the WebSite the action applies
     * to.
     */
    private class TabItem {
        public TabItem(String name, int iconId, Object o) {
            this.name = name;
            receiver = o;
            icon = iconId;
        }

        public String name;
        private Object receiver;
        private int icon;
    }

    /**
     * A site's group row together with the tab rows shown when it is expanded.
     */
    public class ExpandableItem {
        List<TabItem> tabs = new ArrayList<TabItem>();
        WebSite site;

        public ExpandableItem(WebSite site) {
            this.site = site;
        }

        public String getText() {
            return site.getName();
        }

    }

    /**
     * Adapts the mixed list. Each expanded site has its tabs followed by one extra separator
     * child, and quick link groups have no children.
     */
    private class DomainsListAdapter extends BaseExpandableListAdapter {

        public DomainsListAdapter(List<Object> list) {
            items = list;
            inflater = getActivity().getLayoutInflater();
        }

        private List<Object> items;
        public LayoutInflater inflater;

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Quick links have no children. Sites report their tabs plus one for the bottom
            // separator row.
            if (getGroup(groupPosition).getClass() == QuickLink.class) {
                return 0;
            }
            return ((ExpandableItem) items.get(groupPosition)).tabs.size() + 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            List<TabItem> tabs = ((ExpandableItem) items.get(groupPosition)).tabs;

            // The extra last child index returns null because it is the separator, not a tab.
            return (childPosition < tabs.size() ? tabs.get(childPosition) : null);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids equal positions, and onCreateContextMenu relies on this to index
            // domainsList from menuInfo.id.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Each call inflates a new row, chosen by the item's exact class.
            Object current = getGroup(groupPosition);
            View v = null;
            if (current.getClass() == QuickLink.class) {
                QuickLink quickLink = (QuickLink) current;
                v = inflater.inflate(R.layout.list_item_link, parent, false);
                TextView title = (TextView) v.findViewById(R.id.elementName);
                title.setText(quickLink.name);
                ImageView img = (ImageView) v.findViewById(R.id.icon_link);

                // quickLink.icon is an index into the icon array owned by AddLinkDialogFragment.
                img.setImageResource(AddLinkDialogFragment.mIcons[quickLink.icon]);
            } else {
                ExpandableItem group = (ExpandableItem) current;

                v = inflater.inflate(R.layout.list_item_domain, parent, false);
                TextView title = (TextView) v.findViewById(R.id.elementName);
                title.setText(group.getText());
                ImageView indicator = (ImageView) v.findViewById(R.id.expand_indicator);
                // The arrow and the hidden separator follow the expanded state, so an expanded
                // site appears joined to its tabs.
                indicator.setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);

                View separator = v.findViewById(R.id.parent_separator);
                separator.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
            }
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // The last child index is the separator layout, and it is never cast to TabItem.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                return inflater.inflate(R.layout.separator_bottom_domain_option, parent, false);
            }

            TabItem child = (TabItem) getChild(groupPosition, childPosition);

            View v = inflater.inflate(R.layout.list_item_domain_tab, parent, false);
            TextView title = (TextView) v.findViewById(R.id.elementName);
            title.setText(child.name);
            ImageView img = (ImageView) v.findViewById(R.id.icon);
            img.setImageResource(child.icon);
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // The separator row cannot be selected or clicked, so only real tabs reach
            // onChildClick.
            return childPosition == getChildrenCount(groupPosition) - 1 ? false : true;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }
    }

    private View getFooterForList() {
        View v = View.inflate(getActivity(), R.layout.about_footer, null);
        TextView versionText = (TextView) v.findViewById(R.id.version);
        // If the package info lookup fails, the label is formatted with an empty version.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(this, e);
        }
        versionText.setText(String.format(getString(R.string.LABEL_VERSION), version));
        return v;
    }

    /**
     * Rebuilds domainsList in build order: all quick links first, then each webspace's sites in
     * turn. The optional callback runs on the main thread after the sorted list is applied.
     */
    private void getDomains(VoidCallback resultCallback) {
        domainsList.clear();

        domainsList.addAll(account.quickLinks);
        for (WebSpace ws : account.webSpaces) {
            setSiteListFromWebSpace(ws);
        }

        // Auto-expands when there is exactly one site. Example: 2 quick links and 1 site give size
        // 3 minus 2 = 1, so group 2 is expanded unless that site's state says collapsed (the
        // default is expanded).
        if (domainsList.size() - account.quickLinks.size() == 1 &&
                App.getInstance().siteIsExpanded(account.getSingleWebSite(), true))
            listView.expandGroup(account.quickLinks.size());

        runSortingCallback(resultCallback);
    }

    /**
     * Tab order is Files (only for sites with web hosting), Manage in Plesk, Open in browser, then
     * Resource usage. Example: a first site with hosting gets 4 tabs, and a later site without
     * hosting gets 2.
     */
    private void setSiteListFromWebSpace(WebSpace ws) {
        for (WebSite website : ws.sites) {
            ExpandableItem item = new ExpandableItem(website);
            if (website.hasWebHosting())
                item.tabs.add(new TabItem(getResources().getString(R.string.LABEL_FILES), R.drawable.client_files, website));
            item.tabs.add(new TabItem(getResources().getString(R.string.LABEL_MANAGE_IN_PLESK), R.drawable.client_manage_plesk, website));
            item.tabs.add(new TabItem(getResources().getString(R.string.LABEL_OPEN_IN_BROWSER), R.drawable.link_domain, website));
            // Only the webspace's first site gets the resource usage tab, as found by indexOf.
            if (ws.sites.indexOf(website) == 0) {
                item.tabs.add(new TabItem(getResources().getString(R.string.LABEL_RESOURCES_USAGE), R.drawable.client_resource_usage, website));
            }
            domainsList.add(item);
        }
    }

    private boolean onChildClick(int groupPosition, int childPosition) {
        // childPosition indexes tabs directly. Callers pass only real tab positions, because the
        // separator row cannot be selected.
        TabItem tabItem = ((ExpandableItem) domainsList.get(groupPosition)).tabs.get(childPosition);
        Object target = tabItem.receiver;
        if (target instanceof WebSite) {
            WebSite site = (WebSite) target;
            // The parent fragment or activity gets the first chance. When it returns true, the
            // click is recorded as the tablet selection and no activity is started here.
            if (getOnDomainItemClick() != null &&
                    getOnDomainItemClick().onDomainItemClick(DomainItemType.provideBtType(tabItem.name, getContext()), account, site)) {
                selectedItemForTablet = new Pair<>(groupPosition, childPosition);
                if (listView != null) {
                    try {
                        // Marks the flat list row as checked, so the selected tab stays
                        // highlighted.
                        listView.setItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                    } catch (NullPointerException exception) {
                    }
                }
                return true;
            }

            // With no listener, or one that returns false, the action is picked by comparing the
            // label with each string resource, ignoring case.
            if (tabItem.name.equalsIgnoreCase(getResources().getString(R.string.LABEL_FILES))) {
                WebSpace webSpace = account.getWebSpaceBySiteId(site.id);
                Intent intent = new Intent(getActivity(), FileManagerActivity.class);
                intent.putExtra("hostname", account.hostname);
                intent.putExtra("siteName", site.getName());
                // The file manager needs the id of the webspace that owns this site, looked up
                // from the site id.
                intent.putExtra("webSpaceId", webSpace.id);
                startActivity(intent);
            } else if (tabItem.name.equalsIgnoreCase(getResources().getString(R.string.LABEL_RESOURCES_USAGE))) {
                ResourceUsageActivity.startActivity(getActivity(), account.id, site.id);
            } else if (tabItem.name.equalsIgnoreCase(getResources().getString(R.string.LABEL_MANAGE_IN_PLESK))) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("accountId", account.id);
                intent.putExtra("siteURL", account.getSiteURL(site.id));
                startActivity(intent);
            } else if (tabItem.name.equalsIgnoreCase(getResources().getString(R.string.LABEL_OPEN_IN_BROWSER))) {
                // Opens the site in an external browser with a plain http URL built from the site
                // name.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + site.getName()));
                startActivity(browserIntent);
                FirebaseEvents.logEvent("open_domain_in_browser", "Android: UI_WebPlesk", "Open domain in browser");
            }
        }

        // Returns true only when OnDomainItemClick handled the click.
        return false;
    }

    private OnDomainItemClick getOnDomainItemClick() {
        // A parent fragment that implements the interface takes priority over the activity. When
        // neither implements it, the result is null and onChildClick falls back to starting
        // activities itself.
        if (getParentFragment() != null && getParentFragment() instanceof OnDomainItemClick)
            return (OnDomainItemClick) getParentFragment();
        else if (getActivity() instanceof OnDomainItemClick)
            return (OnDomainItemClick) getActivity();
        return null;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Gets the top offset of the first attached child, or 0 when there are no children.
        int height = listView != null && listView.getChildCount() != 0 ? listView.getChildAt(0).getTop() : 0;
        // Swipe-to-refresh is enabled only when the list is at its very top. Example: first
        // visible item 0 with its top at -12 disables it, and top 0 enables it.
        int top = firstVisibleItem == 0 ? height : -1;
        if (top >= 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        // The list stays disabled until the account observer reports new data and re-enables it.
        listView.setEnabled(false);
        account.updateAccount();
    }

    @Override
    public void onSortTypeChanged(DomainSortHelper.DomainSortType argType) {
        // Reselecting the current sort type does nothing.
        if (currentSortType == argType) return; //nothing to do

        selectedItemForTablet = new Pair<>(0, 0);   //TabItem of first domain will be selected (if it is tablet version) after onChildClick() on OnDomainItemClick interface
        wasSortTypeChanged = true;
        currentSortType = argType;
        // selectCurrentForTablet runs as the result callback, after the reordered list is applied
        // and groups are reset, so it selects the first tab of the new first group.
        getDomains(this::selectCurrentForTablet);
    }

    @Override
    public void onStop() {
        // Drops a sort job that has not started. A job already running can still post its result
        // to the main thread.
        removeSortingCallback();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends the background looper. Later posts to backgroundHandler are not run.
        handlerThread.quit();
        super.onDestroy();
    }

    /**
     * Cancels any pending sort, snapshots domainsList on the main thread, and lets the background
     * thread sort only that copy. This way the adapter's list is never changed off the main
     * thread.
     */
    private void runSortingCallback(VoidCallback resultCallback) {
        removeSortingCallback();
        final List<Object> sortedList = new ArrayList<>(domainsList);
        sortingCallback = () -> {
            // This runs on the background thread and sorts a copy, which replaces domainsList on
            // the main thread, where the adapter reads it. Only NAME reorders; any other sort type
            // keeps build order, which is quick links first, then sites by webspace.
            if (currentSortType == DomainSortHelper.DomainSortType.NAME) Collections.sort(sortedList, new DomainNameComparator());
            mainHandler.post(() -> {
                // The list is swapped in place so the adapter keeps the same instance.
                domainsList.clear();
                domainsList.addAll(sortedList);
                if (wasSortTypeChanged) {
                    //Collapse all other domain profiles and expand first domain profile
                    for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                        Object group = listAdapter.getGroup(i);
                        if (group.getClass() == ExpandableItem.class) {
                            listView.collapseGroup(i);
                            App.getInstance().setSiteExpanded(((ExpandableItem) group).site, false);
                        }
                    }

                    // On tablets the new first group is expanded only if it is a site, which
                    // matches the (0, 0) selection set in onSortTypeChanged.
                    if (!listAdapter.isEmpty() && com.elrotec.plesk.mobile.logic.server.Utils.isTablet()) {
                        Object object = listAdapter.getGroup(0);
                        if (object.getClass() == ExpandableItem.class) {
                            listView.expandGroup(0);
                            App.getInstance().setSiteExpanded(((ExpandableItem) object).site, true);
                        }
                    }
                } else {
                    //expand profiles as it configured in App settings
                    for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                        Object object = listAdapter.getGroup(i);
                        if (object.getClass() == ExpandableItem.class
                                && App.getInstance().siteIsExpanded(((ExpandableItem) object).site, false)) {
                            listView.expandGroup(i);
                        }
                    }
                }

                wasSortTypeChanged = false;
                // notifyDataSetChanged runs after expansion, and the result callback runs last, so
                // the callback sees the final list.
                listAdapter.notifyDataSetChanged();
                if (resultCallback != null) resultCallback.action();
            });
        };

        backgroundHandler.post(sortingCallback);
    }

    private void removeSortingCallback() {
        if (sortingCallback != null) backgroundHandler.removeCallbacks(sortingCallback);
    }

    /**
     * Orders quick links and sites together by display name with String.compareTo. This is
     * case-sensitive and compares UTF-16 code units, so uppercase letters come before lowercase.
     * Example: a site named "Alpha" sorts before a link named "beta".
     */
    private static final class DomainNameComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            if (o1.getClass() == QuickLink.class && o2.getClass() == QuickLink.class) {
                return ((QuickLink) o1).name.compareTo(((QuickLink) o2).name);
            }
            if (o1.getClass() == QuickLink.class && o2.getClass() == ExpandableItem.class) {
                return ((QuickLink) o1).name.compareTo(((ExpandableItem) o2).getText());
            }
            if (o1.getClass() == ExpandableItem.class && o2.getClass() == QuickLink.class) {
                return ((ExpandableItem) o1).getText().compareTo(((QuickLink) o2).name);
            }
            // Reached only when neither item is a QuickLink, so both are ExpandableItem in this
            // list.
            return ((ExpandableItem) o1).getText().compareTo(((ExpandableItem) o2).getText());
        }
    }
}
