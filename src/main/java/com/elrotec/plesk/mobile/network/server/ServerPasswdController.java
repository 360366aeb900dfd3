/*
 * Changes the server password through the password-protected "server" "passwd" operation. setArgs
 * hands the current password to the base class and keeps the new one here. getJsonRequest puts
 * only the new password in the request. parseJson locates the operation in the reply and returns
 * the new password, and clear drops it along with the base state.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPasswdController extends PasswordProtectedJsonRequestController<String> {

	private static final String SUBCONTROLLER = "server";
	private static final String OPERATION = "passwd";
	private String newPassword = null;
	private static final String PASSWORD = "password";

	public ServerPasswdController(ServerCard card) {
		super(card);
	}

	static public JSONObject get_request(String newPassword) throws JSONException {
		JSONObject param = new JSONObject();
		param.put(PASSWORD, newPassword);
		JSONObject jCreate = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jCreate);
	}

	public void setArgs(String password, String newPassword) {
		super.setArgs(password);
		this.newPassword = newPassword;
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException,
			IllegalStateException {
		if (newPassword == null) {
			// Without setArgs, or after clear, newPassword is null and no request body is built.
			throw new IllegalStateException("must call setArgs(...) before");
		} else {
			return ServerPasswdController.get_request(newPassword);
		}
	}

	@Override
	protected String parseJson(JSONObject jsonObject) throws JSONException,
			MyError {
		getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		// The returned value is the new password kept from setArgs, not something read from the
		// reply.
		return newPassword;
	}

	@Override
	public void clear() {
		newPassword = null;
		super.clear();
	}
}
