/*
 * Carries one snapshot of a server's resource use: memory and swap sizes, 1, 5 and 15 minute load
 * averages, uptime, client and domain counts, and per-device disk figures in the nested Device
 * type. The full constructor just routes its arguments to the grouped setters, which can also be
 * used after the empty constructor. The static helpers turn raw numbers into display values:
 * memory scaled by powers of 1024 with unit names from resources, a count split by 60, 60 and 24,
 * and percentages guarded against a zero total.
 */
package com.elrotec.plesk.mobile.logic.server;

import android.content.res.Resources;

import com.elrotec.plesk.mobile.R;

import java.util.List;

public class ServerStat {
    /**
     * Stays null after the no-argument constructor until setDevices is called, and equals reads
     * its size.
     */
    private List<Device> devices;
    private long memTotal = 0;
    private long memUsed = 0;
    private long memFree = 0;
    private long memShared = 0;
    private long memBuffer = 0;
    private long memCached = 0;
    private long swapTotal = 0;
    private long swapUsed = 0;
    private long swapFree = 0;
    private float load_avg_l1 = 0;
    private float load_avg_l5 = 0;
    private float load_avg_l15 = 0;
    private int uptime = 0;
    private int clients = 0;
    private int domains = 0;

    public ServerStat(long memTotal, long memUsed, long memFree, long memShared, long memBuffer, long memCached, long swapTotal, long swapUsed, long swapFree, float load_avg_l1, float load_avg_l5, float load_avg_l15, int uptime, int clients, int domains, List<Device> devices) {
        this.setMem(memTotal, memUsed, memFree, memShared, memBuffer, memCached);
        this.setSwap(swapTotal, swapUsed, swapFree);
        this.setCPULoad(load_avg_l1, load_avg_l5, load_avg_l15);
        this.setUptime(uptime);
        this.setClientsAndDomains(clients, domains);
        this.setDevices(devices);
    }

    public ServerStat() {}

    /**
     * Divides by 1024 while the value is at least 1024, counting the steps to pick a unit from the
     * mem_units array. For example, 1536 takes one step to 1.5 and prints with one decimal and the
     * unit at index 1. 900 takes no step and prints without decimals, using index 0.
     */
    public static String memToString(float value, Resources resources) {
        String[] mem_units = resources.getStringArray(R.array.mem_units);

        int n = 0;
        while (n < mem_units.length && value >= 1024) {
            value /= 1024;
            n++;
        }

        if (n == 0) {
            return String.format("%.0f %s", value, mem_units[n]);
        } else {
            return String.format("%.1f %s", value, mem_units[n]);
        }
    }

    /**
     * Takes remainder and quotient by 60, 60 and 24 in turn, so a count of seconds becomes
     * seconds, minutes, hours and whole days. For example, 90061 leaves 1 second and 1501 minutes,
     * then 1 minute and 25 hours, then 1 hour and 1 day.
     */
    public static int[] timeToUnits(int value) {
        int[] times = {60, 60, 24};
        int[] vals = new int[4];
        int i;

        for (i = 0; i < 3; i++) {
            vals[i] = value % times[i];
            value /= times[i];
        }
        vals[i] = value;

        return vals;
    }

    public static float memToPercents(float part, float total) {
        // A zero total returns 0 instead of dividing. Otherwise 256 of 1024 gives 25.
        if (total != 0) {
            return part * 100 / total;
        } else {
            return 0;
        }
    }

    public void setMem(long memTotal, long memUsed, long memFree, long memShared, long memBuffer, long memCached) {
        this.memTotal = memTotal;
        this.memUsed = memUsed;
        this.memFree = memFree;
        this.memShared = memShared;
        this.memBuffer = memBuffer;
        this.memCached = memCached;
    }

    public void setSwap(long swapTotal, long swapUsed, long swapFree) {
        this.swapTotal = swapTotal;
        this.swapUsed = swapUsed;
        this.swapFree = swapFree;
    }

    public void setCPULoad(float load_avg_l1, float load_avg_l5, float load_avg_l15) {
        this.load_avg_l1 = load_avg_l1;
        this.load_avg_l5 = load_avg_l5;
        this.load_avg_l15 = load_avg_l15;
    }

