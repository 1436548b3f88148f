/*
 * Three fixed int constants, referenced by field name instead of literal values.
 */
package com.evdedex.infra.ui;

public final class DimenRes {
    public static final int dimenFirst = 2131230924;
    public static final int dimenSecond = 2131230933;
    public static final int dimenThird = 2131230934;
}
