/*
 * Four fixed int constants held as compile-time values so callers refer to them by name.
 */
package com.evdedex.infra.ui;

public final class LayoutRes {
    public static final int layoutFirst = 2131492946;
    public static final int layoutSecond = 2131492948;
    public static final int layoutThird = 2131492949;
    public static final int layoutFourth = 2131492951;
}
