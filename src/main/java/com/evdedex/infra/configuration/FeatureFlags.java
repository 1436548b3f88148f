/*
 * Each getter reads one resource by id through the application context held by SdkComponents, so
 * that context must be set before any call. getResourceNames builds the reverse map, from id to
 * field name, for a holder class such as MessagingBooleans.
 */
package com.evdedex.infra.configuration;

import com.evdedex.infra.SdkComponents;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The SDK's settings, read from the app's resources by id.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean getBoolean(int id) {
        // Resources.getBoolean throws NotFoundException for an id it does not know; no default
        // value is returned, and the same holds for the other getters.
        return SdkComponents.instance.getApplicationContext().getResources().getBoolean(id);
    }

    public static int getInt(int id) {
        return SdkComponents.instance.getApplicationContext().getResources().getInteger(id);
    }

    public static float getDimension(int id) {
        return SdkComponents.instance.getApplicationContext().getResources().getDimension(id);
    }

    public static String getString(int id) {
        return SdkComponents.instance.getApplicationContext().getResources().getString(id);
    }

    /** The resource ids a holder class declares (its static int fields), each with its field's name. */
    public static HashMap<Integer, String> getResourceNames(Class<?> holder) {
        HashMap<Integer, String> names = new HashMap<>();
        for (Field field : holder.getDeclaredFields()) {
            // Only static int fields count, so constructors and fields of any other type are
            // skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    // setAccessible lets private ids be read too, and getInt(null) works because
                    // the field is static.
                    field.setAccessible(true);
                    // The map is keyed by id, so when two fields hold the same id only the name
                    // read last is kept.
                    names.put(field.getInt(null), field.getName());
                } catch (IllegalAccessException e) {
                    // not readable: left out
                }
            }
        }
        return names;
    }
}
