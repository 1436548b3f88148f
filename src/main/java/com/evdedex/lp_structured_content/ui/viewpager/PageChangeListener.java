/*
 * Forwards each ViewPager scroll callback's position, offset and pixel offset to the given
 * ActionListener after the superclass handler has run; with a null listener it does nothing.
 */
package com.evdedex.lp_structured_content.ui.viewpager;

import androidx.viewpager.widget.ViewPager;

import com.evdedex.lp_structured_content.view.builder.ActionListener;

final public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    final private ActionListener listener;

    public PageChangeListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }
}
