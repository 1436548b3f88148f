/*
 * Subclasses supply the views and what they show, while this base only triggers their lookup after
 * inflation and switches its own visibility.
 */
package com.evdedex.infra.messaging_ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A bar that the conversation screen shows while a session with the agent (such as co-browsing)
 * goes on: reset, it is hidden; updated, it shows. Its views are found once it is inflated.
 */
public abstract class BaseToolBar extends LinearLayout {

    public BaseToolBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        // Runs once the children are inflated from XML, so initViews can find them. A bar built in
        // code without inflation never gets initViews called.
        super.onFinishInflate();
        initViews();
    }

    public abstract void initViews();

    public abstract void updateViews();

    public abstract void setAgentName(String agentName);

    public abstract void resetViews();

    protected void updateToolbar() {
        setVisibility(View.VISIBLE);
    }

    protected void resetToolbar() {
        setVisibility(View.GONE);
    }
}
