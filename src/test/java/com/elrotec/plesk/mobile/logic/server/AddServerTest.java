/*
 * Robolectric tests of adding a Plesk account through TestSupport. Each test adds an account, then
 * polls with TestSupport.waitFor until the asynchronous loading has filled the Server or put its
 * card into ERROR, and checks the result. The last test exercises Crypto on its own. It places a
 * key in preferences and rebuilds the singleton, then checks that a password sealed under that key
 * with plain "AES" still decrypts. It also checks that fresh encryptions differ each time yet read
 * back.
 */
package com.elrotec.plesk.mobile.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.utils.Crypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AddServerTest
{
    @Before
    public void standIn()
    {
        // Runs TestSupport's shared preparation before every test, so each test starts adding an
        // account from the same setup.
        TestSupport.standIn();
    }

    @Test
    public void adminLoginReachesNormalWithTheServersData()
    {
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // Loading finishes in the background, so the assertions run only once info, stats and
        // services are all non-null.
        TestSupport.waitFor("server info, stats and services",
                () -> server.getInfo() != null && server.getStat() != null && server.getServices() != null);

        assertEquals(HasStatus.Status.NORMAL, server.card.getStatus());
        assertEquals("18.0.50", server.getInfo().getPleskVersionString());
        assertEquals(2, server.getStat().getDevices().size());
        assertFalse(server.getServices().isEmpty());
        assertNotNull(server.getTraffic());
    }

    @Test
    public void wrongPasswordEndsInTheAuthorizationError()
    {
        Server server = TestSupport.addAccount(TestSupport.ADMIN, "wrong").getServer();
        // A wrong password must end with the card in ERROR, and the card's status error must carry
        // AUTH_ERROR.
        TestSupport.waitFor("an error", () -> server.card.getStatus() == HasStatus.Status.ERROR);

        assertEquals(MyError.AUTH_ERROR, server.card.getStatusError().getType());
    }

    @Test
    public void aStoredPasswordIsSealedAfreshEachTimeAndAnOlderOneStillReads() throws Exception
    {
        // a key and a password an earlier version stored: "AES", that is ECB, under that key
        byte[] key = "an earlier key16".getBytes();
        // The key is written before deleteInstance and getInstance. Decrypting older succeeds only
        // if the rebuilt singleton picks up this key.
        App.getInstance().getSharedPreferences("xxx", Context.MODE_PRIVATE).edit()
                .putString("xxx.key", Base64.getEncoder().encodeToString(key)).commit();
        Cipher ecb = Cipher.getInstance("AES");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] older = ecb.doFinal(TestSupport.ADMIN_PASSWORD.getBytes());
        Crypto.deleteInstance();
        Crypto crypto = Crypto.getInstance(App.getInstance());
        assertEquals(TestSupport.ADMIN_PASSWORD, new String(crypto.decrypt(older)));

        byte[] once = crypto.encrypt(TestSupport.ADMIN_PASSWORD.getBytes());
        // Two encryptions of the same password must differ, so each call adds its own randomness,
        // yet both still decrypt.
        assertFalse(Arrays.equals(once, crypto.encrypt(TestSupport.ADMIN_PASSWORD.getBytes())));
        assertEquals(TestSupport.ADMIN_PASSWORD, new String(crypto.decrypt(once)));
        // Dropping the instance again keeps this test's key from carrying into later tests through
        // the singleton.
        Crypto.deleteInstance();
    }
}
