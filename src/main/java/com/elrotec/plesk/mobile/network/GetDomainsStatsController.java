/*
 * Builds one request for traffic since the start of the current month and for stat and disk-usage
 * data of every site in the account, then writes the answer into the site objects it looks up by
 * id. getXmlRequest lists the same site ids under both operations. parseXml walks the response tag
 * by tag, remembers the site from the most recent id element, and routes each later stat,
 * disk_usage or traffic block into that site. Nothing is returned, so callers read the figures
 * from the account's WebSite objects after the call. A system-level error status becomes an
 * exception only once the whole document has been read.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Controller for get domains stats
 */
public class GetDomainsStatsController extends XmlRequestController<Void> {
    /**
     * Element names used both when writing the request and when matching the response; matching
     * ignores case.
     */
    private final static String TAG_SITE = "site";
    private final static String TAG_GET_TRAFFIC = "get_traffic";
    private final static String TAG_GET = "get";
    private final static String TAG_FILTER = "filter";
    private final static String TAG_ID = "id";
    private final static String TAG_SINCE_DATE = "since_date";
    private final static String TAG_DATASET = "dataset";
    private final static String TAG_STAT = "stat";
    private final static String TAG_DISK_USAGE = "disk_usage";
    private final static String TAG_GEN_INFO = "gen_info";
    private final static String TAG_TRAFFIC = "traffic";

    public GetDomainsStatsController(Account account) {
        super(account);
    }


    @Override
    protected void getXmlRequest(XmlSerializer serializer) throws IOException {
        String beginMonth;
        // Only year and month are formatted in the default time zone, and appending -01 gives the
        // first day of the current month as the since_date of the traffic query.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        beginMonth = String.format("%s-01", format.format(new Date()));

        serializer.startTag(null, "packet");
        serializer.attribute(null, "version", getProtocolVersion());

        // Both operations sit inside one site element, so a single packet carries both the traffic
        // query and the stat and disk-usage query.
        serializer.startTag(null, TAG_SITE);
        serializer.startTag(null, TAG_GET_TRAFFIC);
        serializer.startTag(null, TAG_FILTER);
        // Every site of every webspace is listed by numeric id. With no sites at all, the filter
        // element is written empty.
        for (WebSpace item: account.webSpaces) {
            for (WebSite site: item.sites) {
                serializer.startTag(null, TAG_ID);
                serializer.text(Integer.toString(site.id));
                serializer.endTag(null, TAG_ID);
            }
        }
        serializer.endTag(null, TAG_FILTER);
        serializer.startTag(null, TAG_SINCE_DATE);
        serializer.text(beginMonth);
        serializer.endTag(null, TAG_SINCE_DATE);
        serializer.endTag(null, TAG_GET_TRAFFIC);

        // The get operation repeats the identical id list, so its results can be matched back to
        // the same WebSite objects by id during parsing.
        serializer.startTag(null, TAG_GET);
        serializer.startTag(null, TAG_FILTER);
        for (WebSpace item: account.webSpaces) {
            for (WebSite site: item.sites) {
                serializer.startTag(null, TAG_ID);
                serializer.text(Integer.toString(site.id));
                serializer.endTag(null, TAG_ID);
            }
        }
        serializer.endTag(null, TAG_FILTER);
        // The dataset names stat and disk_usage as empty elements; these are the two blocks
        // parseXml expects back for each site.
        serializer.startTag(null, TAG_DATASET);
        serializer.startTag(null, TAG_STAT);
        serializer.endTag(null, TAG_STAT);
        serializer.startTag(null, TAG_DISK_USAGE);
        serializer.endTag(null, TAG_DISK_USAGE);
        serializer.endTag(null, TAG_DATASET);
        serializer.endTag(null, TAG_GET);
        serializer.endTag(null, TAG_SITE);
        serializer.endTag(null, "packet");
    }

