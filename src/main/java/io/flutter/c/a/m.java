package io.flutter.c.a;

import android.content.Intent;

/**
 * Receives new intents delivered to the current {@link android.app.Activity}.
 */
public interface m {

  /**
   * Callback receiving a new intent.
   *
   * @param intent The new intent.
   * @return {@code true} if the intent was handled.
   */
  boolean e(Intent intent);
}
