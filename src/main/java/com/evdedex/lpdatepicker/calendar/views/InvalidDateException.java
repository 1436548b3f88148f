/*
 * Unchecked exception that carries only a message, so callers need no throws declaration.
 */
package com.evdedex.lpdatepicker.calendar.views;

import androidx.annotation.NonNull;

public final class InvalidDateException extends IllegalArgumentException {

    public InvalidDateException(@NonNull String message) {
        super(message);
    }

}
