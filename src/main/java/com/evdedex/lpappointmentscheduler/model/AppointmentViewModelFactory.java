/*
 * Builds the scheduler view model over the info it was given whenever the view model provider
 * asks.
 */
package com.evdedex.lpappointmentscheduler.model;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the scheduler's view model over its info.
 */
public final class AppointmentViewModelFactory implements ViewModelProvider.Factory {
    private final AppointmentInfo info;

    public AppointmentViewModelFactory(AppointmentInfo info) {
        this.info = info;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The cast throws ClassCastException unless the requested class is AppointmentViewModel or
        // a supertype of it.
        return modelClass.cast(new AppointmentViewModel(info));
    }
}
