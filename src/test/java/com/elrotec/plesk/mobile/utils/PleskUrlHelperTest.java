/*
 * Checks that PleskUrlHelper prefixes https and adds port 8443 when the host has none, keeps a
 * typed port for both plain and bracketed IPv6 hosts, and builds the protected-directories URL
 * with the given id 7 while the "%d" stays literal.
 */
package com.elrotec.plesk.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PleskUrlHelperTest
{
    @Test
    public void defaultPortIsAddedUnlessOneIsTyped()
    {
        assertEquals("https://127.0.0.1:8443/enterprise/control/agent.php", PleskUrlHelper.getApiUrl("127.0.0.1"));
        assertEquals("https://host.test:9443", PleskUrlHelper.getBaseUrl("host.test:9443"));
        // IPv6: the colons of the address are no port; only "]:" is
        assertEquals("https://[::1]:8443", PleskUrlHelper.getBaseUrl("[::1]"));
        assertEquals("https://[::1]:9443", PleskUrlHelper.getBaseUrl("[::1]:9443"));
        assertEquals("https://h:8443/plesk/mobile@7/domain@%d/hosting/protected-directories/",
                PleskUrlHelper.getChrootdirUrl("h", 7));
    }
}
