/*
 * Fetches the event list, first setting event preferences on the server when the card's preference
 * status requires it. request chooses by card.getPrefsStatus(): SET goes straight to the list
 * controller, UNKNOWN attaches to a preference request already running or starts one, and any
 * other status starts one. The two observers chain the calls. A successful preference request
 * starts the list request, and a list failure of type REQUEST_ERROR with code 103 starts the
 * preference request again.
 */
package com.elrotec.plesk.mobile.network.server;

import android.util.Log;

import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.RequestController;

public class SmartEventGetController {
	
	/**
	 * A failed preference request does nothing further, so the chain stops there.
	 */
	RequestController.DataObserver eventSetPrefsObserver = new RequestController.DataObserver() {
		@Override
		//when prefsController successfully done
		// start eventController
		public boolean onChange(RequestController controller) {
			eventGetCtrl.setDataObserver(eventGetObserver);
			eventGetCtrl.request();
			return false;
		}
		
		@Override
		public boolean onFail(RequestController controller) {
			return false;
		}
	};
	RequestController.DataObserver eventGetObserver = new RequestController.DataObserver() {
		@Override
		public boolean onFail(RequestController controller) {
			MyError e = controller.getError();
			// server error 103: event preferences are not set yet, set them and retry
			if (e.type == MyError.REQUEST_ERROR && e.code == 103) {
				eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
				eventSetPrefsCtrl.request();
			}
			return false;
		}
		
		@Override
		public boolean onChange(RequestController controller) {
			return false;
		}
	};

	private EventListController eventGetCtrl;
	private EventsPrefsController eventSetPrefsCtrl;
	private ServerCard card;
	
	public SmartEventGetController(ServerCard c, EventListController reqCtrl, EventsPrefsController reqPrefsCtrl) {
		card = c;
		eventGetCtrl = reqCtrl;
		eventSetPrefsCtrl = reqPrefsCtrl;
	}
	
	public boolean request() {
		switch (card.getPrefsStatus()) {
		case UNKNOWN:
			// The running request is not restarted; attaching the observer makes its success start
			// the list request.
			if (eventSetPrefsCtrl.isInProgress()) {
				eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
				return true;
			} else {
				Log.w(SmartEventGetController.class.getName(), "card.getPrefsStatus() is UNKNOWN, but not eventPrefsController.isInProgress()");
				eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
				return eventSetPrefsCtrl.request();
			}
		case SET:
			eventGetCtrl.setDataObserver(eventGetObserver);
			return  eventGetCtrl.request();
		default:
			eventSetPrefsCtrl.setDataObserver(eventSetPrefsObserver);
			return  eventSetPrefsCtrl.request();
		}
	}

	public boolean onChange(RequestController<?> controller) {
		eventGetCtrl.request();
		return false;
	}
	
	public boolean onFail(RequestController<?> controller) {
		return false;
	}

}
