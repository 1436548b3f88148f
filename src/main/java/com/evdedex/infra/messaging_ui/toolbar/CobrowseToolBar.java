/*
 * Toolbar variant that shows only the agent name; refreshing and resetting are handed to
 * updateToolbar and resetToolbar from BaseToolBar.
 */
package com.evdedex.infra.messaging_ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.messaging_ui.IdResources;

public final class CobrowseToolBar extends BaseToolBar {

    private TextView agentNameView;

    public CobrowseToolBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void initViews() {
        agentNameView = findViewById(IdResources.agentName);
        resetViews();
    }

    @Override
    public void updateViews() {
        updateToolbar();
    }

    @Override
    public void setAgentName(String agentName) {
        // Looks the view up again instead of relying on initViews, so the name can be set before
        // initViews runs. If the layout has no agent-name view, the call does nothing.
        agentNameView = findViewById(IdResources.agentName);
        if (agentNameView != null) {
            HeapInternal.suppress_android_widget_TextView_setText(agentNameView, agentName);
        }
        if (agentNameView != null) {
            // The focus event makes screen readers announce the new name.
            agentNameView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    @Override
    public void resetViews() {
        resetToolbar();
    }
}
