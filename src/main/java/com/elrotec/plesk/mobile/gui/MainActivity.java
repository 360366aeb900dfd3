/*
 * Hosts the main screen, which has an account spinner, a tabbed ViewPager of fragments for the
 * selected account, and an error frame shown in place of the pages. Choosing an account in the
 * spinner calls selectAccount, which moves the status and event-count observers to that account,
 * rebuilds the pager adapter and asks the account to refresh. Status changes come back through
 * accountStatusObserver into updateStatus, which either shows the pages or fills the error frame.
 * The observers are attached in onResume and detached in onPause, so they are only live while the
 * screen is in the foreground. Intents can pick an account and a tab by server id.
 */
package com.elrotec.plesk.mobile.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.adapter.NavigationSwipePagerAdapter;
import com.elrotec.plesk.mobile.gui.androidwidget.domain.DomainBaseWidget;
import com.elrotec.plesk.mobile.gui.base.BaseOnPageChangeListener;
import com.elrotec.plesk.mobile.gui.domain.DomainSortHelper;
import com.elrotec.plesk.mobile.gui.server.InstallModuleFragment;
import com.elrotec.plesk.mobile.gui.widget.AppRater;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.logic.server.Version;
import com.elrotec.plesk.mobile.logic.storage.AccountStorage;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;
import com.elrotec.plesk.mobile.network.server.EventListController;
import com.elrotec.plesk.mobile.repository.Preferences;
import com.elrotec.plesk.mobile.utils.AndroidUtils;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.util.List;

public class MainActivity extends FragmentActivity implements ChangePasswordDialogFragment.Listener {

    /**
     * Pager position of the events page, the third page, checked by isEventsVisible.
     */
    public static final int EVENTS_TAB_INDEX = 2;
    private View errorView;
    private TextView errorText;
    private TextView errorDetails;
    private Button changeSettingsButton;
    private Button learnMoreButton;
    private Button tryAgainButton;
    private ProgressBar loading;
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Set when the trailing "add" spinner entry was chosen, so the next onItemSelected (caused by
     * resetting the spinner to the previous account) is ignored instead of re-selecting.
     */
    private boolean showAddDialog = false;

    public Spinner mSpinner;
    private ImageView settingsButton;

    private List<Account> accounts;
    private Account selectedAccount;
    private NavigationSwipePagerAdapter navigationSwipePagerAdapter;

    private AccountStorage accountStorage;
    /**
     * Tab requested by an intent for an account that is not yet selected; -1 means none.
     * showContentView applies it once and resets it to -1.
     */
    private int tabFromIntent = -1;
    private TextView eventsCount;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Posts the delayed tab switch in selectAccountFromIntent.
     */
    private Handler handler = new Handler();
    private DomainSortHelper domainSortHelper;
    private Preferences preferences;

    /**
     * Static, so it is shared by every instance; onFailInstallModule only opens a new dialog while
     * this is null.
     */
    public static InstallModuleFragment installModuleDialog;

    /**
     * Keeps the field and the pager adapter pointing at the same account; selectAccount and
     * onDeleteItem rely on both being changed together.
     */
    private void updateSelectedAccount(Account account) {
        this.selectedAccount = account;
        navigationSwipePagerAdapter.setSelectedAccount(selectedAccount);
    }

