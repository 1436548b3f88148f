/*
 * Fixed int constants, grouped so callers refer to them by name.
 */
package com.evdedex.infra.ui;

public final class AttrRes {
    public static final int attrFirst = 2130772002;
    public static final int attrSecond = 2130772003;
}
