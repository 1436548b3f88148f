/*
 * Hosts the appointment scheduler. onCreateView inflates the binding and reads an AppointmentInfo
 * from the fragment arguments. If the info is present, it builds, in this order, the view model,
 * the slot list adapter, the LiveData observers and the click handlers; without it, the fragment
 * closes at once and returns the layout unfilled. The view model's LiveData drives the header
 * texts, the confirm button state and the slot list, and the submit button reports the selected
 * slot to the info's listener. onResume locks the activity orientation and closeScheduler restores
 * it, while the static accessors let anonymous listeners reach private state and throw if it was
 * never set.
 */
package com.evdedex.lpappointmentscheduler;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.lpappointmentscheduler.adapter.AppointmentListAdapter;
import com.evdedex.lpappointmentscheduler.databinding.AppointmentScheduleBinding;
import com.evdedex.lpappointmentscheduler.logging.AppointmentLogger;
import com.evdedex.lpappointmentscheduler.model.AppointmentInfo;
import com.evdedex.lpappointmentscheduler.model.AppointmentItem;
import com.evdedex.lpappointmentscheduler.model.AppointmentViewModel;
import com.evdedex.lpappointmentscheduler.model.AppointmentViewModelFactory;
import com.evdedex.lpappointmentscheduler.views.CustomTextView;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Shows the appointment scheduler: a week view ({@link LPAppointmentWeekView})
 * and a {@link RecyclerView} with the available appointment slots.
 *
 * @see LPAppointmentWeekView
 */
public final class AppointmentSchedulerFragment extends Fragment {
    /**
     * Integer.MIN_VALUE marks "not yet captured" (-1 is SCREEN_ORIENTATION_UNSPECIFIED, a real
     * orientation). If the scheduler closes before capture, the orientation is left as it is.
     */
    private int oldOrientation = Integer.MIN_VALUE; // this flag is used to save original orientation when fragment is launched
    /**
     * Read from the arguments in onCreateView; its listener decides whether closing calls onClose
     * or removes this fragment.
     */
    private AppointmentInfo appointmentInfo;
    /**
     * Set only when the info is present; the accessors and observer setup throw
     * UninitializedPropertyAccessException while it is null.
     */
    private AppointmentViewModel viewModel;
    private AppointmentViewModelFactory viewModelFactory;
    private AppointmentListAdapter appointmentListAdapter;
    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding throws outside that
     * window.
     */
    private AppointmentScheduleBinding binding;

    /**
     * Exposes the log tag through getTag so anonymous listeners can log with it.
     */
    public static final Companion Companion = new Companion(null);