    /**
     * Opens resource usage for a domain when the launch intent carries the domain widget's extras;
     * nothing happens if no stored account owns that domain id.
     */
    private void handleIntentForLaunchFromDomainWidget(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (DomainBaseWidget.checkExtras(bundle)) {
                long domainId = DomainBaseWidget.extractDomainId(bundle);
                Account domainOwnerAccount = App.getInstance().getAccountContainsDomainId(domainId);

                if (domainOwnerAccount != null) {
                    ResourceUsageActivity.startActivity(this, domainOwnerAccount.id, (int) domainId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The adapter's fragments are looked up by the pager's current position; a missing entry
        // is null, fails the instanceof check and falls through to the default back behaviour.
        Fragment currentFragment = navigationSwipePagerAdapter.getFragments().get(mViewPager.getCurrentItem());

        if (currentFragment instanceof OnBackPressedInterceptor) {
            if (((OnBackPressedInterceptor) currentFragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        SparseArray<Fragment> fragments = navigationSwipePagerAdapter.getFragments();
        // Walks the SparseArray by index and reads each key with keyAt, so gaps in the positions
        // are skipped.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(fragments.keyAt(i));
            fragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DLog.d(this, "onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A launch that only brings an existing task to the front finishes this new instance at
        // once, before any views or observers are set up.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Only shows an error when offline; creation goes on regardless.
        onCheckNetwork();
        setContentView(R.layout.activity_main);
        preferences = new Preferences(this);
        accountStorage = new AccountStorage(this);
        accounts = accountStorage.getAccounts();
        // Views must be found before the adapter is attached to the pager and before the tab
        // layout, spinner and listeners use them.
        findViews();
        reinitAdapter();
        setupTabLayout();
        setupSpinner();
        setupRefreshLayout();
        setupListeners();
        // Pages stay hidden until updateStatus sees a NORMAL status for the selected account.
        hideContentView();

        // Selecting a spinner position fires onItemSelected, which calls selectAccount; the add
        // dialog is shown only when there is no stored current index and no account at all.
        if (!selectAccountFromIntent(getIntent())) {                             // if no, try to open current account
            int currentAccount = accountStorage.getCurrentAccountIndex();
            if (currentAccount != -1) {
                mSpinner.setSelection(currentAccount);
            } else if (accounts.size() == 0) {                                          // if there are no accounts yet
                AddDialogFragment dialogFragment = AddDialogFragment.newInstance();
                dialogFragment.show(getFragmentManager(), null);
            }
        }
        handleIntentForLaunchFromDomainWidget(getIntent());
        // Must run after findViews and reinitAdapter, since the sort listener uses settingsButton
        // and the pager adapter.
        initDomainsFilter();
        AppRater.app_launched(this);
    }

    private void setupListeners() {
        changeSettingsButton.setOnClickListener((v) -> {
            AddDialogFragment dialogFragment = AddDialogFragment.newInstance(selectedAccount);
            dialogFragment.show(getFragmentManager(), null);
        });
        learnMoreButton.setOnClickListener((v) -> {
            showError((Integer) v.getTag());
        });
        tryAgainButton.setOnClickListener((v) -> {
            // Retry and pull-to-refresh both just re-request the account; the resulting status
            // change reaches updateStatus, which stops the refresh indicator.
            selectedAccount.updateAccount();
        });
        settingsButton.setOnClickListener((v) -> {
            domainSortHelper.getMenu().show();
        });
        mViewPager.addOnPageChangeListener(new BaseOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The sort button is only shown on page 0, where initDomainsFilter looks for the
                // domain list.
                settingsButton.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setupRefreshLayout() {
        refreshLayout.setOnRefreshListener(() -> {
            selectedAccount.updateAccount();
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void findViews() {
        mSpinner = (Spinner) findViewById(R.id.accountSpinner);
        mTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        errorView = findViewById(R.id.errorFrame);
        errorText = (TextView) errorView.findViewById(R.id.textError);
        errorDetails = (TextView) errorView.findViewById(R.id.textErrorDescription);
        changeSettingsButton = (Button) errorView.findViewById(R.id.changeSettingsButton);
        learnMoreButton = (Button) errorView.findViewById(R.id.learnMoreButton);
        tryAgainButton = (Button) errorView.findViewById(R.id.tryAgainButton);
        loading = (ProgressBar) errorView.findViewById(R.id.loading);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_container);
        settingsButton = (ImageView) findViewById(R.id.settingsAccount);
    }

    private void setupSpinner() {
        AccountsSpinnerAdapter adapter = new AccountsSpinnerAdapter(this, R.layout.list_item_account_item, accounts);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DLog.d(this, "onItemSelected: position=%s; id=%s", position, id);

                // A position equal to accounts.size() is the entry after the last account and is
                // treated as "add account". It is ignored while no account is selected; otherwise
                // the spinner is moved back to the current account and the add dialog opens.
                if (position == accounts.size()) {
                    if (selectedAccount != null) {
                        showAddDialog = true;
                        mSpinner.setSelection(accounts.indexOf(selectedAccount));
                        AddDialogFragment dialogFragment = AddDialogFragment.newInstance();
                        dialogFragment.show(getFragmentManager(), null);
                    }

                } else {
                    // The setSelection above fires this callback once more for the old account;
                    // the flag swallows exactly that one call.
                    if (!showAddDialog) {
                        Account account = (Account) parent.getItemAtPosition(position);
                        selectAccount(account);
                    } else {
                        showAddDialog = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                DLog.d(this, "onNothingSelected");
            }
        });
    }

    private void setupTabLayout() {
        mTabLayout.setDistributeEvenly(true);
        mTabLayout.setCustomTabView(R.layout.layout_tab, -1);
        // The events tab gets its own layout, which holds the badge that showContentView looks up
        // as badge_text.
        mTabLayout.setCustomTabViewForEvents(R.layout.layout_tab_events);

        mTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.WHITE;
            }
        });
        mTabLayout.setViewPager(mViewPager);
    }

    private void onCheckNetwork() {
        if (!AndroidUtils.isOnline(this)) {
            Utils.showError(this, R.string.DESCRIPTION_NETWORK_UNAVAILABLE);
        }
    }

    /**
     * Receives the error type stored as the learn-more button's tag by updateStatus.
     */
    private void showError(Integer tag) {
        switch (tag) {
            case MyError.CONNECT_ERROR:
            case MyError.NO_NETWORK:
            case MyError.HTTP_ERROR:
            case MyError.IO_ERROR:
                Toast.makeText(this, "Not implemented yet", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onPause() {
        // Detaches in the reverse of onResume so a paused screen gets no status, badge or account
        // list callbacks.
        removeAccountObservers();
        App.getInstance().removeAccountListObserver(accountListObserver);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DLog.d(this, "onNewIntent");

        selectAccountFromIntent(intent);
        handleIntentForLaunchFromDomainWidget(intent);
    }

    @Override
    public void onResume() {
        DLog.d(this, "onResume");
        // Observers go back on each time the screen returns; addAccountObservers also redraws the
        // current status right away.
        App.getInstance().addAccountListObserver(accountListObserver);
        addAccountObservers();

        if (accounts.isEmpty())
            showNoAccountsView();

        // pmscWasSend is kept on the account object, so the server request is sent at most once
        // per account object, and only for VPS-owner accounts.
        if (selectedAccount != null && !selectedAccount.pmscWasSend && selectedAccount.isVPSOwner()) {
            selectedAccount.getServer().pmscInfoController.request();
            selectedAccount.pmscWasSend = true;
        }
        super.onResume();
    }

    public boolean isEventsVisible() {
        return mViewPager.getCurrentItem() == EVENTS_TAB_INDEX;
    }

    /**
     * Finds the first VPS-owner account whose server card id matches the "serverId" extra and
     * returns true, even if "tabPos" is missing. Example: serverId matches the account at position
     * 3 while the spinner shows 1, so tabPos is stored and the spinner moves to 3; selectAccount
     * then runs and showContentView applies the tab once the status is NORMAL. If the spinner is
     * already on 3, no selection event would fire, so the tab is switched directly after 200 ms.
     */
    private boolean selectAccountFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            long serverId = extras.getLong("serverId", -1);
            if (serverId != -1) {
                for (int position = 0; position < accounts.size(); position++) {
                    Account account = accounts.get(position);
                    if (account.isVPSOwner() && account.getServer().card.getID() == serverId) {
                        int tabPos = extras.getInt("tabPos", -1);
                        if (mSpinner.getSelectedItemPosition() != position) {
                            tabFromIntent = tabPos;
                            mSpinner.setSelection(position);        // and change pages from updateStatus
                        } else if (tabPos != -1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mViewPager.setCurrentItem(tabPos);
                                }
                            }, 200L);
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onChangePasswordConfirmed(Account account, String oldPassword, String newPassword) {
        // The observer keeps the account so the password from the controller's data can be written
        // back to it when the request succeeds.
        account.changePassword(new ChangePasswdObserver(account), oldPassword, newPassword);
        FirebaseEvents.logEvent("change_account_password",
                "Android: UI_MainScreen", "Change account password", (account.isVPSOwner()) ? "admin" : "client");
    }

    /**
     * Dialog handlers
     */
    private class ChangePasswdObserver implements RequestController.DataObserver<String> {
        private Account account;

        public ChangePasswdObserver(Account account) {
            this.account = account;
        }

        @Override
        public boolean onChange(RequestController<String> controller) {
            Utils.showSuccess(MainActivity.this, R.string.DIALOG_SUCCESS_CHANGED_PASSWORD);
            // The new password from the controller replaces the stored one and is saved to the
            // database before the controller is cleared.
            account.password = controller.getData();
            Database.getInstance().addOrModifyAccountInTable(account);
            controller.clear();
            return false;
        }

        @Override
        public boolean onFail(RequestController<String> controller) {
            Utils.showError(MainActivity.this, account.getName(),
                    R.string.DIALOG_ERROR_CHANGED_PASSWORD,
                    controller.getError().getDetails());
            controller.clear();
            return false;
        }
    }

    /**
     * Turns the error frame into an empty-accounts message: refresh is disabled and every button,
     * the progress bar and the details text are hidden.
     */
    private void showNoAccountsView() {
        refreshLayout.setEnabled(false);
        errorView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        changeSettingsButton.setVisibility(View.GONE);
        learnMoreButton.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        errorText.setText(R.string.LABEL_ACCOUNTS_EMPTY);
        errorText.setVisibility(View.VISIBLE);
        errorDetails.setVisibility(View.GONE);
    }

    private void updateStatus() {
        // Runs on every status change, so any pull-to-refresh indicator is stopped whatever the
        // outcome.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);

        if (selectedAccount.getStatus() == HasStatus.Status.NORMAL) {
            showContentView();
            errorView.setVisibility(View.GONE);

        } else {
            hideContentView();
            errorView.setVisibility(View.VISIBLE);

            // UNKNOWN shows only the progress bar. ERROR picks the buttons from the error type:
            // network and IO errors allow both editing the account and retrying, auth errors only
            // editing, and type 6 only retrying. Protocol, configuration, auth and type 6 errors
            // hide the details text. Any other status leaves the frame contents as they were.
            switch (selectedAccount.getStatus()) {
                case UNKNOWN:
                    errorText.setVisibility(View.GONE);
                    errorDetails.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    changeSettingsButton.setVisibility(View.GONE);
                    learnMoreButton.setVisibility(View.GONE);
                    tryAgainButton.setVisibility(View.GONE);
                    break;
                case ERROR:
                    boolean canChangeAccount = false;
                    boolean canTryAgain = false;
                    boolean canShowDetails = true;

                    MyError error = selectedAccount.getStatusError();
                    switch (error.getType()) {
                        case MyError.UNSUPPORTED_PROTOCOL:
                        case MyError.PLESK_NOT_CONFIGURED:
                            canShowDetails = false;
                            break;
                        case MyError.CONNECT_ERROR:
                        case MyError.NO_NETWORK:
                        case MyError.HTTP_ERROR:
                        case MyError.IO_ERROR:
                            canChangeAccount = true;
                            canTryAgain = true;
                            break;
                        case MyError.AUTH_ERROR:
                            canShowDetails = false;
                            canChangeAccount = true;
                            break;
                        case 6:
                            canShowDetails = false;
                            canTryAgain = true;
                            break;
                    }
                    errorText.setText(error.getDescription());
                    errorText.setVisibility(View.VISIBLE);

                    if (canShowDetails) {
                        errorDetails.setText(error.getDetails());
                        errorDetails.setVisibility(View.VISIBLE);
                    } else {
                        errorDetails.setVisibility(View.GONE);
                    }

                    loading.setVisibility(View.GONE);
                    changeSettingsButton.setVisibility(canChangeAccount ? View.VISIBLE : View.GONE);
                    learnMoreButton.setVisibility(View.GONE);
                    // The error type is stored on the button so its click handler can pass it to
                    // showError.
                    learnMoreButton.setTag(selectedAccount.getStatusError().getType());
                    tryAgainButton.setVisibility(canTryAgain ? View.VISIBLE : View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    private void updateEventsCount(int count) {
        // eventsCount is null unless showContentView bound the badge for a VPS-owner account; a
        // count of 0 hides the badge but keeps its space.
        if (eventsCount != null) {
            eventsCount.setVisibility((count == 0) ? View.INVISIBLE : View.VISIBLE);
            eventsCount.setText(String.valueOf(count));
        }
    }

    /**
     * Account selection listeners
     */
    private void selectAccount(Account selection) {
        // Re-selecting the same account is a no-op, so spinner events for the current account do
        // not refresh it again.
        if (selection == selectedAccount)
            return;

        accountStorage.saveCurrentAccount(selection);
        // Observers must come off the old account before the field changes, because
        // removeAccountObservers reads selectedAccount.
        removeAccountObservers();
        updateSelectedAccount(selection);
        selectedAccount.updateAccount();
        // A new adapter is built so the pages are recreated for the new account instead of reusing
        // the previous account's fragments.
        reinitAdapter();
        addAccountObservers();
    }

    private void reinitAdapter() {
        // Replaces the adapter each time; fragments held by the old adapter are no longer
        // reachable through getFragments.
        navigationSwipePagerAdapter = new NavigationSwipePagerAdapter(getSupportFragmentManager(), this);
        navigationSwipePagerAdapter.setSelectedAccount(selectedAccount);
        mViewPager.setAdapter(navigationSwipePagerAdapter);
    }

    private void addAccountObservers() {
        if (selectedAccount == null)
            return;

        selectedAccount.addStatusObserver(accountStatusObserver);
        // Pages are hidden first and then updateStatus shows them again only if the account is
        // already NORMAL, so the screen matches the current status without waiting for a change
        // event.
        hideContentView();
        updateStatus();

        if (selectedAccount.isVPSOwner()) {
            // Only VPS-owner accounts have the event list, so only they get the badge observer and
            // its starting count.
            selectedAccount.getServer().eventListController.addCounterObserver(badgeEventsObserver);
            updateEventsCount(selectedAccount.getServer().eventListController.getUnviewedEventCount());
        }
    }

    private void removeAccountObservers() {
        if (selectedAccount == null)
            return;

        if (selectedAccount.isVPSOwner()) {
            selectedAccount.getServer().eventListController.removeCounterObserver(badgeEventsObserver);
        }

        selectedAccount.removeStatusObserver(accountStatusObserver);
    }

    /**
     * Observers
     */
    private final HasStatus.StatusObserver accountStatusObserver = new HasStatus.StatusObserver() {
        @Override
        public void onChange(HasStatus arg) {
            DLog.d(this, "AccountObserver.onChange: MainActivity.this=%s", MainActivity.this);
            // Only the selected account is observed, so a callback from any other account is
            // treated as a broken invariant and throws.
            if (arg != selectedAccount) {
                String msg = String.format("AccountObserver.onChange: arg=%s; selectedAccount=%s", arg, selectedAccount);
                DLog.e(this, msg);
                throw new RuntimeException(msg);
            } else {
                updateStatus();
            }
        }
    };

    private EventListController.CounterObserver badgeEventsObserver = new EventListController.CounterObserver() {
        @Override
        public void onCountChanged(int count) {
            DLog.d(this, "CounterObserver.onCountChanged: count=%s", count);
            updateEventsCount(count);
        }
    };

    private App.AccountsListObserver accountListObserver = new App.AccountsListObserver() {
        @Override
        public void onAddItem(Account account) {
            ((AccountsSpinnerAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
            // The new account is taken to be the last one in App's list. If the spinner is
            // elsewhere, moving it fires onItemSelected; if it is already there no event would
            // fire, so selectAccount is called directly.
            int index = App.getInstance().accounts.size() - 1;
            if (mSpinner.getSelectedItemPosition() != index) {
                mSpinner.setSelection(index);
            } else {
                selectAccount(account);
            }
        }

        @Override
        public void onEditItem(Account account) {
            // Editing the selected account triggers a fresh request so the new settings take
            // effect.
            if (account.equals(selectedAccount))
                selectedAccount.updateAccount();
            ((AccountsSpinnerAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onDeleteItem(Account account) {
            ((AccountsSpinnerAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
            // Called after the account is gone from the list. If it was the selected one and the
            // spinner now points past the end (deleting the last of three at position 2 leaves
            // size 2), the spinner moves to position 1. Otherwise the account now at the spinner's
            // position is selected directly, because setting the same position would not fire a
            // callback.
            if (accounts.size() > 0) {
                if (account == selectedAccount) {
                    if (mSpinner.getSelectedItemPosition() >= accounts.size())
                        mSpinner.setSelection(accounts.size() - 1);
                    else
                        selectAccount(accounts.get(mSpinner.getSelectedItemPosition()));
                } else {
                    // Another account was removed, so the selected one may have shifted; the
                    // spinner is moved to its new index.
                    mSpinner.setSelection(accounts.indexOf(selectedAccount));
                }
            } else {
                // The last account is gone: detach from it, clear the selection and show the empty
                // state.
                removeAccountObservers();
                updateSelectedAccount(null);
                hideContentView();
                showNoAccountsView();
            }
        }
    };

    /**
     * Null before any account is chosen and after the last account is deleted.
     */
    public Account getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Views
     */
    private void hideContentView() {
        mViewPager.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);
    }

    private void showContentView() {
        // Reuses the existing adapter when there is one and only tells it the data changed.
        if (mViewPager.getAdapter() == null) {
            reinitAdapter();
        } else {
            mViewPager.getAdapter().notifyDataSetChanged();
        }

        if (selectedAccount.isVPSOwner()) {
            // A tab stored by selectAccountFromIntent is applied here, once the account has
            // loaded, and then cleared.
            if (tabFromIntent != -1) {
                mViewPager.setCurrentItem(tabFromIntent);
                tabFromIntent = -1;
            }
            mTabLayout.setVisibility(View.VISIBLE);
            // The tab views are rebuilt by setViewPager, so the badge is looked up after it.
            mTabLayout.setViewPager(mViewPager);
            eventsCount = (TextView) mTabLayout.findViewById(R.id.badge_text);
            updateEventsCount(selectedAccount.getServer().eventListController.getUnviewedEventCount());

        } else {
            mTabLayout.setVisibility(View.GONE);
            eventsCount = null;
        }
        mViewPager.setVisibility(View.VISIBLE);
    }

    public void onInstallModule(View view) {
        // Without a stored password the install dialog is offered instead; with one, a rejected
        // install request shows a "not available" error.
        if (selectedAccount.getServer().card.getPassword() == null) {
            showInstallModuleDialog();
        } else {
            if (selectedAccount.getServer().installModule(selectedAccount.getServer().card.getLogin(),
                    selectedAccount.getServer().card.getPassword())) {
                App.getInstance().showIntallModuleIndication(true, selectedAccount.getServer().card, this);
            } else {
                Utils.showError(this, R.string.DIALOG_MC_NOT_AVAILABLE);
            }
        }
    }

    private void showInstallModuleDialog() {
        Server server = selectedAccount.getServer();
        ServerInfo serverInfo = server.getInfo();

        // Returns without showing anything when server info is not loaded, the version is below
        // 11.0 or an install is already running.
        if (serverInfo == null || !serverInfo.getPleskVersion().greaterOrEqual(Version.v11_0) || server.isInstallingModule())
            return;

        if (server.hasExtensionExist()) {
            // The dialog is kept in the static field so onFailInstallModule can tell whether one
            // is already open.
            installModuleDialog = InstallModuleFragment.newInstance(server.card.getID());
            installModuleDialog.show(getSupportFragmentManager(), null);
        }
    }

    public void onFailInstallModule(RequestController<Void> controller) {
        App.getInstance().showIntallModuleIndication(false, selectedAccount.getServer().card, this);

        // An auth failure reopens the install dialog, passing true, only while none is held in
        // installModuleDialog; any other failure shows the error details under the server's name.
        if (controller.getError().type == MyError.AUTH_ERROR) {
            if (selectedAccount.getServer().hasExtensionExist() && installModuleDialog == null) {
                installModuleDialog = InstallModuleFragment.newInstance(selectedAccount.getServer().card.getID(), true);
                installModuleDialog.show(getSupportFragmentManager(), null);
            }
        } else {
            final String message = getString(R.string.MSG_ERROR_INSTALL_MODULE, controller.getError().getDetails());
            Utils.showError(this, selectedAccount.getServer().card.getName(), message);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_app) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
            FirebaseEvents.logEvent("open_about_from_context_menu",
                    "Android: UI_MainScreen", "Open About from context menu");
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initDomainsFilter() {
        // Saves the chosen sort type, then finds the domain list inside the first page's child
        // fragments and passes the new type on if that fragment listens for it.
        DomainSortHelper.DomainSortListener listener = sortType -> {
            preferences.setDomainSortedType(sortType);

            Fragment domainList = navigationSwipePagerAdapter.getFragments()
                    .get(0).getChildFragmentManager()
                    .findFragmentById(R.id.domain_list_container);
            if (domainList instanceof DomainSortHelper.DomainSortListener) {
                ((DomainSortHelper.DomainSortListener) domainList).onSortTypeChanged(sortType);
            }
        };
        // When no sort type is stored, DATE is used.
        domainSortHelper = new DomainSortHelper(MainActivity.this,
                settingsButton,
                listener,
                preferences.getDomainSortedType(DomainSortHelper.DomainSortType.DATE));
    }
}
