package com.elrotec.plesk.mobile.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the access screen and the log view's block action rest on. */
public class AccessRuleTest
{
    @Test
    public void representationAndWhichLogAddressesCanBeBlocked()
    {
        AccessRule network = new AccessRule("10.1.0.0", "255.255.0.0");
        assertEquals("10.1.0.0/255.255.0.0", network.getRepresentation());
        assertEquals(AccessRule.AccessMode.UnknownMode, network.mode);
        // an address alone is one host; a rule without a mask shows the address alone
        AccessRule host = new AccessRule("203.0.113.7");
        assertEquals("203.0.113.7/255.255.255.255", host.getRepresentation());
        host.setNetmask("");
        assertEquals("203.0.113.7", host.getRepresentation());

        assertTrue(AccessRule.canBlockIP("203.0.113.7"));
        assertTrue(AccessRule.canBlockIP("10.0.0.255"));
        assertFalse(AccessRule.canBlockIP("127.0.0.1"));
        assertFalse(AccessRule.canBlockIP("256.1.1.1"));
        assertFalse(AccessRule.canBlockIP("2001:db8::1"));
        assertFalse(AccessRule.canBlockIP(null));
    }
}
