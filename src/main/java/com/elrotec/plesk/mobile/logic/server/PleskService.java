/*
 * Represents a panel service with an id, a title split into main and sub parts, a run state and an
 * in-progress flag. State and Operation map to lower-case words. setState(String) parses state
 * words back, and setState(Operation) sets the state expected after an operation.
 */
package com.elrotec.plesk.mobile.logic.server;

public class PleskService {

    /**
     * These words are the only strings setState(String) recognizes.
     */
    public enum State {
        RUNNING, STOPPED, NONE;

        @Override
        public String toString() {
            switch (this) {
                case RUNNING:
                    return "running";
                case STOPPED:
                    return "stopped";
                case NONE:
                    return "none";
                default:
                    return null;
            }
        }
    }

    public enum Operation {
        STOP, START, RESTART;

        @Override
        public String toString() {
            switch (this) {
                case START:
                    return "start";
                case STOP:
                    return "stop";
                case RESTART:
                    return "restart";
                default:
                    return null;
            }
        }
    }
    
	
    private String service_id;
    private String title;
    private String subTitle = null;
    private State state;
    private String error;
    private boolean inProgress = false;

    public PleskService(String id, String title, String state) {
		this(id, title, state, null);
	}
    
	public PleskService(String id, String title, String state, String err) {
		service_id = id;
		setTitle(title);
		setState(state);
		error = err;
	}

	public String getId() {
		return service_id;
	}
	
	public void setServiceId(String servId) {
		service_id = servId;
	}
	
    public String getTitle() {
        return title;
    }

    /**
     * A null title keeps the old one. Text in parentheses becomes the subtitle: Apache (httpd)
     * splits on both brackets into Apache and httpd, and the title is then trimmed. Without
     * parentheses the subtitle is not touched.
     */
    public final void setTitle(String title) {
        if (title == null)
            return;
        if (title.contains("(")) {
            String[] str = title.split("[()]");
            title = str[0];
            if (str.length > 1)
                this.subTitle = str[1];
        }
        this.title = title.trim();
    }

    public String getSubTitle() {
        return subTitle;
    }

    public State getState() {
        return this.state;
    }

    public void setState(State new_state) {
        this.state = new_state;
    }

    /**
     * START and RESTART both end in RUNNING; RESTART then reaches the default branch, which only
     * breaks.
     */
    public void setState(Operation operation) {
        switch (operation) {
            case START:
                state = State.RUNNING;
                break;
            case STOP:
                state = State.STOPPED;
                break;
            case RESTART:
                state = State.RUNNING;
            default:
                break;
        }
    }

    public String getStateString() {
        return state.toString();
    }

    /**
     * An unknown or null string leaves state unchanged, so a constructor given such a string
     * leaves state null.
     */
    public final void setState(String state) {
        if (State.RUNNING.toString().equals(state))
            this.state = State.RUNNING;
        else if (State.STOPPED.toString().equals(state))
            this.state = State.STOPPED;
        else if (State.NONE.toString().equals(state))
            this.state = State.NONE;
    }

    public String getError() {
        return error;
    }

    /**
     * Only these two methods change inProgress; it is not tied to state.
     */
    public void startProgress() {
        inProgress = true;
    }

    public void stopProgress() {
        inProgress = false;
    }
    
    public boolean isInProgress(){
        return inProgress;
    }
    
}