    private static final String TAG = "AppointmentSchedulerFragment";

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getTag() {
            return TAG;
        }
    }

    /**
     * Saves the original requested orientation of the hosting activity
     * and locks the activity to its current orientation.
     */
    private void holdCurrentOrientation() {
        int config = getResources().getConfiguration().orientation;
        AppointmentLogger.instance.debug(TAG, "holdCurrentOrientation: config = " + (config == Configuration.ORIENTATION_PORTRAIT ? "Configuration.ORIENTATION_PORTRAIT" : "Configuration.ORIENTATION_LANDSCAPE"));
        AppointmentLogger.instance.debug(TAG, "holdCurrentOrientation: old orientation = " + requireActivity().getRequestedOrientation());
        // Only an uncaptured field is overwritten. Once a value is stored, later calls keep it and do
        // not record the orientation this method itself locked.
        if (oldOrientation == Integer.MIN_VALUE) {
            oldOrientation = requireActivity().getRequestedOrientation();
        }
        AppointmentLogger.instance.debug(TAG, "holdCurrentOrientation: Getting old orientation: " + oldOrientation);
        // Pins the activity to the orientation it has now; any other configuration value matches
        // neither case and leaves the request unchanged.
        switch (config) {
            case Configuration.ORIENTATION_PORTRAIT:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Binds views with UI elements into the fragment.
     */
    private void initViews() {
        AppointmentLogger.instance.debug(TAG, "initViews: Initializing views");
        // Relies on onCreateView having set the binding just before calling this method.
        AppointmentScheduleBinding scheduleBinding = requireBinding();
        if (getContext() != null) {
            scheduleBinding.weekView.initialize(requireContext(), viewModel, appointmentInfo);
            // Tapping the avatar closes the scheduler without confirming anything.
            scheduleBinding.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    HeapInternal.capture_android_view_View_OnClickListener_onClick(it);
                    closeScheduler(AppointmentSchedulerFragment.this);
                }
            });
            scheduleBinding.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    HeapInternal.capture_android_view_View_OnClickListener_onClick(it);
                    // The selection is read from the LiveData at click time; with no selection, or
                    // no info or listener, nothing is reported, but the scheduler still closes
                    // below.
                    AppointmentItem appointmentItem = getViewModel(AppointmentSchedulerFragment.this).getSelectedAppointment().getValue();
                    if (appointmentItem != null) {
                        AppointmentLogger.instance.info(AppointmentSchedulerFragment.Companion.getTag(), "Consumer confirmed appointment: " + appointmentItem);
                       AppointmentInfo info = getAppointmentInfo(AppointmentSchedulerFragment.this);
                       if (info != null) {
                           AppointmentSchedulerListener listener = info.getListener();
                           if (listener != null) {
                               listener.onAppointmentConfirmed(appointmentItem);
                           }
                       }
                    }

                    // Closing runs after every submit tap, whether or not a slot was confirmed.
                    closeScheduler(AppointmentSchedulerFragment.this);
                }
            });
        } else {
            AppointmentLogger.instance.warn(TAG, "initViews: context is null. Closing Appointment Scheduler");

            // The view is still returned by onCreateView but has no handlers while the close goes
            // ahead.
            closeScheduler();
        }

    }

    /**
     * <p>Restores the original orientation of the activity that hosted the fragment.
     * Called when the scheduler is closed.</p>
     */
    private void restoreOriginalOrientation() {
        AppointmentLogger.instance.debug(TAG, "restoreOriginalOrientation: oldOrientation = " + oldOrientation);
        // Skipped when onResume never ran, so the orientation request is left untouched.
        if (oldOrientation != Integer.MIN_VALUE) {
            requireActivity().setRequestedOrientation(oldOrientation);
        }
    }

    /**
     * Observes the view model's LiveData and updates the header texts,
     * the confirm button and the list of appointment slots when they change.
     */
    private void addViewModelObservers() {
        AppointmentLogger.instance.debug(TAG, "addViewModelObservers: Setting LiveData observers");
        AppointmentViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            // Each observer is tied to the view lifecycle owner, so updates stop once the view is
            // destroyed and cannot touch a null binding.
            viewModel.getHeaderTitle().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public final void onChanged(String text) {
                    // The header title is written into the headerText view.
                    CustomTextView customTextView = getBinding(AppointmentSchedulerFragment.this).headerText;
                    Intrinsics.checkNotNullExpressionValue(customTextView, "binding.headerTitle");
                    HeapInternal.suppress_android_widget_TextView_setText(customTextView, text);
                }
            });
        } else {
            // This call throws, so the throw null after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        AppointmentViewModel viewModel1 = this.viewModel;
        if(viewModel1 != null) {
            viewModel1.getHeaderDate().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public final void onChanged(String text) {
                    // The header date is written into the footerText view.
                    CustomTextView customTextView = getBinding(AppointmentSchedulerFragment.this).footerText;
                    Intrinsics.checkNotNullExpressionValue(customTextView, "binding.headerDate");
                    HeapInternal.suppress_android_widget_TextView_setText(customTextView, text);
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw  null;
        }
        AppointmentViewModel viewModel2 = this.viewModel;
        if (viewModel2 != null) {
            viewModel2.getConfirmButtonEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public final void onChanged(Boolean it) {
                    // A null value is ignored and the button keeps its current enabled state.
                    if (it != null) {
                        Button button = getBinding(AppointmentSchedulerFragment.this).submitButton;
                        Intrinsics.checkNotNullExpressionValue(button, "binding.buttonConfirm");
                        button.setEnabled(it.booleanValue());
                    }
                }
            });
            viewModel2.getWeekDate().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public final void onChanged(String it) {
                    // The week date is written into the emptyText view.
                    CustomTextView customTextView = getBinding(AppointmentSchedulerFragment.this).emptyText;
                    Intrinsics.checkNotNullExpressionValue(customTextView, "binding.weekDateView");
                    HeapInternal.suppress_android_widget_TextView_setText(customTextView, it);
                }
            });
            viewModel2.getAppointmentSlots().observe(getViewLifecycleOwner(), new Observer<List<AppointmentItem>>() {
                @Override
                public final void onChanged(List<AppointmentItem> appointments) {
                    // A null list is ignored; otherwise the adapter's items are replaced and the
                    // whole list is redrawn.
                    if (appointments != null) {
                        getAppointmentListAdapter(AppointmentSchedulerFragment.this).setItems(appointments);
                        getAppointmentListAdapter(AppointmentSchedulerFragment.this).notifyDataSetChanged();
                        AppointmentLogger.instance.debug(AppointmentSchedulerFragment.Companion.getTag(), "Loaded " + appointments.size() + " appointment slots into the view");
                    }
                }
            });
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        throw null;
    }

    /**
     * Notifies the provided listener that the scheduler is closed, or removes
     * this fragment when there is no listener, then restores the original orientation.
     */
    private void closeScheduler() {
        AppointmentInfo info = appointmentInfo;
        // With no info or no listener, the fragment removes itself through the activity's fragment
        // manager; the commit is scheduled rather than run at once. With a listener, only onClose
        // is called and removal is left to that listener.
        if ((info != null ? info.getListener() : null) == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (transaction != null) {
                        transaction.remove(this);
                        if (transaction != null) {
                            transaction.commit();
                        }
                    }
                }
            }
        } else {
            AppointmentInfo info2 = appointmentInfo;
            if (info2 != null) {
                AppointmentSchedulerListener listener = info2.getListener();
                if (listener != null) {
                    listener.onClose();
                }
            }
        }
        // Runs on both paths, so the orientation is restored however the scheduler closes.
        restoreOriginalOrientation();
    }

    private AppointmentScheduleBinding requireBinding() {
        AppointmentScheduleBinding appointmentScheduleBinding = binding;
        if (appointmentScheduleBinding != null) {
            return appointmentScheduleBinding;
        }
        // throw null raises a NullPointerException, so any use of the binding after onDestroyView
        // fails here.
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Not attached to the container, because the fragment manager attaches the root returned
        // below.
        binding = AppointmentScheduleBinding.inflate(inflater, container, false);
        Bundle bundle = getArguments();
        AppointmentInfo appointmentInfo = null;
        if (bundle != null) {
            // The arguments must carry the info under exactly this key, or the scheduler closes at
            // once.
            appointmentInfo = bundle.getParcelable("LPAppointmentInitInfo");
        }
        this.appointmentInfo = appointmentInfo;
        if (appointmentInfo == null) {
            AppointmentLogger.instance.error(TAG, "LPAppointmentInfo is null. Closing Appointment Scheduler");
            closeScheduler();
        } else {
            AppointmentViewModelFactory appointmentViewModelFactory = new AppointmentViewModelFactory(appointmentInfo);
            this.viewModelFactory = appointmentViewModelFactory;
            // Scoped to this fragment, so a view model that already exists is reused and the
            // factory only builds the first one.
            AppointmentViewModel provided = new ViewModelProvider(this, appointmentViewModelFactory).get(AppointmentViewModel.class);
            Intrinsics.checkNotNullExpressionValue(provided, "ViewModelProvider(\n     \u2026lerViewModel::class.java)");
            this.viewModel = provided;
            AppointmentInfo appointmentInfo2 = this.appointmentInfo;
            this.appointmentListAdapter = new AppointmentListAdapter(appointmentInfo2);
            RecyclerView recyclerView = requireBinding().list;
            Intrinsics.checkNotNullExpressionValue(recyclerView, "binding.appointmentList");
            AppointmentListAdapter appointmentListAdapter = this.appointmentListAdapter;
            recyclerView.setAdapter(appointmentListAdapter);
            RecyclerView recyclerView2 = requireBinding().list;
            recyclerView2.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
            // Observers are added before initViews, which passes the same view model to the week
            // view.
            addViewModelObservers();
            initViews();
        }
        ConstraintLayout root = requireBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the destroyed view hierarchy is not kept; later binding access throws through
        // requireBinding.
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but only the first call stores the original orientation.
        holdCurrentOrientation();
    }

    /**
     * Can return null; callers check before using the listener.
     */
    public static final AppointmentInfo getAppointmentInfo(AppointmentSchedulerFragment fragment) {
        return fragment.appointmentInfo;
    }

    /**
     * Throws when the adapter was never created, which happens only when the info was missing.
     */
    public static final AppointmentListAdapter getAppointmentListAdapter(AppointmentSchedulerFragment fragment) {
        AppointmentListAdapter appointmentListAdapter = fragment.appointmentListAdapter;
        if (appointmentListAdapter != null) {
            return appointmentListAdapter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("appointmentListAdapter");
        throw null;
    }

    public static final AppointmentScheduleBinding getBinding(AppointmentSchedulerFragment fragment) {
        return fragment.requireBinding();
    }

    public static final void closeScheduler(AppointmentSchedulerFragment fragment) {
        fragment.closeScheduler();
    }

    /**
     * Throws when onCreateView found no info and built no view model.
     */
    public static final AppointmentViewModel getViewModel(AppointmentSchedulerFragment fragment) {
        AppointmentViewModel appointmentViewModel = fragment.viewModel;
        if (appointmentViewModel != null) {
            return appointmentViewModel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        throw null;
    }

    public static final String access$getTAG$cp() {
        return TAG;
    }
}
