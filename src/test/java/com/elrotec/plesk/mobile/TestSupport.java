package com.elrotec.plesk.mobile;

import static org.junit.Assert.fail;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.Account;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.StandIn;

/** What the tests share: the stand-in panel, reset for each test, and waiting for the app's requests. */
public final class TestSupport
{
    public static final String HOST = "127.0.0.1";
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Admin-Pass-1";
    public static final String CLIENT = "john";
    public static final String CLIENT_PASSWORD = "John-Pass-1";

    private TestSupport()
    {
    }

    /** Starts the stand-in once per JVM and restores its data file state. */
    public static void standIn()
    {
        StandIn.start();
        StandIn.reset();
    }

    /** Runs the main looper until the condition holds, while the app's requests run on their threads. */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Adds an account through the app, as the add dialog does, and returns it. */
    public static Account addAccount(String login, String password)
    {
        App.getInstance().addAccount(HOST, login, password);
        return App.getInstance().accounts.get(App.getInstance().accounts.size() - 1);
    }
}
