package com.evdedex.infra.messaging_ui.uicomponents.inlinenotice;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for inline messages that can be shown and hidden.
 */
public interface InlineNotice {
    void hide();
    /**
     * The intent is the broadcast that triggered the notice, and it carries the notice's data as
     * extras.
     */
    void show(Context context, Intent intent);
}
