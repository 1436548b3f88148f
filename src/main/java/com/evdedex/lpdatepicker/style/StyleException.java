/*
 * Unchecked exception for style errors that keeps its own copy of the message and returns it from
 * getMessage().
 */
package com.evdedex.lpdatepicker.style;

import androidx.annotation.NonNull;

public final class StyleException extends IllegalArgumentException {

    private final String message;

    public StyleException(@NonNull String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