    public void setClientsAndDomains(int clients, int domains) {
        this.clients = clients;
        this.domains = domains;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public long getMemTotal() {
        return memTotal;
    }

    /**
     * Buffers and cache count as free, not used. With used 800, buffer 100, cached 300 and free
     * 200, this gives 400 and getMemFree gives 600, still summing to the raw 1000.
     */
    public long getMemUsed() {
        return memUsed - memBuffer - memCached;
    }

    public long getMemFree() {
        return memFree + memBuffer + memCached;
    }

    public long getMemShared() {
        return memShared;
    }

    public long getMemBuffer() {
        return memBuffer;
    }

    public long getMemCached() {
        return memCached;
    }

    public long getSwapTotal() {
        return swapTotal;
    }

    public long getSwapUsed() {
        return swapUsed;
    }

    public long getSwapFree() {
        return swapFree;
    }

    public float getCPULoad1() {
        return load_avg_l1;
    }

    public float getCPULoad5() {
        return load_avg_l5;
    }

    public float getCPULoad15() {
        return load_avg_l15;
    }

    public int getUptime() {
        return uptime;
    }

    public void setUptime(int uptime) {
        this.uptime = uptime;
    }

    public int getClients() {
        return clients;
    }

    public int getDomains() {
        return domains;
    }

    public boolean equals(ServerStat ss) {
        // Memory is compared through the adjusted getters, and load averages are compared with
        // exact float equality.
        boolean mem_equals = ss.getMemTotal() == this.getMemTotal()
                && ss.getMemBuffer() == this.getMemBuffer()
                && ss.getMemCached() == this.getMemCached()
                && ss.getMemFree() == this.getMemFree()
                && ss.getMemShared() == this.getMemShared()
                && ss.getMemUsed() == this.getMemUsed();
        boolean swap_equals = ss.getSwapFree() == this.getSwapFree()
                && ss.getSwapTotal() == this.getSwapTotal()
                && ss.getSwapUsed() == this.getSwapUsed();
        boolean cpu_equals = ss.getCPULoad1() == this.getCPULoad1()
                && ss.getCPULoad15() == this.getCPULoad15()
                && ss.getCPULoad5() == this.getCPULoad5();
        boolean others_equals = ss.getClients() == this.getClients()
                && ss.getUptime() == this.getUptime()
                && ss.getDomains() == this.getDomains();
        // The device counts must match first. Then each device in this list needs an equal device
        // somewhere in the other list, so order does not matter.
        boolean device_equals = ss.getDevices().size() == this.getDevices().size();

        if (device_equals) {
            nextDevice:
            for (int i = 0; i < devices.size(); i++) {
                for (int j = 0; j < devices.size(); j++) {
                    // Both lists have the same size here, so devices.size() also bounds the other
                    // list. Devices match by name and sizes.
                    if (devices.get(i).equals(ss.getDevices().get(j))) continue nextDevice;
                }
                device_equals = false;
                break;
            }
        }

        // True only when all five groups match.
        return !(!mem_equals || !swap_equals || !cpu_equals || !others_equals || !device_equals);
    }

    public static class Device {
        private String name = "";
        private long total = 0, used = 0, free = 0;

        public Device(String name, long total, long used, long free) {
            // The values are kept only when the name is non-null and every size is non-negative.
            // Otherwise the device keeps an empty name and zero sizes; for example, a total of -1
            // discards all four arguments.
            if (name != null && total >= 0 && used >= 0 && free >= 0) {
                this.name = name;
                this.total = total;
                this.used = used;
                this.free = free;
            }
        }

        public String getName() {
            return name;
        }

        public long getTotal() {
            return total;
        }

        public long getUsed() {
            return used;
        }

        public long getFree() {
            return free;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Device)) {
                return false;
            }
            Device d = (Device) o;
            return name.equals(d.name) && total == d.total && used == d.used && free == d.free;
        }

        @Override
        public int hashCode() {
            // Uses only the name, which stays consistent with equals because equal devices share a
            // name.
            return name.hashCode();
        }
    }
}
