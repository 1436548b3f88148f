/*
 * Picker modes; DatePickerConfig parcels these by ordinal, so declaration order matters.
 */
package com.evdedex.lpdatepicker;

public enum DatePickerType {
    RANGE,
    SINGLE
}
