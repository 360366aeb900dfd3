/*
 * Holds the identity of one managed server: panel name, version and build, OS name, version and
 * release, CPU text, a container flag with its id, and a mode string. The version string is kept
 * both as raw text and parsed into a Version. That lets callers compare versions numerically while
 * equals still compares the raw text. getOS derives a coarse OS type from the OS name alone.
 */
package com.elrotec.plesk.mobile.logic.server;

import java.util.Objects;

public class ServerInfo {

	public enum OSType {LINUX, WINDOWS, UNKNOWN};
	
	private String plesk_name = "";
	private String plesk_version_str = "";
	private String plesk_build = "";
	/**
	 * Unlike the other strings this has no empty default, so a ServerInfo built with the
	 * no-argument constructor reports UNKNOWN from getOS until a name is set.
	 */
	private String os_name;
	private String os_version = "";
	private String os_release = "";
	private String cpu = "";
	private boolean in_vz = false;
	private String veid = "";
	private Version pleskVersion;
	private String mode;

	public ServerInfo(String plesk_name, String plesk_version, String plesk_build, String os_name, String os_version, String os_release, String cpu, boolean in_vz, String veid) {
		this.setPleskName(plesk_name);
		this.setPleskVersion(plesk_version);
		this.setPleskBuild(plesk_build);
		this.setOSname(os_name);
		this.setOSversion(os_version);
		this.setOSrelease(os_release);
		this.setCPU(cpu);
		this.setInVZ(in_vz);
		this.setVeID(veid);
	}

	public ServerInfo() {}
	
	/**
	 * A null name gives UNKNOWN, and a name containing "Windows" (case-sensitive) gives WINDOWS.
	 * Any other name, including an empty one, is treated as LINUX.
	 */
	public OSType getOS() {
		if (os_name == null) {
			return OSType.UNKNOWN;
		}
		
		if (os_name.contains("Windows")) {
			return OSType.WINDOWS;
		}
		else {
			return OSType.LINUX;
		}
	}

	public String getPleskName() {
		return plesk_name;
	}

	public void setPleskName(String plesk_name) {
		this.plesk_name = plesk_name;
	}

	public String getPleskVersionString() {
		return plesk_version_str;
	}
	
	public Version getPleskVersion() {
		return pleskVersion;
	}

	/**
	 * Parsing "12.5.30" yields components 12, 5 and 30. A non-numeric part makes Version throw
	 * NumberFormatException after the raw string has already been stored.
	 */
	public void setPleskVersion(String plesk_version) {
		this.plesk_version_str = plesk_version;
		this.pleskVersion = new Version(plesk_version);
	}

	public String getPleskBuild() {
		return plesk_build;
	}

	public void setPleskBuild(String plesk_build) {
		this.plesk_build = plesk_build;
	}

	public String getOSname() {
		return os_name;
	}

	public void setOSname(String os_name) {
		this.os_name = os_name;
	}

	public void setOSversion(String os_version) {
		this.os_version = os_version;
	}
	
	public String getOSVersion() {
		return os_version;
	}

	public void setOSrelease(String os_release) {
		this.os_release = os_release;
	}

	public String getOSRelease() {
		return os_release;
	}

	public String getCPU() {
		return cpu;
	}

	public void setCPU(String cpu) {
		// The converted text is what gets stored, so "Intel(R) Xeon(TM)" becomes "Intel® Xeon™"
		// and equals compares converted values. The argument must not be null, since replace is
		// called on it.
		this.cpu = cpu.replace("(R)", "®").replace("(TM)", "™");
	}

	public boolean getInVZ() {
		return in_vz;
	}

	public void setInVZ(boolean in_vz) {
		this.in_vz = in_vz;
	}

	public String getVeID() {
		return veid;
	}

	public void setVeID(String veid) {
		this.veid = veid;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Compares every field except mode and the parsed version. The OS name goes through
	 * Objects.equals, so two null names match; the other strings use String.equals.
	 */
	public boolean equals(ServerInfo si) {
		return 	getPleskName().equals(si.getPleskName()) &&
				getPleskBuild().equals(si.getPleskBuild()) &&
				getPleskVersionString().equals(si.getPleskVersionString()) &&
				Objects.equals(getOSname(), si.getOSname()) &&
				getOSRelease().equals(si.getOSRelease()) &&
				getOSVersion().equals(si.getOSVersion()) &&
				getCPU().equals(si.getCPU()) &&
				getInVZ() == si.getInVZ() &&
				getVeID().equals(si.getVeID()) ;
	}

}
