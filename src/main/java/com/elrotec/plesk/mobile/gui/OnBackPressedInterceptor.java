package com.elrotec.plesk.mobile.gui;

/**
 * Implemented by screens that may consume a back press themselves instead of leaving it to the
 * default handling.
 */
public interface OnBackPressedInterceptor {

	/** Returns true if back press event was processed in this handler */
	boolean onBackPressed();
}
