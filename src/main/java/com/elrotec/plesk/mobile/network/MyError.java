/*
 * Carries an error kind, an optional numeric code and a text, and turns the kind into localized
 * strings. The type constants 1 to 13 index three parallel arrays whose slot 0 is a placeholder
 * for type 0, the untyped error built from a text alone. getMessage, getTypeString and
 * getDescription look up strings through Utils by that index.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.server.Utils;

public class MyError extends Exception
{
	public static final int UNSUPPORTED_PROTOCOL		= 1;
	public static final int CONNECT_ERROR				= 2;
	public static final int AUTH_ERROR					= 3;
	public static final int INTERNAL_SERVER_ERROR		= 4;
	public static final int NO_MC_ERROR					= 5;
	public static final int LICENSE_EXPIRED_ERROR		= 6;
	public static final int NO_NETWORK					= 7;
	public static final int HTTP_ERROR					= 8;
	public static final int IO_ERROR					= 9;
	public static final int REQUEST_ERROR				= 10;
	public static final int ACCESS_ERROR				= 11;
	public static final int UPDATE_MC   				= 12;
	public static final int PLESK_NOT_CONFIGURED		= 13;
	public int type;
	public int code;
	public String details;
	
	/**
	 * Position i holds the name of the constant whose value is i, so the three arrays must stay in
	 * step with the constants.
	 */
	private static final String[] typeStrings = { "", 
		"UNSUPPORTED_PROTOCOL",
		"CONNECT_ERROR" ,
		"AUTH_ERROR",
		"INTERNAL_SERVER_ERROR",
		"NO_MC_ERROR",
		"LICENSE_EXPIRED_ERROR",
		"NO_NETWORK",
		"HTTP_ERROR",
		"IO_ERROR",
		"REQUEST_ERROR",
		"ACCESS_ERROR",
		"UPDATE_MC",
		"PLESK_NOT_CONFIGURED"};
	
	private static final int[] statuses = { 0, 
		R.string.SERVER_STATUS_VERSION,
		R.string.SERVER_STATUS_UNAVAILABLE,
		R.string.SERVER_STATUS_AUTHORIZATION,
		R.string.SERVER_STATUS_INTERNAL,
		R.string.SERVER_STATUS_CONNECTOR_NOT_INSTALLED,
		R.string.SERVER_STATUS_LICENSE_EXPIRED,
		R.string.SERVER_STATUS_NETWORK_ERROR,
		R.string.SERVER_STATUS_HTTP_ERROR,
		R.string.SERVER_STATUS_IO_ERROR,
		R.string.SERVER_STATUS_REQUEST_ERROR,
		R.string.SERVER_STATUS_RESTRICTED,
		R.string.SERVER_STATUS_UPDATE_MC,
		R.string.SERVER_STATUS_NOT_CONFIGURED};
	
	/**
	 * Several kinds share one text. HTTP_ERROR (8) and IO_ERROR (9) map to the same description as
	 * CONNECT_ERROR (2), and REQUEST_ERROR (10) shares INTERNAL_SERVER_ERROR's.
	 */
	private static final int[] descriptions = { 0, 
		R.string.DESCRIPTION_UNSUPPORTED_PLESK_VERSION,
		R.string.DESCRIPTION_UNAVAILABLE,
		R.string.DESCRIPTION_AUTHORIZATION_ERROR,
		R.string.DESCRIPTION_INTERNAL_ERROR,
		R.string.DESCRIPTION_MODULE_NOT_INSTALLED,
		R.string.DESCRIPTION_LICENSE_EXPIRED,
		R.string.DESCRIPTION_NETWORK_ERROR,
		R.string.DESCRIPTION_UNAVAILABLE,
		R.string.DESCRIPTION_UNAVAILABLE,
		R.string.DESCRIPTION_INTERNAL_ERROR,
		R.string.DESCRIPTION_ACCESS_RESTRICTED,
		R.string.DIALOG_MC_UPDATE,
		R.string.DESCRIPTION_PLESK_NOT_CONFIGURED,
		};
	
	public MyError(int type, int code, String details)
	{
		this.type = type;
		this.code = code;
		this.details = details;
	}
	
	/**
	 * A code of -1 marks that there is no code, which getMessage checks to pick the builder
	 * without one. Null details are replaced with a default text.
	 */
	public MyError(int type, String details)
	{
		this.type = type;
		this.code = -1;
		this.details = details != null ? details : "No details about error";
	}
	
	public MyError(String details){
		this.type = 0;
		this.code = -1;
		this.details = details;
	}
	
	@Override
	public String getMessage(){
		// Type 0 or below has no status string, so the text is returned as is; for example, new
		// MyError("x").getMessage() gives "x".
		if(type <= 0){
			return details;
		}
		if (code == -1) {
			return Utils.buildErrStr(statuses[type], details);
		} else {
			return Utils.buildErrStr(statuses[type], code, details);
		}
	}
	
	public String getTypeString(){
		if(type > 0)
			return Utils.getRString(statuses[type]);
		return "";
	}
	
	public String getDescription(){
		// Types outside 1 to 13 give an empty string.
		if(type > 0 && type < descriptions.length)
			return Utils.getRString(descriptions[type]);
		return "";
	}

	public String getDetails() {
		return details;
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MyError))
			return false;
		MyError other = (MyError)obj;
		return (type == other.type && code == other.code && details.equals(other.details));
	}

	@Override
	public int hashCode() {
		// Combines the same three fields as equals, counting null details as 0.
		int hash = 7;
		hash = 89 * hash + this.type;
		hash = 89 * hash + this.code;
		hash = 89 * hash + (this.details != null ? this.details.hashCode() : 0);
		return hash;
	}	
}
