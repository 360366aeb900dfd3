/*
 * Sends analytics events to Firebase Analytics through static methods that share one application
 * Context. init must run before any logEvent, because the private overload passes sContext to
 * FirebaseAnalytics.getInstance. The public overloads chain from three to five arguments, and the
 * five-argument one builds a Bundle with category, action and an optional label or value. The
 * private overload then sends that Bundle. The nested Event, Category and Action classes hold the
 * strings callers pass in, and Param holds the bundle keys.
 */
package com.elrotec.plesk.mobile.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvents {
    /**
     * Holds the application Context taken in init and is read by every send. Storing the
     * application Context keeps a passed Activity from being retained by this static field.
     */
    private static Context sContext;

    /**
     * Must be called before any logging. Calling it again only replaces the stored Context.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Sends only category and action, with no label entry.
     */
    public static void logEvent(String event, String category, String action) {
        logEvent(event, category, action, null);
    }

    public static void logEvent(String event, String category, String action, String label) {
        logEvent(event, category, action, label, null);
    }

    /**
     * When value is non-null, label becomes the bundle key for value and no "label" entry is
     * written. For example, label "size" with value "50" yields {category, action, size=50}. When
     * value is null and label is non-null, label is stored under the "label" key. When both are
     * null, only category and action are sent.
     */
    public static void logEvent(String event, String category, String action, String label, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.CATEGORY, category);
        bundle.putString(Param.ACTION, action);

        if (value != null) {
            bundle.putString(label, value);
        } else if (label != null) {
            bundle.putString(Param.LABEL, label);
        }

        logEvent(event, bundle);
    }

    /**
     * Looks up the FirebaseAnalytics instance on every call, using the Context that init stored.
     */
    private static void logEvent(String event, Bundle bundle) {
        FirebaseAnalytics.getInstance(sContext).logEvent(event, bundle);
    }

    /**
     * Event names, passed as the first logEvent argument. Each field here has a same-named field
     * in Action, so a call can pair Event.X with Action.X. The values are sent as written, so
     * editing one changes the name recorded from then on.
     */
    public static final class Event {
        public static final String FORWARD = "Forward";
        public static final String BACK = "back";
        public static final String PUSH_ENABLE = "push_enable";
        public static final String PUSH_DISABLE = "push_disable";
        public static final String ADD_ACCOUNT = "add_account";
        public static final String EDIT_ACCOUNT = "edit_account";
        public static final String DELETE_ACCOUNT = "delete_account";
        public static final String CHANGE_ACCOUNT_PASS = "change_account_password";
        public static final String ADMIN_OPEN_ABOUT = "admin_open_about";
        public static final String CLIENT_OPEN_ABOUT = "open_about";
        public static final String OPEN_ABOUT_FROM_MENU = "open_about_from_context_menu";
        public static final String OPEN_WEB = "open_web_plesk";
        public static final String RATE_APP = "rate_app";
        public static final String OPEN_DOMAIN = "open_domain_in_browser";
        public static final String REFRESH_DOMAINS = "Refresh domains";
        public static final String REFRESH_SERVER_INFO = "refresh_server_info";
        public static final String PULL_UP_LOGS = "pull_up_logs";
        public static final String PULL_DOWN_LOGS = "pull_down_logs";
        public static final String SERVICE_CLICK = "click_service";
        public static final String SERVICE_LONG_CLICK = "long_click_service";
        public static final String CLICK_BLOCK_IP = "click_block_ip";
        public static final String REFRESH_SERVER_SERVICES = "refresh_server_services";
        public static final String REFRESH_SERVER_EVENTS = "refresh_server_events";
        /**
         * Subscribe and unsubscribe come in pairs, one pair each for service started, service
         * stopped, domains exceeded, license expired and server health.
         */
        public static final String SUBS_STARTED = "subscribe_service_started";
        public static final String UNSUBS_STARTED = "unsubscribe_service_started";
        public static final String SUBS_STOPED = "subscribe_service_stoped";
        public static final String UNSUBS_STOPED = "unsubscribe_service_stoped";
        public static final String SUBS_EXCEEDED = "subscribe_domains_exceeded";
        public static final String UNSUBS_EXCEEDED = "unsubscribe_domains_exceeded";
        public static final String SUBS_EXPIRED = "subscribe_license_expired";
        public static final String UNSUBS_EXPIRED = "unsubscribe_license_expired";
        public static final String SUBS_HEALTH = "subscribe_server_health";
        public static final String UNSUBS_HEALTH = "unsubscribe_server_health";
        public static final String RESTART_SERVER = "restart_server";
        public static final String SET_SETTINGS = "set_settings";
        public static final String CHANGE_CACHE_SIZE = "change_cache_size";
        public static final String OPEN_LINK = "open_link";
        public static final String ADD_LINK = "add_link";
        public static final String EDIT_LINK = "edit_link";
        public static final String DELETE_LINK = "delete_link";
        /**
         * Access-rule events cover adding, editing, deleting, refreshing and searching rules, plus
         * changing the access mode.
         */
        public static final String ADD_ACCESS = "add_access_rule";
        public static final String EDIT_ACCESS = "edit_access_rule";
        public static final String CHANGE_ACCESS = "change_access_mode";
        public static final String DELETE_ACCESS = "delete_access_rule";
        public static final String REFRESH_ACCESS = "refresh_access_rules";
        public static final String SEARCH_ACCESS = "search_access_rules";
        public static final String SUBS_CHANGED = "subscription_changed";
        public static final String RETRIEVE_KEY = "retrieve_key";
        public static final String ROLLBACK_KEY = "rollback_key";
        public static final String SEND_EMAIL = "send_email";
        public static final String GO_TO_FORUM = "go_to_forum";
        public static final String OPEN_FROM_MENU = "open_from_context_menu";
        public static final String OPEN_FROM_LIST = "open_from_list";
        public static final String DISCARD_CHANGES = "discard_changes";
        /**
         * File-manager and editor events, covering deleting, opening, saving, creating and
         * renaming files and directories.
         */
        public static final String DELETE_FILES = "delete_files";
        public static final String OPEN_FILE_DIALOG = "open_async_file_dialog";
        public static final String OPEN_FILE_READ_ONLY = "open_file_read_only";
        public static final String SAVE_FILE = "save_file";
        public static final String CREATE_NEW_FILE = "create_new_file";
        public static final String CREATE_NEW_DIRECTORY = "create_new_directory";
        public static final String RENAME_FILE = "rename_file";
    }

    /**
     * Values sent under the "category" key to group events by screen. Every value starts with the
     * "Android: " prefix.
     */
    public static final class Category {
        public static final String ABOUT = "Android: UI_About";
        public static final String MAIN = "Android: UI_MainScreen";
        public static final String WEB = "Android: UI_WebPlesk";
        public static final String FILES = "Android: UI_Files";
        public static final String FILES_EDITOR = "Android: UI_FilesEditor";
        public static final String LOGS = "Android: UI_ServerLogs";
        public static final String SERVICES = "Android: UI_ServerServices";
        public static final String SETTINGS = "Android: UI_ServerEventSettings";
        public static final String SERVER_ACCESS = "Android: UI_ServerAccessRestriction";
    }

    /**
     * Readable action strings sent under the "action" key, each matching the Event field of the
     * same name. They are sent verbatim, so editing one changes the recorded action text.
     */
    public static final class Action {
        public static final String FORWARD = "forward";
        public static final String BACK = "Back";
        public static final String PUSH_ENABLE = "Push enable";
        public static final String PUSH_DISABLE = "Push disable";
        public static final String ADD_ACCOUNT = "Add account";
        public static final String EDIT_ACCOUNT = "Edit account";
        public static final String DELETE_ACCOUNT = "Delete account";
        public static final String CHANGE_ACCOUNT_PASS = "Change account password";
        public static final String ADMIN_OPEN_ABOUT = "Admin open About";
        public static final String CLIENT_OPEN_ABOUT = "Open About";
        public static final String OPEN_ABOUT_FROM_MENU = "Open About from context menu";
        public static final String OPEN_WEB = "Open Web Plesk";
        public static final String RATE_APP = "Rate app";
        public static final String OPEN_DOMAIN = "Open domain in browser";
        public static final String REFRESH_DOMAINS = "refresh_domains";
        public static final String REFRESH_SERVER_INFO = "Refresh server info";
        public static final String PULL_UP_LOGS = "Pull up logs";
        public static final String PULL_DOWN_LOGS = "Pull down logs";
        public static final String SERVICE_CLICK = "Click service";
        public static final String SERVICE_LONG_CLICK = "Long click service";
        public static final String CLICK_BLOCK_IP = "Click block IP";
        public static final String REFRESH_SERVER_SERVICES = "Refresh server services";
        public static final String REFRESH_SERVER_EVENTS = "Refresh server events";
        public static final String SUBS_STARTED = "Subscribe service started";
        public static final String UNSUBS_STARTED = "Unsubscribe service started";
        public static final String SUBS_STOPED = "Subscribe service stoped";
        public static final String UNSUBS_STOPED = "Unsubscribe service stoped";
        public static final String SUBS_EXCEEDED = "Subscribe domains exceeded";
        public static final String UNSUBS_EXCEEDED = "Unsubscribe domains exceeded";
        public static final String SUBS_EXPIRED = "Subscribe license expired";
        public static final String UNSUBS_EXPIRED = "Unsubscribe license expired";
        public static final String SUBS_HEALTH = "Subscribe server health";
        public static final String UNSUBS_HEALTH = "Unsubscribe server health";
        public static final String RESTART_SERVER = "Restart server";
        public static final String SET_SETTINGS = "Set settings";
        public static final String CHANGE_CACHE_SIZE = "Cache size change";
        public static final String OPEN_LINK = "Open link";
        public static final String ADD_LINK = "Add link";
        public static final String EDIT_LINK = "Edit link";
        public static final String DELETE_LINK = "Delete link";
        public static final String ADD_ACCESS = "Add access rule";
        public static final String EDIT_ACCESS = "Edit access rule";
        public static final String CHANGE_ACCESS = "Change access mode";
        public static final String DELETE_ACCESS = "Delete access rule";
        public static final String REFRESH_ACCESS = "Refresh access rules";
        public static final String SEARCH_ACCESS = "Search access rules";
        public static final String SUBS_CHANGED = "Subscription changed";
        public static final String RETRIEVE_KEY = "Retrieve key";
        public static final String ROLLBACK_KEY = "Rollback key";
        public static final String SEND_EMAIL = "Send email";
        public static final String GO_TO_FORUM = "Go to forum";
        public static final String OPEN_FROM_MENU = "Open from context menu";
        public static final String OPEN_FROM_LIST = "Open from list";
        public static final String DISCARD_CHANGES = "Discard changes";
        public static final String DELETE_FILES = "Delete files";
        public static final String OPEN_FILE_DIALOG = "Open Async file dialog";
        public static final String OPEN_FILE_READ_ONLY = "Open file read only";
        public static final String SAVE_FILE = "Save file";
        public static final String CREATE_NEW_FILE = "Create new file";
        public static final String CREATE_NEW_DIRECTORY = "Create new directory";
        public static final String RENAME_FILE = "Rename file";
    }

    /**
     * Fixed bundle keys used by the five-argument logEvent. The only caller-chosen key is label,
     * and only when a value is given.
     */
    private static final class Param {
        static final String CATEGORY = "category";
        static final String ACTION = "action";
        static final String LABEL = "label";
    }
}
