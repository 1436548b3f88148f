/*
 * Plain constants with no fields; their ordinal order follows the declaration, with ACTIVE first
 * and PAUSE last.
 */
package com.evdedex.infra.message;

/**
 * A participant's chat state: typing (COMPOSING), stopped typing (PAUSE), present (ACTIVE),
 * away (INACTIVE) or gone (GONE).
 */
public enum ChatState {
    ACTIVE,
    INACTIVE,
    GONE,
    COMPOSING,
    PAUSE
}
