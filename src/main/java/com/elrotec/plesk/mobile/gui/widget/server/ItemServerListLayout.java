/*
 * LinearLayout holding a list row's status and a flag that marks the row as the add-server button;
 * subclasses read both when they draw.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ItemServerListLayout extends LinearLayout {
    protected State state = State.UNKNOWN;
    protected boolean addServerButton = false;

    public ItemServerListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemServerListLayout(Context context) {
        super(context);
    }

    public void setState(State state) {
        this.state = state;
        invalidate();
        addServerButton = false;
    }

    /**
     * setState clears the flag, so it must run first or the value passed here would be
     * overwritten; since setState can be overridden, a subclass's version runs here as well.
     */
    public void setAddButton(boolean addServerButton) {
        setState(State.NORMAL);
        this.addServerButton = addServerButton;
    }

    public enum State {
        NORMAL,
        WARNING,
        ERROR,
        UNKNOWN;
    }
}
