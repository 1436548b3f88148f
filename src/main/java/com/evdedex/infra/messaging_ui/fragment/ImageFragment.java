/*
 * Shows the image file whose path is passed in the arguments, keeping a progress bar up until
 * loading succeeds and offering share and open on long press. The path is read in onCreateView and
 * used in onViewCreated both to load the file and to build the context menu, whose choices go to
 * the parent fragment as a FileActionListener. While resumed, it turns chat off through the
 * parent's FeedbackCallbacks and turns it back on when the view is destroyed; onCreate sets
 * callbacks before either call.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.LayoutResources;
import com.evdedex.infra.messaging_ui.MenuResources;
import com.evdedex.infra.messaging_ui.selection.FileActionListener;
import com.evdedex.infra.utils.ImageLoader;
import com.squareup.picasso.Callback;

import java.io.File;

/**
 * This fragment shows the image stored at the given file path.
 */
public class ImageFragment extends Fragment implements MenuItem.OnMenuItemClickListener {

    public static final String TAG = ImageFragment.class.getSimpleName();
    /**
     * The argument key that newInstance writes and onCreateView reads; both must see the same
     * value for the path to arrive.
     */
    public static String imageUriKey = "imageUri";
    private String imageUri;
    private FileActionListener imageListener;
    /**
     * The parent as FeedbackCallbacks, or a no-op, so onResume and onDestroyView call it without
     * checks.
     */
    private FeedbackCallbacks callbacks;

    private void populateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is inflated again on each long press from the activity's inflater.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(MenuResources.IMAGE_MENU, contextMenu);
        // With a null or empty path, the menu keeps the visibility it was inflated with. Otherwise
        // share and open are shown and routed to onMenuItemClick, and the hidden item is hidden.
        if (!TextUtils.isEmpty(imageUri)) {
            contextMenu.findItem(IdResources.MENU_SHARE).setVisible(true);
            contextMenu.findItem(IdResources.MENU_SHARE).setOnMenuItemClickListener(this);

            contextMenu.findItem(IdResources.MENU_OPEN).setVisible(true);
            contextMenu.findItem(IdResources.MENU_OPEN).setOnMenuItemClickListener(this);

            contextMenu.findItem(IdResources.MENU_HIDDEN).setVisible(false);
        }
    }

    public static ImageFragment newInstance(String imageUri) {
        Bundle bundle = new Bundle();
        bundle.putString(imageUriKey, imageUri);

        ImageFragment imageFragment = new ImageFragment();
        imageFragment.setArguments(bundle);

        return imageFragment;
    }

    private void initCallbacks() {
        // imageListener is set only when the parent implements FileActionListener; otherwise it stays
        // null.
        if (getParentFragment() instanceof FileActionListener) {
            imageListener = (FileActionListener) getParentFragment();
        }

        callbacks = (getParentFragment() instanceof FeedbackCallbacks) ? (FeedbackCallbacks) getParentFragment() : new FeedbackCallbacks.NoOpFeedbackCallbacks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            imageUri = getArguments().getString(imageUriKey);
        }

        return inflater.inflate(LayoutResources.IMAGE_LAYOUT, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Chat is turned back on here and turned off in every onResume, while the image covers it.
        callbacks.setChatEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        callbacks.setChatEnabled(false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Share and open pass the stored path to the parent listener and return true as handled.
        // Any other item returns false so that other handlers can process it.
        if (item.getItemId() == IdResources.MENU_SHARE) {
            imageListener.handleFileAction(imageUri, FileActionListener.FileAction.SHARE);
            return true;
        } else if (item.getItemId() == IdResources.MENU_OPEN) {
            imageListener.openFile(imageUri);
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();

        // Without an activity there is no system service to query, so none of the setup below
        // runs.
        if (activity == null) {
            return;
        }

        Logger.INSTANCE.debug(TAG, "onViewCreated: ImageUriString: " + imageUri);

        final InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Closes any soft keyboard open on this view's window.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        ImageView imageView = view.findViewById(IdResources.IMAGE_VIEW);
        // A long press on the image builds the menu through populateContextMenu.
        imageView.setOnCreateContextMenuListener((contextMenu, v, menuInfo) -> populateContextMenu(contextMenu, v, menuInfo));

        ViewCompat.setAccessibilityDelegate(imageView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Each time it runs, the host is reset to long-clickable and not clickable, leaving
                // the context menu as its action.
                super.onInitializeAccessibilityEvent(host, event);
                host.setClickable(false);
                host.setLongClickable(true);
            }
        });

        // imageUri is opened as a local File path.
        ImageLoader.with(requireContext())
                .load(new File(imageUri))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // On success the progress bar is hidden and the image view is made
                        // visible; both are looked up from the root view passed to onViewCreated.
                        View progressBar = view.findViewById(IdResources.PROGRESS_BAR);
                        progressBar.setVisibility(View.GONE);
                        view.findViewById(IdResources.IMAGE_VIEW).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Do nothing
                    }
                });
    }
}
