/*
 * Fetches events from the server a batch at a time, starting after the last stored event ID, drops
 * those the card's event preferences exclude, and appends the rest to the cached list and the
 * database before trimming the history to the configured size. Two counters run alongside the
 * list: new events (not yet marked old) and unviewed events; counter observers are always given
 * the unviewed count. Loading from the database sets both counters to the number of new events,
 * process raises both for each accepted batch, markViewed lowers the unviewed count, and
 * markViewedInDB marks viewed events old and lowers the new count.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.EventPreference;
import com.elrotec.plesk.mobile.logic.server.PleskEvent;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.UID;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.utils.DLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListController extends JsonRequestController<List<PleskEvent>> {
    private static final String SUBCONTROLLER = "event";
    private static final String OPERATION = "get";
    private static final String OBJ_ID = "obj_id";

    private static final String ID = "id";
    private static final String LAST_ID = "last_id";
    private static final String USER = "user";
    private static final String HOST = "host";
    private static final String TIME = "time";

    private static final String EVENTS = "events";

    private static final String CLASS = "class";
    private static final String TAG_UID = "uid";
    private static final String TYPE = "type";

    /**
     * -1 means not loaded yet; getLastId then reads it from the database once.
     */
    private int last_id = -1;

    private int newEventCount = 0;

    private int unviewedEventCount = 0;

    List<CounterObserver> observers = new LinkedList<>();

    public EventListController(ServerCard card) {
        super(card);
        data = getDataFromDB();
    }

    public int getNewEventCount() {
        return newEventCount;
    }

    @Override
    protected List<PleskEvent> getDataFromDB() {
        List<PleskEvent> events = Database.getInstance().getEvents(card.getID());
        newEventCount = 0;
        for (PleskEvent event : events) {
            if (event.isNew()) {
                newEventCount++;
            }
        }
        unviewedEventCount = newEventCount;
        notifyCounterObservers();
        return events;
    }

    @Override
    protected boolean process(List<PleskEvent> data) {
        filterEvents(data);
        if (!data.isEmpty()) {
            int last = data.get(data.size() - 1).getId();
            this.data.addAll(data);
            last_id = last;
            newEventCount += data.size();
            unviewedEventCount += data.size();
            Database.getInstance().addEventsAndSetLastID(card.getID(), data, true, last);

            // History size is read from the server registered in App under this ID, not from
            // this.card.
            final Server curCard = App.getInstance().getServerById(card.getID());
            _delete(curCard.eventsPrefsController.historySize);

            notifyCounterObservers();
            App.getInstance().getNotificationController().showNotification(card.getID(), data.size());
        }
        return true;
    }

    @Override
    public JSONObject getJsonRequest() throws JSONException, IllegalStateException {
        // Refuses to build a request until the card's prefs status is SET, which
        // EventsPrefsController.parseJson sets on a successful set_prefs reply, and while no
        // device UID is available.
        if (card.getPrefsStatus() != ServerCard.PrefsStatus.SET) {
            throw new IllegalStateException("Event prefs are not set");
        }
        String uid = UID.getUID();
        if (uid == null) {
            throw new IllegalStateException("Device ID is not available");
        }
        return getJsonRequest_static(uid, getLastId());
    }

    /**
     * Builds {"event":{"get":[{"last_id":N,"uid":U}]}}.
     */
    public static JSONObject getJsonRequest_static(String uid, int lastID) throws JSONException {
        JSONObject operation = new JSONObject();
        operation.put(LAST_ID, lastID);
        operation.put(TAG_UID, uid);
        JSONObject subcontroller = new JSONObject().put(OPERATION, new JSONArray().put(operation));
        return new JSONObject().put(SUBCONTROLLER, subcontroller);
    }

    @Override
    protected List<PleskEvent> parseJson(JSONObject jsonResp) throws JSONException, MyError {
        JSONObject eventResponse = getOperation(jsonResp, SUBCONTROLLER, OPERATION);

        JSONArray eventArr = eventResponse.getJSONArray(EVENTS);

        List<PleskEvent> events = new LinkedList<>();

        for (int i = 0; i < eventArr.length(); i++) {
            JSONObject jsonEvent = eventArr.getJSONObject(i);
            int id = jsonEvent.getInt(ID);
            String type = jsonEvent.getString(CLASS);
            String event = jsonEvent.getString(TYPE);
            String obj_id = jsonEvent.getString(OBJ_ID);
            String objVisName = jsonEvent.getString(USER);
            String host = jsonEvent.getString(HOST);
            int timestamp = jsonEvent.getInt(TIME);
            PleskEvent pleskEvent = new PleskEvent(id, type, event, obj_id, objVisName, host, timestamp, true);
            events.add(pleskEvent);
        }

        return events;
    }

    /**
     * Does nothing when the list is already empty or null. Otherwise last_id becomes 0 rather than
     * -1, so the next request asks from 0 without reading the database, which is set to 0 as well.
     */
    public void resetEvents() {
        if (data != null && !data.isEmpty()) {
            data.clear();
            last_id = 0;
            newEventCount = 0;
            unviewedEventCount = 0;
            Database.getInstance().deleteEvents(card.getID());
            Database.getInstance().setEventLastID(card.getID(), 0);
            notifyCounterObservers();
            notifyObserversOnChange();
        }
    }

    public int getLastId() {
        if (last_id == -1) {
            last_id = Database.getInstance().getEventLastID(card.getID());
        }
        return last_id;
    }

    /**
     * historySize is the number of most recent events to keep.
     */
    public void delete(int historySize) {
        // Counter observers are told only when the trim removed unviewed events; list observers
        // are told whenever anything was removed.
        int oldUnviewedCount = unviewedEventCount;
        if (_delete(historySize) > 0) {
            if (unviewedEventCount < oldUnviewedCount) {
                notifyCounterObservers();
            }
            notifyObserversOnChange();
        }
    }

    /**
     * delete old events
     *
     * @param historySize max_history prefs.
     * @return count of deleted events
     * @warning doesn't notify observers; callers do it, for example <code>process(..)</code> method.
     */
    private int _delete(int historySize) {
        // Nothing is removed when historySize <= 0 or the list already fits. Example: 25 events with
        // historySize 20 gives index 5; the 5 oldest entries go, and the event at index 5 is the first
        // kept.
        if (data == null || historySize <= 0 || data.size() <= historySize) {
            return 0;
        }

        int index = data.size() - historySize;

        int event_id = data.get(index).getId();
        Database.getInstance().deleteEventsAfterEnd(card.getID(), event_id);
        int newCount = 0;
        int unviewedCount = 0;
        Iterator<PleskEvent> it = data.iterator();
        // Removes the first index entries of the list, so the front is taken to hold the oldest
        // events; each removed event lowers newEventCount if it was new.
        for (int i = 0; i < index; i++) {
            PleskEvent event = it.next();
            if (event.isNew()) {
                newCount++;
            }
            // unviewedCount counts removed events that are not viewed; it is subtracted from
            // unviewedEventCount.
            if (!event.isViewed()) {
                unviewedCount++;
            }
            it.remove();
        }

        newEventCount -= newCount;
        unviewedEventCount -= unviewedCount;
        return index;
    }

    /**
     * Walks the list backwards and groups contiguous runs of events that are both new and viewed;
     * each event in a run is set old and lowers newEventCount by one. A run closed by an older
     * event is written as the id range from its lowest to its highest index; a run reaching the
     * start of the list is written with only the id of its highest-index event. Example: [A old, B
     * new viewed, C new viewed, D new unviewed] gives one run, C then B, written as ids B to C,
     * and newEventCount drops by 2.
     */
    public void markViewedInDB() {
        if (data == null || data.isEmpty()) {
            return;
        }
        ListIterator<PleskEvent> it = data.listIterator(data.size());
        int firstNotOldEventIndex = -1;

        while (it.hasPrevious()) {
            int index = it.previousIndex();
            PleskEvent event = it.previous();

            // An event that is already old, or new but not yet viewed, ends the current run.
            if (!event.isNew() || !event.isViewed()) {
                if (firstNotOldEventIndex != -1) {
                    int firstID = data.get(index + 1).getId();
                    int lastID = data.get(firstNotOldEventIndex).getId();
                    Database.getInstance().setEventsViewed(card.getID(), firstID, lastID);
                    firstNotOldEventIndex = -1;
                }
                continue;
            }
            if (firstNotOldEventIndex == -1) {
                firstNotOldEventIndex = index;
            }
            event.setOld();
            newEventCount--;
        }
        if (firstNotOldEventIndex != -1) {
            int firstID = data.get(firstNotOldEventIndex).getId();
            Database.getInstance().setEventsViewed(card.getID(), firstID);
        }
        notifyObserversOnChange();
    }

    /**
     * Removes events that don't correspond to the server card event preferences
     *
     * @param list source events list
     */
    private void filterEvents(List<PleskEvent> list) {
        // Removes from the given list in place, using the preferences of the server registered in
        // App under this card's ID.
        List<EventPreference> eventPreferences = App.getInstance().getServerById(card.getID()).getEventsPreference();
        Iterator<PleskEvent> it = list.iterator();
        while (it.hasNext()) {
            PleskEvent event = it.next();
            if (!EventPreference.corresponds(eventPreferences, event)) {
                it.remove();
            }
        }
    }

    public int getUnviewedEventCount() {
        return unviewedEventCount;
    }

    /**
     * The unviewed count drops by exactly events.size(), which is right only when none of them had
     * been viewed before; the assertion checks this for each event. The card's notification is
     * cleared as well.
     */
    public void markViewed(List<PleskEvent> events) {
        for (PleskEvent event : events) {
            DLog.assert1(!event.isViewed());
            event.setViewed();
        }
        unviewedEventCount -= events.size();
        notifyCounterObservers();
        App.getInstance().getNotificationController().clearNotification(card.getID());
    }

    public void addCounterObserver(CounterObserver observer) {
        observers.add(observer);
    }

    public void removeCounterObserver(CounterObserver observer) {
        observers.remove(observer);
    }

    /**
     * Observers receive the unviewed count, not the new count.
     */
    private void notifyCounterObservers() {
        for (CounterObserver observer : observers) {
            observer.onCountChanged(unviewedEventCount);
        }
    }

    public interface CounterObserver {
        void onCountChanged(int count);
    }
}
