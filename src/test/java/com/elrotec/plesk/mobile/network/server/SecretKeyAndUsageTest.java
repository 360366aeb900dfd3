package com.elrotec.plesk.mobile.network.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.server.ServerOptionsTest;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.StandIn;

/** The secret key an admin login creates and then uses, and the usage statistics post. */
@RunWith(RobolectricTestRunner.class)
public class SecretKeyAndUsageTest
{
    private static JsonObject state()
    {
        return JsonParser.parseString(StandIn.state()).getAsJsonObject();
    }

    @Test
    public void adminLoginCreatesAKeyThatOutlivesThePasswordAndPostsUsage() throws Exception
    {
        ServerOptionsTest.standInAndDeviceId();
        Server server = TestSupport.addAccount(TestSupport.ADMIN, TestSupport.ADMIN_PASSWORD).getServer();
        // Both conditions are awaited because the key switch and the usage post arrive separately
        // after login; waiting on only one could read an empty usage_posts array.
        TestSupport.waitFor("the key and the usage post", () -> server.card.getAuthType() == NetworkConnection.AuthType.X_SECRET_KEY
                && state().getAsJsonArray("usage_posts").size() > 0);

        JsonObject key = state().getAsJsonArray("secret_keys").get(0).getAsJsonObject();
        assertEquals(server.card.getSecretKey(), key.get("key").getAsString());
        assertEquals("android_manager:android_id:0123456789abcdef", key.get("description").getAsString());
        // Every stored account, not just this in-memory server, must hold the same key, so
        // accounts read back from the database authenticate with it too.
        for (Account stored : Database.getInstance().getAccountList())
            assertEquals(server.card.getSecretKey(), stored.getServer().card.getSecretKey());

        JsonObject post = state().getAsJsonArray("usage_posts").get(0).getAsJsonObject().getAsJsonObject("body");
        // The expected hash is built the same way the post must build it: SHA-256 over the UTF-8
        // bytes of the UID.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(UID.getUID().getBytes(StandardCharsets.UTF_8));
        assertEquals("monitor", post.get("app").getAsString());
        // "%064x" on a positive BigInteger gives lowercase hex padded to 64 characters, so a
        // digest starting with byte 0x0a is compared as "0a…" and not "a…".
        assertEquals(String.format("%064x", new BigInteger(1, hash)), post.get("imei_hash").getAsString());
        JsonObject posted = post.getAsJsonArray("servers").get(0).getAsJsonObject();
        assertEquals("KEY.01234567.0002", posted.get("license").getAsString());
        // Comparing the whole JSON text checks both addresses and their order in one step.
        assertEquals("[\"192.0.2.10\",\"2001:db8::10\"]", posted.get("ip").toString());
        assertEquals("18.0.50", posted.get("version").getAsString());
        assertFalse(posted.get("request_trial").getAsBoolean());

        // After this password change, a refresh that still sent the old password would fail, so a
        // NORMAL status afterwards shows the stored key was used.
        StandIn.set("users.0.password", "\"Other-Pass-4\"");
        server.update();
        // The wait ends once the status leaves UNKNOWN, whatever it becomes, and the next assert
        // decides whether it is NORMAL.
        TestSupport.waitFor("the refresh", () -> server.card.getStatus() != HasStatus.Status.UNKNOWN);
        assertEquals(HasStatus.Status.NORMAL, server.card.getStatus());
        // Still one key: the refresh reused the stored key instead of logging in again and
        // creating another.
        assertEquals(1, state().getAsJsonArray("secret_keys").size());
    }
}
