/*
 * Measures the carousel's ViewPager to the height of its tallest page when the parent does not fix
 * that height. It measures the pages once, measures each one again with its own width and
 * unlimited height, then measures the pager a second time with the result.
 */
package com.evdedex.lp_structured_content.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The carousel's pager. Unless its height is fixed, it is as tall as its tallest page.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass adds and sizes the pages.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Under an EXACTLY height spec the first measure stands and the pages are not measured
        // again.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View page = getChildAt(i);
                page.measure(MeasureSpec.makeMeasureSpec(page.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, page.getMeasuredHeight());
            }
            // Pages of 120 and 200 px with 8 px padding at top and bottom give an exact height of
            // 200 + 8 + 8 = 216.
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }
}
