package com.elrotec.plesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.network.NetworkConnection;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app as a device starts it: its panel is there first (the stand-in, back at its data file's state), the
 * device has an ANDROID_ID, and Android creates the manifest's content providers (WorkManager's start-up
 * provider) before Application.onCreate, which Robolectric leaves out.
 * The JVM outlives each test's application: requests of an earlier one are let end and their replies dropped,
 * WorkManager's static instance is dropped, and the app's once-per-process HTTPS set-up flag is cleared, as
 * Robolectric resets the JVM's HTTPS checks for each test.
 */
public class HostApp extends App
{
    @Override
    public void onCreate()
    {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; requests.getActiveCount() > 0 && System.currentTimeMillis() < end; )
        {
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        TestSupport.standIn();
        try
        {
            Field initialised = NetworkConnection.class.getDeclaredField("initialised");
            initialised.setAccessible(true);
            initialised.setBoolean(null, false);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elrotec.plesk.mobile.androidx-startup");
        super.onCreate();
    }
}
