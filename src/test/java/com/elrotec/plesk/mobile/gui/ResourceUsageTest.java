/*
 * Drives the resource usage screen through Robolectric. Each test calls TestSupport.standIn first.
 * Then the admin's main screen is built, a domain group's row at child index 3 is clicked, and the
 * started intent is fed to a new ResourceUsageActivity. The checks read the disk, traffic and
 * limits blocks by view id. In the middle of the test a file is written under the FTP root and
 * updateAccount is called, so the screen that is already open must redraw with the new figures.
 * The legend view is captured before that refresh, so the wait watches the live screen.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.domain.DomainsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ResourceUsageTest
{
    @Before
    public void standIn()
    {
        TestSupport.standIn();
    }

    /**
     * Under Robolectric the row click only records the intent it starts. setup() is what runs the
     * new activity's lifecycle through to resumed, so the returned screen is ready to read.
     */
    private static ResourceUsageActivity open(MainActivity main, int group)
    {
        DomainsTest.clickRow(DomainsTest.list(main), group, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ResourceUsageActivity.class, intent).setup().get();
    }

    /**
     * Assumes the id resolves to a TextView inside the block. A missing id fails with a
     * NullPointerException, not with an empty string.
     */
    private static String text(View block, int id)
    {
        return ((TextView) block.findViewById(id)).getText().toString();
    }

    /** Each limit row: visibility and the filled share of its bar (of 10000). */
    private static String rows(ResourceUsageActivity activity)
    {
        ViewGroup table = activity.findViewById(R.id.resourceUsageList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++)
        {
            View row = table.getChildAt(i);
            // A row that is not VISIBLE prints " hidden" instead of its progress, so the expected
            // string also records which limits a subscription lacks. For example, "Domains=4000"
            // is a bar 4000 of 10000 full, which is 40%.
            sb.append(text(row, R.id.elementTitle)).append(row.getVisibility() == View.VISIBLE
                    ? "=" + ((ProgressBar) row.findViewById(R.id.elementProgress)).getProgress() : " hidden").append("; ");
        }
        return sb.toString();
    }

    @Test
    public void resourceUsageRowShowsDiskTrafficAndLimitsOfEachSubscription() throws Exception
    {
        MainActivity main = DomainsTest.mainScreen(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD);

        ResourceUsageActivity example = open(main, 0);
        assertEquals("example.test", example.getActionBar().getTitle().toString());
        assertEquals("Resource usage", example.getActionBar().getSubtitle().toString());
        View disk = example.findViewById(R.id.diskSpace);
        assertEquals("10 GB", text(disk, R.id.total_space));
        assertEquals("48.8 MB", text(disk, R.id.usage_space)); // the data file's 31.25 MB + 17.58 MB of its two sites, counted once
        ViewGroup legend = disk.findViewById(R.id.right_panel);
        assertEquals(8, legend.getChildCount());
        assertEquals("20.51 MB", text(legend.getChildAt(1), R.id.usage_space)); // mail of both sites
        assertEquals("23.44 MB", text(legend.getChildAt(2), R.id.usage_space)); // databases
        View traffic = example.findViewById(R.id.traffic);
        assertEquals("Unlimited", text(traffic, R.id.total_space));
        assertEquals("868.5 MB/month", text(traffic, R.id.usage_space));
        assertEquals("850.00 MB", text(((ViewGroup) traffic.findViewById(R.id.right_panel)).getChildAt(0), R.id.usage_space));
        // The unlimited traffic block hides its ring, while the capped subscription checked
        // further down shows it.
        assertEquals(View.GONE, traffic.findViewById(R.id.progress_ring).getVisibility());
        assertEquals("Domains=4000; Mailboxes=4000; Databases=4000; Subdomains=0; Mailing lists=0; Web users=0; "
                + "Web applications=0; MS SQL databases hidden; ", rows(example));
        // a refresh while the screen shows brings the new figures: 3 MB uploaded to the second site
        Files.write(Paths.get(StandIn.FTP_ROOT, "shop.example.test", "big.bin"), new byte[3 << 20]);
        // The file written just above is 3 << 20 = 3 × 1048576 = 3145728 bytes, which the legend's
        // first entry must show as 3.00 MB. updateAccount starts the reload, and waitFor polls
        // until the open screen has the new value.
        main.getSelectedAccount().updateAccount();
        TestSupport.waitFor("the new figures", () -> text(legend.getChildAt(0), R.id.usage_space).equals("3.00 MB"));

        // The same main screen is reused to open group index 2, a second subscription, without
        // logging in again.
        ResourceUsageActivity demo = open(main, 2);
        assertEquals("demo.test", demo.getActionBar().getTitle().toString());
        assertEquals("6.7 MB", text(demo.findViewById(R.id.diskSpace), R.id.usage_space)); // three sites: 2.45 + 4.15 + 0.13 MB
        traffic = demo.findViewById(R.id.traffic);
        assertEquals("50 GB/month", text(traffic, R.id.total_space));
        assertEquals(View.VISIBLE, traffic.findViewById(R.id.progress_ring).getVisibility());
        assertEquals("Domains=10000; Mailboxes=2000; Databases=5000; Subdomains=0; Mailing lists hidden; Web users hidden; "
                + "Web applications=0; MS SQL databases hidden; ", rows(demo));

        // Up is handled, towards the main screen
        assertTrue(shadowOf(demo).clickMenuItem(android.R.id.home));
        // The clickMenuItem result only shows that Up was handled. The parent activity name shows
        // where it leads.
        assertEquals(MainActivity.class.getName(), androidx.core.app.NavUtils.getParentActivityName(demo));
    }
}
