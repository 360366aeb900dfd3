/*
 * Sends several controllers' requests as one combined JSON body and hands the single reply back to
 * each of them. getJsonRequest merges the top-level keys of each idle, supported controller whose
 * request builds without IllegalStateException, then marks that controller in progress and flags
 * it in use. onRecv, onError and cancelRequest then act only on the flagged controllers. The use
 * array is rewritten on every getJsonRequest call, so it describes the latest batch.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiRequestController extends JsonRequestController<Void>
{

    JsonRequestController<?>[] requestControllers;

    /**
     * Parallel to requestControllers: use[i] is true only when controller i joined the current
     * batch.
     */
    boolean[] use;

    public MultiRequestController(ServerCard card, JsonRequestController<?>... requestControllers)
    {
        super(card);
        this.requestControllers = requestControllers;
        this.use = new boolean[requestControllers.length];

    }

    @Override
    public JSONObject getJsonRequest() throws JSONException, IllegalStateException
    {
        JSONObject all = new JSONObject();
        for(int i = 0; i < requestControllers.length; i++)
        {
            JsonRequestController<?> controller = requestControllers[i];
            // A controller already waiting on its own request, or one not supported, is left out.
            // For example, with A idle and B in progress, use becomes [true, false] and only A's
            // keys are sent.
            if(controller.isInProgress() || !controller.isSupported())
            {
                use[i] = false;
                continue;
            }

            JSONObject one;
            try
            {
                one = controller.getJsonRequest();
            }
            catch(IllegalStateException ex)
            {
                // A controller whose request cannot be built yet drops out of this batch without
                // failing the others.
                use[i] = false;
                continue;
            }
            use[i] = true;
            controller.setInProgress(true);

            @SuppressWarnings("unchecked")
            Iterator<String> keys = one.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                // Keys are copied one level deep, so two controllers with the same top-level key
                // would leave only the later one's value.
                all.put(key, one.get(key));
            }
        }

        return all;
    }

    @Override
    protected void sendRequest(final String request)
    {
        for(JsonRequestController<?> controller : requestControllers)
        {
            // The start time is stamped on every controller in the array, not only those in use.
            controller.startTime = System.currentTimeMillis();
        }
        super.sendRequest(request);
    }

    @Override
    public void onRecv(String response)
    {
        for(int i = 0; i < requestControllers.length; i++)
        {
            if(use[i])
            {
                // Each used controller gets the whole combined response and reads its own part
                // from it.
                requestControllers[i].onRecv(response);
            }
        }
        super.onRecv(response);
    }

    @Override
    public void onError(MyError error)
    {
        releaseMergedControllers();
        super.onError(error);
    }

    @Override
    public void cancelRequest()
    {
        // A cancelled batch releases its merged controllers too, so a later batch sends them.
        if(isInProgress())
        {
            releaseMergedControllers();
        }
        super.cancelRequest();
    }

    private void releaseMergedControllers()
    {
        for(int i = 0; i < requestControllers.length; i++)
        {
            if(use[i])
            {
                // On failure or cancel the merged controllers only have their in-progress flag cleared.
                requestControllers[i].setInProgress(false);
            }
        }
    }

    @Override
    protected Void parseJson(JSONObject respObj) throws MyError
    {
        // Nothing is parsed at batch level; results live in the sub-controllers.
        return null;
    }
}
