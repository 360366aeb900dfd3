package com.elrotec.plesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.elrotec.plesk.mobile.gui.App;

import org.robolectric.Robolectric;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app as a device starts it: Android creates the manifest's content providers (WorkManager's start-up
 * provider) before Application.onCreate, which Robolectric leaves out, and a device has an ANDROID_ID.
 * WorkManager's static instance is dropped first, and requests of an earlier test's application are let end
 * and their replies dropped, since the JVM outlives each test's application.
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
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elrotec.plesk.mobile.androidx-startup");
        super.onCreate();
    }
}
