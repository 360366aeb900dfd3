package com.elrotec.plesk.mobile.gui.widget;

/**
 * One entry of a QuickAction: the title shown and the id reported back when it is tapped.
 */
public class ActionItem {
    private final int actionId;
    private final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
