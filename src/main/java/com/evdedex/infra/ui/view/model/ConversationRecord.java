/*
 * A minimal view of a conversation that exposes only the id of the target it belongs to.
 */
package com.evdedex.infra.ui.view.model;

/**
 * A conversation as the screen's notices know it: the target (brand) it belongs to.
 */
public interface ConversationRecord {
    String getTargetId();
}
