/*
 * Base for a statistics card that shows a total, a used amount, a legend of per-service usages and
 * a progress ring. Subclasses add ElementServiceUsage entries to elementList and set each usage
 * through update. They then call updateRightPanel to rebuild the legend and updateRingProgress to
 * draw the ring. setUnitsUsage turns byte counts into text with a unit for the headers and legend
 * rows.
 */
package com.elrotec.plesk.mobile.gui.widget;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.server.ResourcesProgressRing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatisticHolder {

	/**
	 * Eight color resource ids handed to the ring in the constructor; subclasses pick an element's
	 * legend color by index from the same array.
	 */
	protected static int[] colorsRing = new int[]{
			R.color.ring_progress_color_1,
			R.color.ring_progress_color_2,
			R.color.ring_progress_color_3,
			R.color.ring_progress_color_4,
			R.color.ring_progress_color_5,
			R.color.ring_progress_color_6,
			R.color.ring_progress_color_7,
			R.color.ring_progress_color_8,
	};

	/**
	 * One legend entry: a title and color resource plus the latest usage, which stays null until
	 * update is called.
	 */
	protected class ElementServiceUsage {

		public int titleID;

		public int colorID;

		public Long usage;

		public ElementServiceUsage(int titleID, int colorID) {
			this.titleID = titleID;
			this.colorID = colorID;
		}

		public void update(Long value) {
			usage = value;
		}

		public boolean isVisible() {
			return true;
		}
	}

	protected List<ElementServiceUsage> elementList = new ArrayList<>();

	/**
	 * When true, setUnitsUsage wraps the unit name of the total and usage headers in the per-month
	 * traffic label.
	 */
	protected boolean isTrafficHolder = false;

	protected Resources res;

	protected TextView titleSpace;

	protected TextView titleUsage;

	protected TextView usageSpace;

	protected TextView totalSpace;

	protected ResourcesProgressRing progressRing;

	protected LinearLayout rightPanel;

	public StatisticHolder(View statisticView) {

		res = statisticView.getResources();

		rightPanel = (LinearLayout) statisticView.findViewById(R.id.right_panel);

		progressRing = (ResourcesProgressRing) statisticView.findViewById(R.id.progress_ring);

		titleSpace = (TextView) statisticView.findViewById(R.id.title_space);
		titleUsage = (TextView) statisticView.findViewById(R.id.title_usage);
		usageSpace = (TextView) statisticView.findViewById(R.id.usage_space);
		totalSpace = (TextView) statisticView.findViewById(R.id.total_space);

		progressRing.setColorsForProgress(colorsRing);
	}

	protected void updateRightPanel() {
		// Clearing first makes repeated updates replace the legend instead of appending to it;
		// each visible element gets a freshly inflated row in list order.
		rightPanel.removeAllViews();

		for (ElementServiceUsage item : elementList) {
			if (item.isVisible()) {
				View view = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
						R.layout.item_service_usage, null);
				rightPanel.addView(view);

				ImageView indicator = (ImageView) view.findViewById(R.id.indicator_color);
				TextView title = (TextView) view.findViewById(R.id.title_service);
				TextView usage = (TextView) view.findViewById(R.id.usage_space);

				indicator.setBackgroundResource(item.colorID);
				title.setText(item.titleID);
				setUnitsUsage(usage, item.usage);
			}
		}
	}

	/**
	 * Usage values are unboxed, so every element must have received a non-null value through
	 * update before this runs. A total of zero or less hides the ring.
	 */
	protected void updateRingProgress(long total) {
		if (total > 0) {
			progressRing.setVisibility(View.VISIBLE);
			long[] values = new long[elementList.size()];
			for (int i = 0; i < elementList.size(); i++) {
				values[i] = elementList.get(i).usage;
			}
			progressRing.setValuesForProgress(values, total);
		} else {
			progressRing.setVisibility(View.GONE);
		}

	}

	/**
	 * Divides by 1024 until the value is under 1024 or the units run out, and the step count picks
	 * the unit name, e.g. 1536 becomes 1.5 with names[1]. A negative value shows the unlimited
	 * label instead.
	 */
	protected void setUnitsUsage(TextView view, float value) {
		if (value >= 0) {
			String[] names = res.getStringArray(R.array.mem_units);

			int i = 0;
			for (; i < names.length; i++) {
				if (value < 1024) break;
				value /= 1024;
			}
			String unitName;

			if (isTrafficHolder == true) {
				unitName = String.format(res.getString(R.string.LABEL_TRAFFIC_IN_MONTH), names[i]);
			} else {
				unitName = names[i];
			}

			//----Set units label
			if (view.equals(totalSpace)) {
				// The total header is always a whole number, e.g. 1.5 with names[1] shows as 2.
				view.setText(String.format(Locale.US, "%.0f %s", value, unitName));
			} else if (view.equals(usageSpace)) {
				// The usage header shows a whole number in the base unit and one decimal for
				// larger units.
				if (i == 0) {
					view.setText(String.format(Locale.US, "%.0f %s", value, unitName));
				} else {
					view.setText(String.format(Locale.US, "%.1f %s", value, unitName));
				}
			} else {
				// Legend rows use the plain unit name even on the traffic card, with two decimals
				// above the base unit.
				if (i == 0) {
					view.setText(String.format(Locale.US, "%.0f %s", value, names[i]));
				} else if (i == 2) {
					view.setText(String.format(Locale.US, "%.2f %s", value, names[i]));
				} else {
					view.setText(String.format(Locale.US, "%.2f %s", value, names[i]));
				}
			}
		} else {
			view.setText(R.string.LABEL_UNLIMITED);
		}
	}

}
