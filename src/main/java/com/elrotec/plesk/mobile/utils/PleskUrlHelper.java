package com.elrotec.plesk.mobile.utils;

public class PleskUrlHelper {

    private static final String PORT = ":8443";
    private static final String PANEL_URL = "/enterprise/control/agent.php";
    private static final String SITE_ID_URL = "/smb/web/overview/id/d:";
    private static final String WEB_URL = "/smb/file-manager/list";
    private static final String MAIL_URL = "/smb/email-address/list";
    private static final String DATABASES_URL = "/smb/database/list";
    private static final String LOGS_URL = "/smb/log-file/list/id/%d";
    private static final String BACKUPS_URL = "/smb/backup/local-repository/domainId/%d";
    private static final String CHROOT_DIR_WITHOUT_DOMAIN_ID_URL = "/plesk/mobile@%d/domain@";
    private static final String CHROOT_DIR_WITH_DOMAIN_ID_URL = "%d/hosting/protected-directories/";

    /**
     * Добавляет порт по умолчанию, если в адресе его нет. Для IPv6-адреса порт указывается после "]:".
     */
    public static String getBaseUrl(String url) {
        final String PROTOCOL = "https://";

        // One colon means a host with a port, which is kept ("host:9000" stays as is). More than
        // one colon means an IPv6 literal, which gets ":8443" unless it already contains "]:"
        // ("[::1]" becomes "[::1]:8443", "[::1]:9000" stays). No colon at all gets ":8443" ("host"
        // becomes "host:8443").
        if (url.indexOf(":") > -1) {
            if (url.indexOf(":", url.indexOf(":") + 1) > -1) {
                if (url.indexOf("]:") > -1) {
                    return PROTOCOL + url;
                } else {
                    return PROTOCOL + url + PORT;
                }
            } else {
                return PROTOCOL + url;
            }
        } else {
            return PROTOCOL + url + PORT;
        }
    }

    public static String getApiUrl(String url){
        return getBaseUrl(url) + PANEL_URL;
    }

    public static String getSiteIdUrl(String url) {
        return getBaseUrl(url) + SITE_ID_URL;
    }

    public static String getWebUrl(String url) {
        return getBaseUrl(url) + WEB_URL;
    }

    public static String getMailUrl(String url) {
        return getBaseUrl(url) + MAIL_URL;
    }

    public static String getDatabasesUrl(String url) {
        return getBaseUrl(url) + DATABASES_URL;
    }

    public static String getLogsUrl(String url) {
        return getBaseUrl(url) + LOGS_URL;
    }

    public static String getBackupsUrl(String url) {
        return getBaseUrl(url) + BACKUPS_URL;
    }

    /**
     * With id 5 the result ends in "/plesk/mobile@5/domain@%d/hosting/protected-directories/",
     * with the second %d left unformatted.
     */
    public static String getChrootdirUrl(String url, int id) {
        return getBaseUrl(url) + String.format(CHROOT_DIR_WITHOUT_DOMAIN_ID_URL, id) + CHROOT_DIR_WITH_DOMAIN_ID_URL;
    }
}
