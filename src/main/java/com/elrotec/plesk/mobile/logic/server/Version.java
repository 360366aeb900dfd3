/*
 * Represents a dotted numeric version as an array of integer components, either parsed from a
 * string such as "12.5" or given as numbers. Shared constants serve as thresholds for version
 * checks. Every comparison goes through less, which looks only at the components both versions
 * have, so greater, the or-equal forms, min and max all inherit that rule.
 */
package com.elrotec.plesk.mobile.logic.server;

public class Version {
    private int[] v = {};

    public final static Version v_0_0_0 = new Version(0, 0, 0);
    public final static Version v_1_0_0 = new Version(1, 0, 0);
    public final static Version v_1_0_1 = new Version(1, 0, 1);
    public final static Version v_1_0_2 = new Version(1, 0, 2);
    public final static Version v_1_1_0 = new Version(1, 1, 0);
    public final static Version v_1_1_1 = new Version(1, 1, 1);
    public final static Version v_1_2_0 = new Version(1, 2, 0);
    public final static Version v_1_2_1 = new Version(1, 2, 1);
    public final static Version v1_6_3_5 = new Version(1, 6, 3, 5);
    public final static Version v1_6_5_0 = new Version(1, 6, 5, 0);
    public final static Version v1_6_6_0 = new Version(1, 6, 6, 0);
    public final static Version v1_6_7_0 = new Version(1, 6, 7, 0);
    public final static Version v1_6_8_0 = new Version(1, 6, 8, 0);
    public final static Version v11_0 = new Version(11, 0);
    public final static Version v11_5 = new Version(11, 5);
    public final static Version v12_0 = new Version(12, 0);
    public final static Version v12_5 = new Version(12, 5);
    public final static Version v13_0 = new Version(13, 0);

    /**
     * The dot is escaped because split takes a regular expression. "12.5.30" gives 12, 5 and 30,
     * and a non-numeric part throws NumberFormatException.
     */
    public Version(String s) throws NumberFormatException {
        String[] tmp = s.split("\\.");
        v = new int[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            v[i] = Integer.parseInt(tmp[i]);
        }
    }

    public Version(int ... vers) {
        v = vers;
    }

    public static Version min(Version version1, Version version2) {
        // When neither version is less, version2 is returned, whereas max returns version1 in that
        // case.
        return version1.less(version2) ? version1 : version2;
    }

    public static Version max(Version version1, Version version2) {
        return (version1.less(version2)) ? version2 : version1;
    }

    public boolean less(Version version) {
        // Only the shorter length is compared, so 12.5 and 12.5.30 count as equal: neither is
        // less, and both or-equal checks are true. Comparing 12.0 with 12.5 returns true at the
        // second component.
        int min = Math.min(v.length, version.v.length);
        for(int i = 0; i < min; ++i) {
            if (v[i] < version.v[i]) {
                return true;
            }
            if (v[i] > version.v[i]) {
                return false;
            }
        }
        return false;
    }

    public boolean greater(Version version) {
        return version.less(this);
    }

    public boolean lessOrEqual(Version version) {
        return !version.less(this);
    }

    public boolean greaterOrEqual(Version version) {
        return !less(version);
    }

    @Override
    public String toString() {
        // An empty component array prints as an empty string. Otherwise components 11 and 5 give
        // "11.5".
        if (v.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(v[0]);
        for(int i = 1; i < v.length; ++i) {
            sb.append('.').append(v[i]);
        }

        return sb.toString();
    }

}
