/*
 * Builds the periodic update batch for a server card. It adds info, stats, services, event,
 * traffic and push sub-requests to a dynamic multi-request before the base class merges them.
 * Which event request goes in depends on the card's prefs status. Two observers chain follow-up
 * requests: setting event prefs leads to fetching events, a fetch failing with request error 103
 * leads to setting prefs, and a successful fetch leads to creating a secret key unless the card
 * already authenticates with one. The push request is added only when the card's push setting and
 * its push status disagree.
 */
package com.elrotec.plesk.mobile.network.server;

import android.util.Log;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.NetworkConnection;
import com.elrotec.plesk.mobile.network.RequestController;

import org.json.JSONException;
import org.json.JSONObject;

public class OnUpdateController extends DynamicMultiRequestController
{

    private StatController serverStatCtrl;

    private InfoController serverInfoCtrl;

    private EventListController eventGetCtrl;

    private EventsPrefsController eventSetPrefsCtrl;

    private ServiceListController servisesListCtrl;

    private SecretKeyCreateController secretKeyCreateCtrl;

    private TrafficController trafficCtrl;

    private EventsPushController pushController;

    RequestController.DataObserver eventSetPrefsObserver = new RequestController.DataObserver()
    {

        public boolean onChange(RequestController controller)
        {
            // Once prefs are set, events are fetched at once as a separate request, outside any
            // batch.
            eventGetCtrl.setDataObserver(eventGetObserver);
            eventGetCtrl.request();

            return false;
        }

        public boolean onFail(RequestController controller)
        {
            return false;
        }
    };

    RequestController.DataObserver eventGetObserver = new RequestController.DataObserver()
    {

        public boolean onChange(RequestController controller)
        {
            // A card already using X_SECRET_KEY auth needs no new key; any other auth type creates
            // one after each successful event fetch.
            if(card.getAuthType() != NetworkConnection.AuthType.X_SECRET_KEY)
            {
                secretKeyCreateCtrl.request();
            }
            return false;
        }

        public boolean onFail(RequestController controller)
        {
            MyError error = controller.getError();

            // server status error 103: event preferences are not set yet
            if((error.type == MyError.REQUEST_ERROR) && (error.code == 103))
            {
                eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
                eventSetPrefsCtrl.request();
            }
            return false;
        }
    };

    public OnUpdateController(ServerCard card, InfoController serverInfoCtrl, StatController statCtrl,
            EventListController eventGetCtrl, EventsPrefsController eventSetPrefsCtrl,
            ServiceListController servisesListCtrl, SecretKeyCreateController secretKeyCreateCtrl,
            TrafficController trafficCtrl, EventsPushController pushController)
    {

        super(card, 8);

        this.card = card;

        this.serverStatCtrl = statCtrl;
        this.serverInfoCtrl = serverInfoCtrl;
        this.eventGetCtrl = eventGetCtrl;
        this.eventSetPrefsCtrl = eventSetPrefsCtrl;
        this.servisesListCtrl = servisesListCtrl;
        this.secretKeyCreateCtrl = secretKeyCreateCtrl;
        this.trafficCtrl = trafficCtrl;
        this.pushController = pushController;
    }

    @Override
    public JSONObject getJsonRequest() throws JSONException, IllegalStateException
    {
        // Info, stats and services are added on every update, whatever the prefs state.
        addRequest(serverInfoCtrl);

        addRequest(serverStatCtrl);

        addRequest(servisesListCtrl);

        switch(card.getPrefsStatus())
        {
            // With prefs already set, events are fetched in this batch, and the observer answers a
            // 103 failure by setting prefs.
            case SET:
            {
                eventGetCtrl.setDataObserver(eventGetObserver);
                addRequest(eventGetCtrl);
                break;
            }
            case UNKNOWN:
            {
                // When the status is UNKNOWN and a set-prefs request is already running, only the
                // observer is attached. That request's completion then fetches events, and no
                // duplicate is added.
                if(eventSetPrefsCtrl.isInProgress())
                {
                    eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
                }
                else
                {
                    // With nothing running, prefs are set in this batch as in the default case,
                    // and a warning is logged.
                    Log.w(OnUpdateController.class.getName(), "card.getPrefsStatus() is UNKNOWN, but not "
                            + "eventPrefsController.isInProgress()");
                    eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
                    addRequest(eventSetPrefsCtrl);
                }
                break;
            }
            default:
            {
                // Any other status sets prefs in this batch, and success then fetches events.
                eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
                addRequest(eventSetPrefsCtrl);
                break;
            }
        }

        addRequest(trafficCtrl);

        if(pushController.isSupported())
        {
            // Enabled push with status NOTSET sends the current push token. Without a token, the
            // push request is left out, and since nothing here changes the status, it is tried
            // again on the next update.
            if(card.syncMode.pushEnabled && card.syncMode.pushStatus == ServerCard.PrefsStatus.NOTSET)
            {
                String tkn = App.getInstance().getPushToken();
                if(tkn != null)
                {
                    pushController.setToken(tkn);
                    addRequest(pushController);
                }
            }
            else if(!card.syncMode.pushEnabled && card.syncMode.pushStatus == ServerCard.PrefsStatus.SET)
            {
                // Disabled push whose status is still SET sends the push request with a null
                // token.
                pushController.setToken(null);
                addRequest(pushController);
            }
        }

        return super.getJsonRequest();
    }
}
