package com.evdedex.infra.messaging_ui.selection;

import android.app.Activity;

/**
 * Share selection with activity class
 */
public interface ActivityProvider {
    /**
     * This can return null when no activity is attached, and callers dereference the result.
     */
    Activity getActivity();
}
