/*
 * Traffic card built on StatisticHolder. The constructor sets the headings, turns on traffic unit
 * labels and registers four protocol elements on the first four ring colors. setWebSpace sums each
 * protocol over all sites, then fills the limit and usage texts, the legend and the ring, using
 * the traffic limit as the ring's total.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.view.View;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.WebSite;
import com.elrotec.plesk.mobile.logic.WebSpace;

public class TrafficHolder extends StatisticHolder {

	private ElementServiceUsage httpElement;
	private ElementServiceUsage ftpElement;
	private ElementServiceUsage smtpElement;
	private ElementServiceUsage pop3Element;

	public TrafficHolder(View trafficView) {
		super(trafficView);

		isTrafficHolder = true;

		titleSpace.setText(R.string.LABEL_TRAFFIC);
		titleUsage.setText(R.string.LABEL_USAGE);

		httpElement = new ElementServiceUsage(R.string.LABEL_HTTP, colorsRing[0]);
		elementList.add(httpElement);

		ftpElement = new ElementServiceUsage(R.string.LABEL_FTP, colorsRing[1]);

		elementList.add(ftpElement);

		smtpElement = new ElementServiceUsage(R.string.LABEL_SMTP, colorsRing[2]);
		elementList.add(smtpElement);

		pop3Element = new ElementServiceUsage(R.string.LABEL_POP3_IMAP, colorsRing[3]);
		elementList.add(pop3Element);
	}

	public void setWebSpace(WebSpace webSpace) {

		// The limit is unboxed by setUnitsUsage and updateRingProgress, so it must be non-null; a
		// negative limit shows as unlimited, and a limit of zero or less hides the ring.
		Long trafficLimit = webSpace.getTrafficLimit();
		long httpTotal = 0, ftpTotal = 0, smtpTotal = 0, pop3Total = 0;
		for (WebSite webSite : webSpace.sites) {
			httpTotal += webSite.stat.trafficHttp;
			ftpTotal += webSite.stat.trafficFtp;
			smtpTotal += webSite.stat.trafficSmtp;
			pop3Total += webSite.stat.trafficPop3;
		}

		httpElement.update(httpTotal);

		ftpElement.update(ftpTotal);

		smtpElement.update(smtpTotal);

		pop3Element.update(pop3Total);

		setUnitsUsage(totalSpace, trafficLimit);
		// The usage header shows the space's own traffic figure, not the sum of the four
		// protocols.
		setUnitsUsage(usageSpace, webSpace.stat.traffic);

		updateRightPanel();

		updateRingProgress(trafficLimit);
	}

}