    @Override
    protected Void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException, MyError {
        // признак что разбор завершен со статусом ошибки
        boolean with_error = false;

        // поле с кодом ошибки
        String error_code = null;

        // поле с текстом ощибки
        String error_text = null;

        // идентификтор текущего веб-сайта
        // используется для всех веб-сайтов
        WebSite current_site = null;

        // цикл до конца документа
        while (true) {
            // The loop acts on the current event and calls parser.next() only at the bottom. Any
            // branch that consumes text or child tags must therefore leave the parser where one
            // more next() is correct.
            int event_type = parser.getEventType();

            if (event_type == XmlPullParser.START_TAG) {
                String tag_name = parser.getName();
                if (tag_name.equalsIgnoreCase("system")) {
                    // Only a status element directly after system is examined. On error, the next
                    // two elements are read in order as the error code and then the error text, so
                    // the response must keep that order.
                    if (getNameNextTag(parser).equalsIgnoreCase("status")) {
                        String status = parser.nextText();
                        if (status.equalsIgnoreCase("error")) {
                            error_code = getTextFromNextTag(parser);
                            error_text = getTextFromNextTag(parser);
                            with_error = true;
                        }
                    }
                }
                else if (tag_name.equalsIgnoreCase(TAG_ID)) {
                    // Each id sets the target site for every stat, disk_usage and traffic block
                    // that follows until the next id. The response must therefore put a result's
                    // id before its data.
                    int id = Integer.parseInt(parser.nextText());
                    current_site = account.getWebSiteByID(id);
                }
                else if (tag_name.equalsIgnoreCase(TAG_STAT)) {
                    // tag_name starts as stat, which matches none of the branches. Each pass
                    // stores one child's text in the current site's stat, and getNextTagUnless
                    // supplies the next child's name. The loop stops once it yields null, which it
                    // treats as the end of the stat block.
                    while (tag_name != null) {
                        if (tag_name.equalsIgnoreCase("traffic")) {
                            // A traffic child met inside this loop is stored as one plain total in
                            // stat.traffic, separate from the per-protocol sums filled by the
                            // traffic branch below.
                            current_site.stat.traffic = Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("subdom")) {
                            current_site.stat.subdom = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("wu")) {
                            current_site.stat.wu = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("box")) {
                            current_site.stat.box = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("redir")) {
                            current_site.stat.redir = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("mg")) {
                            current_site.stat.mg = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("maillists")) {
                            current_site.stat.maillists = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("resp")) {
                            current_site.stat.resp = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("db")) {
                            current_site.stat.db = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("webapps")) {
                            current_site.stat.webapps = Integer.parseInt(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("traffic_prevday")) {
                            current_site.stat.trafficPrevday = Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("sites")) {
                            current_site.stat.sites = Integer.parseInt(parser.nextText());
                        }
                        tag_name = getNextTagUnless(TAG_STAT, parser);
					}

                }
                else if (tag_name.equalsIgnoreCase(TAG_DISK_USAGE)) {
                    // Separate if statements give the same result as else-if here, because the
                    // names are distinct and nextText leaves tag_name unchanged. Every size is
                    // parsed as a long.
                    while (tag_name != null) {
                        if (tag_name.equalsIgnoreCase("httpdocs")) {
                            current_site.diskUsage.httpdocs = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("httpsdocs")) {
                            current_site.diskUsage.httpsdocs = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("subdomains")) {
                            current_site.diskUsage.subdomains = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("web_users")) {
                            current_site.diskUsage.webUsers = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("anonftp")) {
                            current_site.diskUsage.anonftp = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("logs")) {
                            current_site.diskUsage.logs = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("dbases")) {
                            current_site.diskUsage.dbases = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("mailboxes")) {
                            current_site.diskUsage.mailboxes = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("webapps")) {
                            current_site.diskUsage.webapps = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("maillists")) {
                            current_site.diskUsage.maillists = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("domaindumps")) {
                            current_site.diskUsage.domaindumps = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("configs")) {
                            current_site.diskUsage.configs = Long.parseLong(parser.nextText());
                        }
                        if (tag_name.equalsIgnoreCase("chroot")) {
                            current_site.diskUsage.chroot = Long.parseLong(parser.nextText());
                        }
                        tag_name = getNextTagUnless(TAG_DISK_USAGE, parser);
                    }

                }
                else if (tag_name.equalsIgnoreCase(TAG_TRAFFIC)) {
                    // Incoming and outgoing bytes of each protocol are added with +=, so several
                    // traffic entries for one site sum up. Nothing resets these fields in this
                    // method, so they add to whatever the site already holds. For example, http_in
                    // 300 and http_out 200 raise trafficHttp by 500.
                    while (tag_name != null) {
                        if (tag_name.equalsIgnoreCase("http_in")) {
                            current_site.stat.trafficHttp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("http_out")) {
                            current_site.stat.trafficHttp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("ftp_in")) {
                            current_site.stat.trafficFtp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("ftp_out")) {
                            current_site.stat.trafficFtp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("smtp_in")) {
                            current_site.stat.trafficSmtp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("smtp_out")) {
                            current_site.stat.trafficSmtp += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("pop3_imap_in")) {
                            current_site.stat.trafficPop3 += Long.parseLong(parser.nextText());
                        }
                        else if (tag_name.equalsIgnoreCase("pop3_imap_out")) {
                            current_site.stat.trafficPop3 += Long.parseLong(parser.nextText());
                        }
                        tag_name = getNextTagUnless(TAG_TRAFFIC, parser);
                    }

                }

            }
            // end of document
            else if (event_type == XmlPullParser.END_DOCUMENT) {
                // End of document is the only exit, so the error flag is acted on only after the
                // whole response has been consumed.
                break;
            }
            parser.next();
        }

        // ошибка выполнения операции на уровне протокола
        if (with_error) {
            // error_code is kept as text and converted here, so a missing or non-numeric code
            // raises NumberFormatException instead of the status error.
            throw processStatusError(Integer.valueOf(error_code), error_text);
        }

        // Void result: the parsed values live only in the account's WebSite objects.
        return null;
    }

}
