/*
 * Pairs an event class with an event type and an on/off flag, and tests whether a PleskEvent
 * matches a stored preference. Equality and hashing use only the class and type, so a set of
 * preferences holds one entry per pair whatever its flag.
 */
package com.elrotec.plesk.mobile.logic.server;

import com.elrotec.plesk.mobile.logic.server.PleskEvent.EventClass;
import com.elrotec.plesk.mobile.logic.server.PleskEvent.EventType;

import java.util.List;
import java.util.Set;

/*
 * Notification preference for an event class and type pair.
 */
public class EventPreference {
    /**
     * Defaults to enabled; the list form of corresponds reads it, but the set form and equals
     * ignore it.
     */
    public boolean eventState = true;
    private EventClass clss;
    private EventType type;

    public EventPreference(EventClass evnt_cls, EventType evnt_tp) {
        clss = evnt_cls;
        type = evnt_tp;
    }

    public EventPreference(String evnt_cls, String evnt_tp) {
        clss = EventClass.fromString(evnt_cls);
        type = EventType.fromString(evnt_tp);
    }
    
    /**
     * Returns the flag of the first preference whose class and type equal the event's, or false
     * when none matches.
     */
    public static boolean corresponds(List<EventPreference> eventsPreferences, PleskEvent event) {
    	EventClass clss = event.getEventClass();
    	EventType type = event.getEventType(); 
    	
    	for (EventPreference p : eventsPreferences) {
    		if (p.clss == clss && p.type == type)
    			return p.eventState;
    	}
    	return false;
    }
    
    /**
     * Membership only: true when the set holds a preference for the event's pair, even one whose
     * eventState is false.
     */
    public static boolean corresponds(Set<EventPreference> eventsPreferences, PleskEvent event) {
    	EventClass clss = event.getEventClass();
    	EventType type = event.getEventType(); 
    	
    	return eventsPreferences.contains(new EventPreference(clss, type));
    }

    public String getClassString() {
        return clss.toString();
    }

    public String getTypeString() {
        return type.toString();
    }

    public void setFromEvent(PleskEvent event) {
        clss = event.getEventClass();
        type = event.getEventType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventPreference)) return false;

        EventPreference oEventPreference = (EventPreference) o;

        return (clss == oEventPreference.clss) && (type == oEventPreference.type);
    }

    @Override
    public int hashCode() {
        int result;
        result = clss.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return clss + " " + type;
    }
}
