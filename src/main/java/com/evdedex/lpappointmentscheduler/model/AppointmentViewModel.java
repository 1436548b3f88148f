/*
 * Turns the shared info into LiveData for the scheduler screen. Building it registers it as the
 * info's selection listener, so every setSelectedItem on the info updates the selected slot and
 * the confirm state; setDateInfo is called after a day is picked and reads that day from the info
 * rather than taking it as an argument.
 */
package com.evdedex.lpappointmentscheduler.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evdedex.lpappointmentscheduler.AppointmentSelectionListener;

import java.util.Collections;
import java.util.List;

/**
 * What the scheduler screen shows: the title, the picked day and its slots, the visible week's
 * title, and the picked slot that Confirm hands out.
 */
public final class AppointmentViewModel extends ViewModel implements AppointmentSelectionListener {
    private final AppointmentInfo info;
    private final MutableLiveData<String> headerTitle = new MutableLiveData<>();
    private final MutableLiveData<String> headerDate = new MutableLiveData<>();
    private final MutableLiveData<String> weekDate = new MutableLiveData<>();
    private final MutableLiveData<Boolean> confirmButtonEnabled = new MutableLiveData<>();
    private final MutableLiveData<List<AppointmentItem>> appointmentSlots = new MutableLiveData<>();
    private final MutableLiveData<AppointmentItem> selectedAppointment = new MutableLiveData<>();

    public AppointmentViewModel(AppointmentInfo info) {
        this.info = info;
        // The info holds a single listener, so this replaces any earlier one.
        info.setSelectionListener(this);
        headerTitle.setValue(info.getTitle());
        // Seeds the slot and confirm state from the info; with nothing picked yet Confirm starts
        // disabled. LiveData.setValue must run on the main thread, so this constructor must too.
        onSlotSelected(info.getSelectedItem());
    }

    public LiveData<String> getHeaderTitle() {
        return headerTitle;
    }

    public LiveData<String> getHeaderDate() {
        return headerDate;
    }

    public LiveData<String> getWeekDate() {
        return weekDate;
    }

    public LiveData<Boolean> getConfirmButtonEnabled() {
        return confirmButtonEnabled;
    }

    public LiveData<List<AppointmentItem>> getAppointmentSlots() {
        return appointmentSlots;
    }

    public LiveData<AppointmentItem> getSelectedAppointment() {
        return selectedAppointment;
    }

    public void setWeekTitle(String title) {
        weekDate.setValue(title);
    }

    /**
     * A day was picked (it is the info's selected day): its date texts and its slots are shown.
     */
    public void setDateInfo(String date, String weekTitle, String contentDescription) {
        headerDate.setValue(date);
        weekDate.setValue(weekTitle);
        AppointmentDay day = info.getSelectedDay();
        // An empty list rather than null when no day is selected, which happens when the info has
        // no slots.
        appointmentSlots.setValue(day != null ? day.getSlots() : Collections.<AppointmentItem>emptyList());
    }

    @Override
    public void onSlotSelected(AppointmentItem item) {
        selectedAppointment.setValue(item);
        // Confirm is enabled exactly when a slot is picked.
        confirmButtonEnabled.setValue(item != null);
    }
}
