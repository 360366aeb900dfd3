/*
 * Models one server event received as raw class and type strings, parses them into enums with an
 * OTHER fallback, and turns the event into a display message, a traffic-light status and a time
 * string. Each of those three is computed on first request and cached in a field, so later calls
 * return the same value even if inputs such as Resources differ. Health events carry
 * arrow-separated object ids with an optional colon and status word, which drive both the message
 * and the status. Events order by id alone, while equals compares every received field except the
 * new and viewed flags.
 */
package com.elrotec.plesk.mobile.logic.server;

import android.content.res.Resources;

import com.elrotec.plesk.mobile.R;

public class PleskEvent implements Comparable<PleskEvent>{
	
	/**
	 * Each constant keeps the text used in event data. fromString needs an exact, case-sensitive
	 * match and maps anything else, null included, to OTHER.
	 */
	public enum EventType {
		STARTED ("started"),
		STOPPED ("stopped"),
		EXPIRED ("expired"),
		EXCEEDED ("exceeded"),
		CHANGED ("status_changed"),
		OTHER ("OTHER");

		private String str;
		private EventType(String str) {
			this.str = str;
		}
	
		@Override
		public String toString() {
			return str;
		}

		public static EventType fromString(String evnt_tp_str) {
			for (EventType i : EventType.values()) {
				if (i.toString().equals(evnt_tp_str))
					return i;
			}
			return OTHER;
		}
	}
	
	/**
	 * Parsed like EventType, with the same OTHER fallback.
	 */
	public enum EventClass {
		SERVICE ("service"),
		LICENSE ("license"),
		DOMAIN ("domain"),
		HEALTH ("health_parameter"),
		OTHER ("OTHER");
		
		private String str;
		private EventClass(String str) {
			this.str = str;
		}

		@Override
		public String toString() {
			return str;
		}
		
		public static EventClass fromString(String evnt_cls_str) {
			for (EventClass i : EventClass.values()) {
				if (i.toString().equals(evnt_cls_str))
					return i;
			}
			return OTHER;
		}
	}
	
	public static enum Status {
	    GREEN,
	    YELLOW,
	    RED,
	    UNKNOWN,
	}
	
	/**
	 * Prefixes tested against obj_id by buildHMMessage; those ending in -> are followed by a name,
	 * e.g. Services->CpuTime->apache. The status words appear after STATUS_DELIMITER and are read
	 * by computeStatus.
	 */
	private static class HealthEventsObjId {
	    public static final String SERVICE_CPU_TIME = "Services->CpuTime->";
	    public static final String SERVICE_MEMORY_USAGE = "Services->MemoryUsage->";
	    public static final String HDD_TOTAL_USAGE = "Hdd->TotalUsage->";
	    public static final String HDD_BANDWIDTH = "Hdd->Bandwidth->";
	    public static final String RAM_TOTAL_USAGE = "Ram->TotalUsage";
	    public static final String RAM_SWAP_USAGE = "Ram->SwapUsage";
	    public static final String RAM_SWAP_IN_OUT = "Ram->SwapInOut";
	    public static final String CPU_TOTAL_USAGE = "Cpu->TotalUsage";
	    public static final String CPU_LOAD = "Cpu->Load";
	    public static final String CPU_PROCESSES = "Cpu->Processes";
	    public static final String NETWORK_BANDWIDTH = "Network->Bandwidth->";
	    
	    public static final String STATUS_GREEN = "green";
	    public static final String STATUS_YELLOW = "yellow";
	    public static final String STATUS_RED = "red";
	    public static final char STATUS_DELIMITER = ':';
	  }

	// cached values, computed on first use
	private String message = null;
	/**
	 * Caches for getStatus and getTimeString, following the same pattern as message.
	 */
	private Status status = null;
	private String timeString = null;
	
	private int event_id;
	private EventType event_type;
	/**
	 * The raw strings are kept next to the enums so that unknown values still show in messages,
	 * toString and equals.
	 */
	private String event_type_string;
	private EventClass event_class;
	private String event_class_string;
	private String obj_id;
	private String user;
	private String host;
	private int time;
	private boolean new_event;
	private boolean viewed;
	
	/**
	 * A new event starts unviewed and an old one starts viewed; setOld and setViewed later change
	 * the two flags separately.
	 */
	public PleskEvent (int evnt_id, String evnt_cls, String evnt_tp, String evnt_obj_id, String user, String agent_ip, int time, boolean is_new) {
		event_id = evnt_id;
		setEventClass(evnt_cls);
		setEventType(evnt_tp);
		obj_id = evnt_obj_id;
		this.user = user;
		this.host = agent_ip;
		this.time = time;
		new_event = is_new;
		viewed = !is_new;
	}
	
