/*
 * Returns the Resources of the application context held by SdkComponents.instance, for code with
 * no Context at hand.
 */
package com.evdedex.infra.utils;

import android.content.res.Resources;

import com.evdedex.infra.SdkComponents;

/**
 * The SDK's resources, for code that has no context of its own.
 */
public final class ResourcesProvider {
    private ResourcesProvider() {
    }

    public static Resources getResources() {
        return SdkComponents.instance.getApplicationContext().getResources();
    }
}
