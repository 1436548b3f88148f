package com.evdedex.lp_structured_content.view.builder;

import com.evdedex.lp_structured_content.view.ActionCallback;

/**
 * Told of a click on a quick reply.
 */
public interface QuickRepliesListener extends ActionCallback {
}
