/*
 * Two fixed int constants, kept together so callers use names, not literals.
 */
package com.evdedex.infra.ui;

public final class IdRes {
    public static final int idFirst = 2131361813;
    public static final int idSecond = 2131361814;
}
