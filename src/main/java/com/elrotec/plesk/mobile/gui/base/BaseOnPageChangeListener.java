/*
 * Empty ViewPager.OnPageChangeListener, so subclasses override only the callbacks they need; each
 * method here does nothing.
 */
package com.elrotec.plesk.mobile.gui.base;

import androidx.viewpager.widget.ViewPager;

public class BaseOnPageChangeListener implements ViewPager.OnPageChangeListener{
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
