package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends several sub-requests as one JSON request. Their operations are merged under shared
 * top-level keys, and the single response is handed to every sub-request so each can parse its own
 * part.
 */
public class DynamicMultiRequestController extends JsonRequestController<Void> {
    private List<JsonRequestController<?>> requestControllers;
    private JSONObject res = new JSONObject();

    public DynamicMultiRequestController(ServerCard card, int expectedRequests) {
        super(card);
        requestControllers = new ArrayList<>(expectedRequests);
    }

    public DynamicMultiRequestController(ServerCard card, boolean affectStatus, int expectedRequests) {
        super(card, affectStatus);
        requestControllers = new ArrayList<>(expectedRequests);
    }

    /**
     * clear only requestControllers list and res
     */
    protected void clearRequests() {
        requestControllers.clear();
        res = new JSONObject();
    }

    /**
     * add not in progress sub-request to super-request,
     * change stub's isInProgress value to true,
     * merge its JSON into the combined request
     *
     * @param stub JsonRequestController
     * @return true if successfully added
     * @throws JSONException         if a sub-request can't be built or merged
     * @throws IllegalStateException if the sub-request can't be built
     */
    protected boolean addRequest(JsonRequestController<?> stub) throws JSONException, IllegalStateException {
        // A sub-request already in flight is refused, so one sub-request is never sent twice at
        // the same time.
        if (!stub.isInProgress()) {
            JSONObject newRequestJson = stub.getJsonRequest();
            // The stub is marked in progress only after its JSON was built, so if getJsonRequest
            // throws, the stub stays free for a later batch.
            stub.setInProgress(true);

            for (Iterator<String> it_main = newRequestJson.keys(); it_main.hasNext(); ) {
                String key_main = it_main.next();
                // The merge goes two levels deep. A new top-level key is copied whole. Under an
                // existing key, a new operation name is added and an existing one is combined with
                // accumulate.
                if (res.has(key_main)) {
                    JSONObject newRequestJsonFragment = newRequestJson.getJSONObject(key_main);

                    for (Iterator<String> it_sub = newRequestJsonFragment.keys(); it_sub.hasNext(); ) {
                        String key_sub = it_sub.next();
                        if (!res.getJSONObject(key_main).has(key_sub)) {
                            res.getJSONObject(key_main).put(key_sub, newRequestJsonFragment.get(key_sub));
                        } else {
                            // The value for a repeated operation must be a JSONArray here, or
                            // getJSONArray throws JSONException. Its calls join the existing array
                            // one by one.
                            JSONArray operations = newRequestJsonFragment.getJSONArray(key_sub);
                            for (int i = 0; i < operations.length(); i++) {
                                res.getJSONObject(key_main).accumulate(key_sub, operations.get(i));
                            }
                        }
                    }
                } else {
                    res.put(key_main, newRequestJson.get(key_main));
                }
            }

            requestControllers.add(stub);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void sendRequest(String request) {
        for (RequestController<?> requestController : requestControllers) {
            // Each sub-request gets the same start time as the shared send, so its own timing
            // covers the batched request.
            requestController.startTime = System.currentTimeMillis();
        }
        super.sendRequest(request);
    }

    @Override
    public void cancelRequest() {
        releaseRequests();
        super.cancelRequest();
    }

    @Override
    public void onRecv(String data) {
        for (RequestController<?> requestController : requestControllers) {
            // Every sub-request receives the whole combined response and picks out its own
            // operation.
            requestController.onRecv(data);
        }
        // The batch is emptied before this controller's own observers run.
        clearRequests();
        super.onRecv(data);
    }

    @Override
    public void onError(MyError e) {
        releaseRequests();
        super.onError(e);
    }

    private void releaseRequests() {
        for (RequestController<?> requestController : requestControllers) {
            // Sub-requests are released on error or cancel so they can be added to a later batch.
            requestController.setInProgress(false);
        }
        clearRequests();
    }

    @Override
    public JSONObject getJsonRequest() throws JSONException, IllegalStateException {
        return res;
    }

    @Override
    protected Void parseJson(JSONObject jsonResp) throws MyError {
        return null;
    }
}
