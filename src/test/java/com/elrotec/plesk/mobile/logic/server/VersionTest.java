/*
 * Unit tests of Version parsing, toString, ordering, min and max, where comparison looks only at
 * the parts both versions have.
 */
package com.elrotec.plesk.mobile.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void versionsCompareOnTheirCommonPrefix()
    {
        Version v12_5_30 = new Version("12.5.30");
        assertEquals("12.5.30", v12_5_30.toString());
        assertTrue(Version.v11_5.less(Version.v12_0));
        // Parts compare as numbers, not text: 1.10.0 is greater than 1.2.1 because 10 > 2.
        assertTrue(new Version("1.10.0").greater(Version.v_1_2_1));
        // 12.5 and 12.5.30 agree on their common prefix 12.5, so they count as equal.
        assertFalse(Version.v12_5.less(v12_5_30));
        assertTrue(Version.v12_5.lessOrEqual(v12_5_30) && Version.v12_5.greaterOrEqual(v12_5_30));
        assertEquals(Version.v_1_2_1, Version.max(Version.v_1_0_0, Version.v_1_2_1));
        assertEquals(Version.v_1_0_0, Version.min(Version.v_1_0_0, Version.v_1_2_1));
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericPartIsRefused()
    {
        new Version("12.x");
    }
}
