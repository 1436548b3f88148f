/*
 * Three one-element int arrays with matching index constants; each index 0 picks its array's only
 * entry.
 */
package com.evdedex.infra.ui;

public final class StyleableRes {
    public static final int[] attrsFirst = {2130968927};
    public static final int[] attrsSecond = {2130968927};
    public static final int[] attrsThird = {2130968927};

    public static final int indexFirst = 0;

    public static final int indexSecond = 0;

    public static final int indexThird = 0;
}
