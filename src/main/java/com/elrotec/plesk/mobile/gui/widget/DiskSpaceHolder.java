/*
 * Fills a disk-space statistics view. The constructor labels the panel and creates eight usage
 * elements, one per storage category. setWebSpace feeds these elements from a WebSpace: it sums
 * every site's disk usage per category, then sets the used and total amounts. Finally it calls the
 * right-panel and ring refreshes inherited from StatisticHolder, passing the disk space limit to
 * the ring.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.view.View;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

public class DiskSpaceHolder extends StatisticHolder {

    private ElementServiceUsage webElement;
    private ElementServiceUsage mailElement;
    private ElementServiceUsage databaseElement;
    private ElementServiceUsage logsElement;
    private ElementServiceUsage backupsElement;
    private ElementServiceUsage cdirElement;
    private ElementServiceUsage cfilesElement;
    private ElementServiceUsage aftpElement;

    public DiskSpaceHolder(View diskSpaceView) {
        super(diskSpaceView);
        titleSpace.setText(R.string.LABEL_DISK_SPACE);
        titleUsage.setText(R.string.LABEL_USAGE);
        // Each element takes the next colorsRing entry, index 0 through 7, and is added to
        // elementList in that same order, so colorsRing needs at least eight colors.
        webElement = new ElementServiceUsage(R.string.LABEL_WEB, colorsRing[0]);
        elementList.add(webElement);
        mailElement = new ElementServiceUsage(R.string.LABEL_MAIL, colorsRing[1]);
        elementList.add(mailElement);
        databaseElement = new ElementServiceUsage(R.string.LABEL_DATABASES, colorsRing[2]);
        elementList.add(databaseElement);
        logsElement = new ElementServiceUsage(R.string.LABEL_LOGS, colorsRing[3]);
        elementList.add(logsElement);
        backupsElement = new ElementServiceUsage(R.string.LABEL_BACKUPS, colorsRing[4]);
        elementList.add(backupsElement);
        cdirElement = new ElementServiceUsage(R.string.LABEL_CHROOT_DIR, colorsRing[5]);
        elementList.add(cdirElement);
        cfilesElement = new ElementServiceUsage(R.string.LABEL_CONFIGURATION_FILES, colorsRing[6]);
        elementList.add(cfilesElement);
        aftpElement = new ElementServiceUsage(R.string.LABEL_ANONIMOUS_FTP_DIR, colorsRing[7]);
        elementList.add(aftpElement);
    }

    public void setWebSpace(WebSpace webSpace) {
        Long discSpaceLimit = webSpace.getDiscSpaceLimit();

        // Totals start at zero, so a web space with no sites gives zero for every category.
        long webValue = 0;
        long mailValue = 0;
        long databaseValue = 0;
        long logsValue = 0;
        long backupsValue = 0;
        long cdirValue = 0;
        long cfilesValue = 0;
        long aftpValue = 0;

        for (WebSite webSite : webSpace.sites) {
            // The web category folds three fields together. For example, one site with webUsers
            // 10, httpdocs 100 and httpsdocs 0 plus another with webUsers 0, httpdocs 50 and
            // httpsdocs 0 give 160.
            webValue += webSite.diskUsage.webUsers + webSite.diskUsage.httpdocs + webSite.diskUsage.httpsdocs;
            mailValue += webSite.diskUsage.mailboxes;
            databaseValue += webSite.diskUsage.dbases;
            logsValue += webSite.diskUsage.logs;
            backupsValue += webSite.diskUsage.domaindumps;
            cdirValue += webSite.diskUsage.chroot;
            cfilesValue += webSite.diskUsage.configs;
            aftpValue += webSite.diskUsage.anonftp;
        }
        webElement.update(webValue);
        mailElement.update(mailValue);
        databaseElement.update(databaseValue);
        logsElement.update(logsValue);
        backupsElement.update(backupsValue);
        cdirElement.update(cdirValue);
        cfilesElement.update(cfilesValue);
        aftpElement.update(aftpValue);

        // Used space is the sum of each site's realSize, taken separately from the category totals
        // above.
        Long usedSpace = 0L;
        for (WebSite webSite : webSpace.sites) {
            usedSpace += webSite.realSize;
        }
        setUnitsUsage(usageSpace, usedSpace);
        setUnitsUsage(totalSpace, discSpaceLimit);
        // The refresh calls come only after all eight elements and both amount labels have been
        // set.
        updateRightPanel();

        updateRingProgress(discSpaceLimit);
    }
}
