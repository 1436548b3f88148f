/*
 * A callback through which other code enables or disables a screen's submit control.
 */
package com.evdedex.infra.ui.view.listener;

/**
 * A screen whose submit control can be turned on or off from outside.
 */
public interface SubmitStateListener {
    void setSubmitEnabled(boolean enabled);
}
