/*
 * Base for holders that keep a row's root view and fill it from one model item.
 */
package com.elrotec.plesk.mobile.gui.adapter;

import android.view.View;

public abstract class SimpleViewHolder<ModelType> {
    public View rootView;

    protected SimpleViewHolder(View rootView) {
        this.rootView = rootView;
    }

    public abstract void bind(ModelType item);
}
