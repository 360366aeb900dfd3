/*
 * Builds a popup menu with two mutually exclusive sort choices, date and name, and reports the
 * user's pick to a listener. The current sort type is held in a static field, so every instance
 * and any caller of getSortType share it; constructing a helper overwrites it with the given type,
 * and the menu's check mark is drawn from it. Choosing an item checks it, stores the new type and
 * notifies the listener. Callers show the menu themselves through getMenu.
 */
package com.elrotec.plesk.mobile.gui.domain;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.elrotec.plesk.mobile.R;

public class DomainSortHelper {
    public enum DomainSortType {
        DATE, NAME
    }

    private static final int SORTING_GROUP_ID = 1;
    private static final int SORT_BY_DATE_ID = 1;
    private static final int SORT_BY_NAME_ID = 2;

    private final PopupMenu menu;
    private final DomainSortListener listener;

    /**
     * Starts as DATE and outlives any single instance.
     */
    private static DomainSortType sortType = DomainSortType.DATE;

    public static DomainSortType getSortType() {
        return sortType;
    }

    public DomainSortHelper(Context context, View anchorView, DomainSortListener listener, DomainSortType sortType) {
        menu = new PopupMenu(context, anchorView);
        this.listener = listener;

        DomainSortHelper.sortType = sortType;
        initializeMenu(context);
    }

    private void initializeMenu(Context context) {
        Menu menu = this.menu.getMenu();

        menu.add(SORTING_GROUP_ID, SORT_BY_DATE_ID, 0, context.getString(R.string.LABEL_FILTER_DOMAINS_DATE));
        menu.add(SORTING_GROUP_ID, SORT_BY_NAME_ID, 0, context.getString(R.string.LABEL_FILTER_DOMAINS_NAME));
        // The group is checkable and exclusive, so checking one item unchecks the other.
        menu.setGroupCheckable(SORTING_GROUP_ID, true, true);

        switch (sortType) {
            case DATE:
                menu.findItem(SORT_BY_DATE_ID).setChecked(true);
                break;
            case NAME:
                menu.findItem(SORT_BY_NAME_ID).setChecked(true);
                break;
        }

        this.menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case SORT_BY_DATE_ID: {
                    handleItemCheck(item, DomainSortType.DATE);
                    return true;
                }
                case SORT_BY_NAME_ID: {
                    handleItemCheck(item, DomainSortType.NAME);
                    return true;
                }
                default: {
                    // Ids other than the two sort items are reported as not handled.
                    return false;
                }
            }
        });
    }

    public PopupMenu getMenu() {
        return menu;
    }

    private void handleItemCheck(MenuItem item, DomainSortType newSortType) {
        item.setChecked(true);
        sortType =  newSortType;
        listener.onSortTypeChanged(newSortType);
    }

    public interface DomainSortListener {
        void onSortTypeChanged( DomainSortType newSortType);
    }
}
