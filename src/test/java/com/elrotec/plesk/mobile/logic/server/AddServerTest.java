package com.elrotec.plesk.mobile.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.elrotec.plesk.mobile.Jobs;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.network.MyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddServerTest
{
    @Before
    public void standIn()
    {
        Jobs.standIn();
    }

    @Test
    public void adminLoginReachesNormalWithTheServersData()
    {
        Server server = Jobs.addAccount(Jobs.ADMIN, Jobs.ADMIN_PASSWORD).getServer();
        Jobs.waitFor("server info, stats and services",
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
        Server server = Jobs.addAccount(Jobs.ADMIN, "wrong").getServer();
        Jobs.waitFor("an error", () -> server.card.getStatus() == HasStatus.Status.ERROR);

        assertEquals(MyError.AUTH_ERROR, server.card.getStatusError().getType());
    }
}
