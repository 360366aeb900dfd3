/*
 * Holds incoming and outgoing traffic totals for one labelled service, with a ratio comparing the
 * two directions and value-based equality.
 */
package com.elrotec.plesk.mobile.logic.server;

public class TrafficData {

    private String serviceLabel;
    private long in;
    private long out;

    public TrafficData(String serviceLabel, long in, long out) {
        this.serviceLabel = serviceLabel;
        this.in = in;
        this.out = out;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public long getIn() {
        return in;
    }

    public long getOut() {
        return out;
    }

    public float getComparasionValue() {
        // Returns the outgoing share of the total, so in 300 and out 100 gives 0.25. With no
        // traffic at all it returns the midpoint 0.5 instead of dividing by zero.
        if (in + out == 0) {
            return (float) 0.5;
        }
        return (float) out / (in + out);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrafficData)) {
            return false;
        }
        TrafficData info = (TrafficData) o;
        // Since in and out are longs, a difference below 0.0001 means they are exactly equal.
        return this.serviceLabel.equals(info.serviceLabel)
                && Math.abs(this.in - info.in) < 0.0001
                && Math.abs(this.out - info.out) < 0.0001;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + (this.serviceLabel != null ? this.serviceLabel.hashCode() : 0);
        // The long counts are widened to float before their bits are taken, so equal counts always
        // hash alike.
        hash = 79 * hash + Float.floatToIntBits(this.in);
        hash = 79 * hash + Float.floatToIntBits(this.out);
        return hash;
    }

    @Override
    public String toString() {
        return "{" + this.serviceLabel + "; " + this.in + "; " + this.out + "}";
    }
}