	public int getId() {
		return event_id;
	}
	
	public EventType getEventType() {
		return event_type;
	}
	
	private void setEventType(String event_tp) {
		event_type_string = event_tp;
		event_type = EventType.fromString(event_tp); 
	}
	
	public String getEventTypeString() {
		return event_type_string;
	}
	
	public EventClass getEventClass() {
		return event_class;
	}
	
	private void setEventClass(String event_cls) {
		event_class_string = event_cls;
		event_class = EventClass.fromString(event_cls); 
	}
	
	public String getEventClassString() {
		return event_class_string;
	}
	
	public String getObjId() {
		return obj_id;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getTime() {
		return time;
	}

	public boolean isNew() {
		return new_event;
	}
	
	/**
	 * Clears only new_event; viewed is left as it is.
	 */
	public void setOld() {
		new_event = false;
	}
	
	public boolean isViewed() {
		return viewed;
	}
	
	public void setViewed() {
		viewed = true;
	}
	
	/**
	 * Orders by id alone, so two events with equal ids compare as 0 even when equals reports them
	 * as different.
	 */
	public int compareTo(PleskEvent another) {
		return event_id < another.event_id ? -1 : (event_id == another.event_id ? 0 : 1);
	}
	
	/**
	 * Overloads Object.equals by taking a PleskEvent, and leaves new_event and viewed out of the
	 * comparison.
	 */
	public boolean equals(PleskEvent anotherEvent) {
		return event_id == anotherEvent.event_id &&
			event_class_string.equals(anotherEvent.event_class_string) &&
			event_type_string.equals(anotherEvent.event_type_string) &&
			user.equals(anotherEvent.user) &&
			host.equals(anotherEvent.host) &&
			obj_id.equals(anotherEvent.obj_id) &&
			time == anotherEvent.time;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		return builder.append("id:")
			.append(event_id)
			.append("; type:")
			.append(event_type_string)
			.append("; class:")
			.append(event_class_string)
			.append("; obj_id:")
			.append(obj_id)
			.append("; user:")
			.append(user)
			.append("; host:")
			.append(host)
			.append("; time:")
			.append(time)
			.toString();
	}
	
	/**
	 * Only four class and type pairs get a localized text, and two of them include obj_id. Every
	 * other pair, and every HEALTH event, falls through to the plain builder.
	 */
	private String buildMessage(Resources resource) {
		switch(this.getEventClass()) {
			case SERVICE:{
				switch(this.getEventType()) {
					case STARTED:
						return resource.getString(R.string.EVENT_SERVICE_STARTED, this.getObjId());
					case STOPPED:
						return resource.getString(R.string.EVENT_SERVICE_STOPPED, this.getObjId());
					default:
				}
				break;
			}
			case DOMAIN:{
				switch(this.getEventType()) {
					case EXCEEDED:
						return resource.getString(R.string.EVENT_DOMAIN_EXCEEDED);
					default:
				}
				break;
			}
			case LICENSE:{
				switch(this.getEventType()) {
					case EXPIRED:
						return resource.getString(R.string.EVENT_LICENSE_EXPIRED);
					default:
				}
				break;
			}
			default:{
				break;
			}
		}
		return buildMessage();
	}
	
	/**
	 * Fallback text: SERVICE gives obj_id and type, DOMAIN and LICENSE give class and type, and
	 * HEALTH is delegated. Any other class gives class and type on one line with obj_id on the
	 * next, e.g. backup failed followed by the id.
	 */
	private String buildMessage(){
		String objId = null, eventType = null;
		
		switch(this.getEventClass()) {
			case SERVICE:{
				return this.getObjId() + " " + this.getEventTypeString();
			}
			case DOMAIN:{
				return this.getEventClassString() + " " + this.getEventTypeString();
			}
			case LICENSE:{
				return this.getEventClassString() + " " + this.getEventTypeString();
			}
			case HEALTH:{
				return buildHMMessage();
			}
			default:{
				objId = this.getObjId();
				eventType = this.getEventClassString() + " " + this.getEventTypeString();
				break;
			}
		}	
		return String.format("%s\n%s", eventType, objId);
	}
	
	/**
	 * The Resources argument is used only on the first call; after that the result stays fixed.
	 */
	public String getMessage(Resources resource) {
		if (this.message == null)
			this.message = buildMessage(resource);
		return this.message;
	}
	
	/**
	 * Maps the type to a colour. For CHANGED it takes the text after the first colon of obj_id,
	 * e.g. Cpu->Load:yellow gives YELLOW. With no colon, indexOf returns -1, so the whole obj_id
	 * is compared. A null obj_id or an unknown word gives UNKNOWN.
	 */
	private Status computeStatus() {
        switch(getEventType()) {
            case STARTED:
                return Status.GREEN;
            case STOPPED:
            case EXPIRED:
                return Status.RED;
            case EXCEEDED:
                return Status.YELLOW;
            case CHANGED:
                String objId = getObjId();
                if (objId == null)
                    break;
                String status = objId.substring(objId
                        .indexOf(HealthEventsObjId.STATUS_DELIMITER) + 1);

                if (HealthEventsObjId.STATUS_YELLOW.equals(status))
                    return Status.YELLOW;

                if (HealthEventsObjId.STATUS_GREEN.equals(status))
                    return Status.GREEN;

                if (HealthEventsObjId.STATUS_RED.equals(status))
                    return Status.RED;
                break;
            default:
                break;
        }
        return Status.UNKNOWN;
	}
	
	/**
	 * computeStatus never returns null, so the status is computed only once.
	 */
	public Status getStatus() {
	    if (this.status == null)
	        this.status = computeStatus();
	    return this.status;
	}
	
	private String buildTimeString() {
	    // Time is in seconds; casting to long before multiplying avoids int overflow, since
	    // 1,500,000,000 times 1000 exceeds the int range.
	    return Utils.getTimeString((long)this.time * 1000);
	}

    public String getTimeString() {
        if (this.timeString == null) {
            this.timeString = buildTimeString();
        }
        return this.timeString;
    }

	
	/**
	 * For path prefixes, the name runs from the end of the prefix to the last colon, or to the end
	 * of obj_id when there is no colon: Services->CpuTime->apache:red gives apache. Fixed metrics
	 * such as Ram->TotalUsage take no argument, and unknown ids give class and type. The strings
	 * come from Utils.getRString, not from the Resources passed to getMessage.
	 */
	private String buildHMMessage() {
		String res = null;
		if (this.event_class != EventClass.HEALTH)
			// default two-line message: class and type, then object id
			return this.getEventClassString() + " " + this.getEventTypeString() + "\n" + this.getObjId();
		if (this.obj_id.startsWith(HealthEventsObjId.SERVICE_CPU_TIME)) {
			int i = this.obj_id.lastIndexOf(':');
			if (i == -1)
				i = this.obj_id.length();
			res = Utils.getRString(R.string.EVENT_SERVICES_CPU, this.obj_id.substring(HealthEventsObjId.SERVICE_CPU_TIME.length(), i));
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.SERVICE_MEMORY_USAGE)) {
			int i = this.obj_id.lastIndexOf(':');
			if (i == -1)
				i = this.obj_id.length();
			res = Utils.getRString(R.string.EVENT_SERVICES_MEMORY, this.obj_id.substring(HealthEventsObjId.SERVICE_MEMORY_USAGE.length(), i));
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.HDD_TOTAL_USAGE)) {
			int i = this.obj_id.lastIndexOf(':');
			if (i == -1)
				i = this.obj_id.length();
			res = Utils.getRString(R.string.EVENT_HDD_USAGE, this.obj_id.substring(HealthEventsObjId.HDD_TOTAL_USAGE.length(), i));
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.HDD_BANDWIDTH)) {
			int i = this.obj_id.lastIndexOf(':');
			if (i == -1)
				i = this.obj_id.length();
			res = Utils.getRString(R.string.EVENT_HDD_BANDWIDTH, this.obj_id.substring(HealthEventsObjId.HDD_BANDWIDTH.length(), i));
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.RAM_TOTAL_USAGE)) {
			res = Utils.getRString(R.string.EVENT_RAM_USAGE);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.RAM_SWAP_USAGE)) {
			res = Utils.getRString(R.string.EVENT_SWAP_USAGE);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.RAM_SWAP_IN_OUT)) {
			res = Utils.getRString(R.string.EVENT_SWAP_INOUT);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.CPU_TOTAL_USAGE)) {
			res = Utils.getRString(R.string.EVENT_CPU_USAGE);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.CPU_LOAD)) {
			res = Utils.getRString(R.string.EVENT_CPU_LOAD);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.CPU_PROCESSES)) {
			res = Utils.getRString(R.string.EVENT_CPU_PROCESSES);
		}
		else if (this.obj_id.startsWith(HealthEventsObjId.NETWORK_BANDWIDTH)) {
			int i = this.obj_id.lastIndexOf(':');
			if (i == -1)
				i = this.obj_id.length();
			res = Utils.getRString(R.string.EVENT_NETWORK_BANDWIDTH, this.obj_id.substring(HealthEventsObjId.NETWORK_BANDWIDTH.length(), i));
		}
		else
			res = this.event_class_string + " " + this.event_type_string;
		return res;		
	}
}
