/*
 * Robolectric test that MyError turns each error type into its status string resource. It also
 * checks that the not-configured error keeps the server's message while describing itself with the
 * app's own text.
 */
package com.elrotec.plesk.mobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrotec.plesk.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyErrorTest
{
    /** The status a widget and an error message name for each error type the controllers make. */
    @Test
    public void eachErrorTypeNamesItsOwnStatus()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Each row pairs an error type with the string resource that getTypeString must return for
        // it. The strings are read through the application context, so the check follows the app's
        // resources.
        int[][] statuses = {{MyError.CONNECT_ERROR, R.string.SERVER_STATUS_UNAVAILABLE},
                {MyError.AUTH_ERROR, R.string.SERVER_STATUS_AUTHORIZATION},
                {MyError.NO_NETWORK, R.string.SERVER_STATUS_NETWORK_ERROR},
                {MyError.HTTP_ERROR, R.string.SERVER_STATUS_HTTP_ERROR},
                {MyError.IO_ERROR, R.string.SERVER_STATUS_IO_ERROR},
                {MyError.REQUEST_ERROR, R.string.SERVER_STATUS_REQUEST_ERROR},
                {MyError.ACCESS_ERROR, R.string.SERVER_STATUS_RESTRICTED},
                {MyError.UPDATE_MC, R.string.SERVER_STATUS_UPDATE_MC}};
        for (int[] status : statuses)
        {
            assertEquals(context.getString(status[1]), new MyError(status[0], "details").getTypeString());
        }
        // error code 1004 (type 13): RequestController.onError keeps its message
        MyError notConfigured = new MyError(MyError.PLESK_NOT_CONFIGURED, 1004, "not configured");
        // The message keeps the server's text, while getDescription returns the app's
        // not-configured string, not that text.
        assertTrue(notConfigured.getMessage().contains("not configured"));
        assertEquals(context.getString(R.string.DESCRIPTION_PLESK_NOT_CONFIGURED), notConfigured.getDescription());
    }
}
