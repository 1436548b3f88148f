package io.flutter.c.a;

import android.content.Intent;

/**
 * Receives results from a started Android {@link android.app.Activity}.
 */
public interface l {

    /**
     * Callback receiving an activity result.
     *
     * @param requestCode The request code originally supplied to
     * startActivityForResult.
     * @param resultCode The integer result code returned by the child activity.
     * @param data An Intent, which can return result data to the caller.
     * @return {@code true} if the activity result is considered as handled.
     */
    boolean b(int requestCode, int resultCode, Intent data);

}
