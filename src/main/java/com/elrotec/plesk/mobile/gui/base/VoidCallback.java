/*
 * Callback with no arguments and no result, run through action().
 */
package com.elrotec.plesk.mobile.gui.base;

public interface VoidCallback {
    void action();
}
