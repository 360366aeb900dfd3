/*
 * Actions offered for a domain, each tied to a label string resource. provideBtType maps a shown
 * label back to its action by comparing it with the localized string of each constant, returning
 * null when none match.
 */
package com.elrotec.plesk.mobile.gui.domain;

import android.content.Context;

import com.elrotec.plesk.mobile.R;

public enum DomainItemType {
    FILES(R.string.LABEL_FILES),
    RESOURCES_USAGE(R.string.LABEL_RESOURCES_USAGE),
    MANAGE_IN_PLESK(R.string.LABEL_MANAGE_IN_PLESK),
    OPEN_IN_BROWSER(R.string.LABEL_OPEN_IN_BROWSER);
    private final int labelResId;

    DomainItemType(int labelResId) {
        this.labelResId = labelResId;
    }

    public static DomainItemType provideBtType(String name, Context context) {
        for (DomainItemType itemType : DomainItemType.values()) {
            if (name.equals(context.getString(itemType.labelResId))) {
                return itemType;
            }
        }
        return null;
    }
}
