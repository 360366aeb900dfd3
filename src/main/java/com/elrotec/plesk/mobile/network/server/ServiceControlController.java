/*
 * Sends one control operation for one service through the "service" "control" operation and
 * mirrors the outcome on the PleskService object. setArgs supplies the service and the operation.
 * getJsonRequest puts the service into its progress state and sends the service id with the
 * operation's string form. On success, process sets the service's state from the requested
 * operation and stops progress; onError stops progress as well before the base handling runs.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.PleskService;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceControlController extends JsonRequestController<Void> {
	private static final String SUBCONTROLLER = "service";
	private static final String OPERATION = "control";
	private static final String ID = "id";
	private static final String OPERATION_ARG = "operation";

	PleskService service = null;
	PleskService.Operation operation = null;

	public ServiceControlController(ServerCard card) {
		super(card);
	}

	static public JSONObject getJsonRequest_static(String serviceName,
			String act) throws JSONException {
		JSONObject param = new JSONObject();
		param.put(ID, serviceName);
		param.put(OPERATION_ARG, act);
		JSONObject jSet = new JSONObject().put(OPERATION,
				new JSONArray().put(param));
		return new JSONObject().put(SUBCONTROLLER, jSet);
	}

	public void setArgs(PleskService service, PleskService.Operation operation) {
		this.service = service;
		this.operation = operation;
	}

	@Override
	public JSONObject getJsonRequest() throws JSONException,
			IllegalStateException {
		if (service == null || operation == null) {
			throw new IllegalStateException("must call setArgs(...) before");
		} else {
			// Progress begins while the request body is built, so the later onError or process
			// call is what ends it.
			service.startProgress();
			return ServiceControlController.getJsonRequest_static(
					service.getId(), operation.toString());
		}
	}

	@Override
	protected Void parseJson(JSONObject jsonObject) throws JSONException,
			MyError {
		getOperation(jsonObject, SUBCONTROLLER, OPERATION);
		return null;
	}

	@Override
	public void onError(MyError e) {
		service.stopProgress();
		super.onError(e);
	}

	@Override
	protected boolean process(Void data) {
		// The new state comes from the requested operation, not from the reply, which parseJson
		// reads no further than locating the operation.
		service.setState(operation);
		service.stopProgress();
		return super.process(data);
	}
	
	public PleskService getService() {
		return service;
	}
}
