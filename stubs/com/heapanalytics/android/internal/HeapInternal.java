/*
 * setText and addOnPageChangeListener pass straight on; both click hooks have empty bodies.
 */
package com.heapanalytics.android.internal;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for Heap's auto-capture hooks, which its build plugin puts around UI calls: each hook
 * does the call it wraps (the capture itself records nothing here).
 */
public final class HeapInternal {
    private HeapInternal() {
    }

    public static void capture_android_view_View_OnClickListener_onClick(View view) {
    }

    public static void capture_android_content_DialogInterface_OnClickListener_onClick(DialogInterface dialog, int which) {
    }

    public static void suppress_android_widget_TextView_setText(TextView view, CharSequence text) {
        view.setText(text);
    }

    public static void instrument_androidx_viewpager_widget_ViewPager_addOnPageChangeListener(ViewPager pager,
            ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }
}
