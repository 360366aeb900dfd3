/*
 * Switches a server's control-panel access restriction between whitelist and blacklist mode.
 * setArgs must supply the mode first, and getJsonRequest then sends
 * {"cp_access":{"set_mode":[{"mode":...}]}}. The reply yields no data, while an operation error
 * stores the reported IP address for callers to read through getRemoteAddress.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionChangeModeController extends JsonRequestController<Void>
{

    private static final String SUBCONTROLLER = "cp_access";

    private static final String OPERATION = "set_mode";

    private static final String MODE = "mode";

    private static final String IP = "ip";

    private static final String WHITE_LIST = "whitelist";

    private static final String BLACK_LIST = "blacklist";

    /**
     * UnknownMode marks that setArgs has not run yet, and getJsonRequest refuses to build a
     * request while it holds.
     */
    private AccessRule.AccessMode accessMode = AccessRule.AccessMode.UnknownMode;

    private String remoteAddress = null;

    public RestrictionChangeModeController(ServerCard card)
    {
        super(card);
    }

    public void setArgs(AccessRule.AccessMode mode)
    {
        this.accessMode = mode;
    }

    public AccessRule.AccessMode getAccessMode()
    {
        return accessMode;
    }

    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    @Override
    protected JSONObject getJsonRequest() throws JSONException, IllegalStateException
    {
        if(accessMode == AccessRule.AccessMode.UnknownMode)
        {
            throw new IllegalArgumentException("setArgs() method must be called before");
        }

        JSONObject dataObj = new JSONObject();

        // DenyMode maps to blacklist; every other mode that passes the check above maps to
        // whitelist.
        dataObj.put(MODE,
                ((accessMode == AccessRule.AccessMode.DenyMode) ? BLACK_LIST : WHITE_LIST));

        JSONObject operationObj = new JSONObject().put(OPERATION, new JSONArray().put(dataObj));

        return new JSONObject().put(SUBCONTROLLER, operationObj);
    }

    @Override
    protected Void parseJson(JSONObject respObj) throws JSONException, MyError
    {
        // Called for its handling of the reply; the returned operation object itself is not used.
        getOperation(respObj, SUBCONTROLLER, OPERATION);
        return null;

    }

    @Override
    protected void onOperationError(JSONObject opRespObj) throws JSONException, MyError
    {
        // optString yields an empty string when the reply has no ip field, so remoteAddress is
        // non-null after any operation error.
        remoteAddress = opRespObj.optString(IP);
    }

}
