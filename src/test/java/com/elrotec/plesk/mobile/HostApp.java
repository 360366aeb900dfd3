package com.elrotec.plesk.mobile;

import android.provider.Settings;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.elrotec.plesk.mobile.gui.App;

import org.robolectric.Robolectric;

/**
 * The app as a device starts it: Android creates the manifest's content providers (WorkManager's start-up
 * provider) before Application.onCreate, which Robolectric leaves out, and a device has an ANDROID_ID.
 * WorkManager's static instance is dropped first, since the JVM outlives each test's application.
 */
public class HostApp extends App
{
    @Override
    public void onCreate()
    {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elrotec.plesk.mobile.androidx-startup");
        super.onCreate();
    }
}
