/*
 * Value object for what a panel reports about its API: its version, minimum and maximum protocol
 * versions, a list of extensions and a connection flag. The constructor sets every field through
 * the setters. equals compares two such snapshots, and toString renders one as a single line of
 * text.
 */
package com.elrotec.plesk.mobile.logic.server;

import java.util.List;

/**
 * class for information about Plesk API (version, protocols version, etc.)
 */
public class InfoAPI {
    
    /**
     * Extension name that can be looked for in the extension list.
     */
    public static final String POWERPACK_EXTENSION = "powerpack";
    
    /**
     * Plesk Panel version
     */
    private String version = null;
    /**
     * protocol minimum and maximum versions
     */
    private String protocol_min = null, protocol_max = null;

    /**
     * API extensions (for example: powerpack is available)
     */
    private List<String> protocol_extensions = null;
    
    /**
     * connection state
     */
    private boolean connected = false;
    
    public InfoAPI(String version, String protocol_min, String protocol_max, List<String> protocol_extensions, 
            boolean connected) {
        setVersion(version);
        setProtocolMin(protocol_min);
        setProtocolMax(protocol_max);
        setProtocolExtensions(protocol_extensions);
        setConnected(connected);
    }


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProtocolMin() {
        return protocol_min;
    }

    public void setProtocolMin(String protocol_min) {
        this.protocol_min = protocol_min;
    }

    public String getProtocolMax() {
        return protocol_max;
    }

    public void setProtocolMax(String protocol_max) {
        this.protocol_max = protocol_max;
    }

    public List<String> getProtocolExtensions() {
        return protocol_extensions;
    }

    public void setProtocolExtensions(List<String> protocol_extensions) {
    	this.protocol_extensions = protocol_extensions;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

	
	/**
	 * Overloads rather than overrides Object.equals, so it runs only when the argument's static
	 * type is InfoAPI. The strings and the flag must match exactly. The extension lists must have
	 * equal counts, and each entry of this list must occur in the other, so order is ignored: [a,
	 * b] equals [b, a].
	 */
	public boolean equals(InfoAPI other) {
		boolean result;
		
		result = this.version.equals(other.version) &&
			this.protocol_min.equals(other.protocol_min) &&
			this.protocol_max.equals(other.protocol_max) &&
			this.connected == other.connected &&
			this.protocol_extensions.size() == other.protocol_extensions.size();
		
		if (!result)
			return false;
		
		for (int i = 0; i < this.protocol_extensions.size(); ++i) {
			boolean found = false;
			for (int j = 0; j < other.protocol_extensions.size(); ++j) {
				if (this.protocol_extensions.get(i).equals(other.protocol_extensions.get(j))) {
					found = true;
					break; 
				}
			}
			if (!found)
				return false;
		}
		
		return true;
	}
		
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("version: ");
		builder.append(this.version);
		builder.append("; protocol_min: ");
		builder.append(this.protocol_min);
		builder.append("; protocol_max: ");
		builder.append(this.protocol_max);
		builder.append("; extensions: [");
		// Joins the extensions with commas and no trailing separator, e.g. [a, b]; an empty list
		// prints [].
		if (this.protocol_extensions.size() > 0) {
			builder.append(this.protocol_extensions.get(0));
			for (int i = 1; i < this.protocol_extensions.size(); ++i) {
				builder.append(", ");
				builder.append(this.protocol_extensions.get(i));				
			}
		}
		builder.append("]; connected: ");
		builder.append(this.connected);
		return builder.toString();
	}
}
