/*
 * Shows a five-star rating screen with optional yes/no and agent sections, then either a timed
 * thank-you panel or an immediate close. Star, yes/no and submit clicks update the views, and
 * submit or skip reports the result through the parent's FeedbackCallbacks. Closing is requested
 * by queuing message 3 on a FeedbackHandler, whose handling calls slideOutFeedback on the parent.
 * screenState ties this to the lifecycle: CSAT keeps the screen open, THANK_YOU reopens the
 * thank-you panel after recreation, and null makes onResume close the screen. Selections and
 * screen state are saved in onSaveInstanceState, read back in onCreate and applied to the views in
 * onCreateView.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.Connectivity;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.ArrayResources;
import com.evdedex.infra.messaging_ui.BooleanResources;
import com.evdedex.infra.messaging_ui.ColorResources;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.LayoutResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.ui.util.CircleTransform;
import com.evdedex.infra.ui.view.listener.SubmitStateListener;
import com.evdedex.infra.ui.util.style.ViewStyler;
import com.evdedex.infra.utils.DisplayUtils;
import com.evdedex.infra.utils.ImageLoader;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;

import app.messaging.MessagingManager;

/**
 * This class represents the Feedback (CSAT) screen.
 */
public class FeedbackFragment extends Fragment implements FeedbackScreenListener, SubmitStateListener {
    /**
     * Which panel is showing. onSaveInstanceState stores its ordinal and onCreate indexes values()
     * with it, so reordering the constants changes how saved states are read back.
     */
    private enum ScreenState {
        CSAT, THANK_YOU
    }

    private Button yesButton;
    private Button noButton;
    private Button submitButton;
    private LinearLayout feedbackLayout;
    private LinearLayout thankYouLayout;
    /**
     * Filled with five views in onCreateView; index i holds the star for rating i + 1.
     */
    private ImageView[] starViews;
    private TextView questionText;
    private TextView titleText;
    /**
     * The parent fragment when it implements FeedbackCallbacks, otherwise a no-op instance;
     * initCallbacks sets it in onCreate.
     */
    private FeedbackCallbacks callbacks;
    private Handler handler;
    /**
     * Loaded from resources in onCreateView. updateStars reads indices 0 through 4, so the array
     * needs at least five entries.
     */
    private String[] starDescriptions;

    private String conversationId;
    private String agentName;
    private String agentAvatarUrl;
    /**
     * Current rating from 0 to 5, where 0 means no star is chosen; it is passed unchanged to
     * submitFeedback and saveRating.
     */
    private int selectedStars;
    /**
     * yesSelected, noSelected and submitEnabled carry values restored in onCreate to
     * restoreUiState; while the view exists, the buttons themselves hold this state.
     */
    private boolean yesSelected = false;
    private boolean noSelected = false;
    private boolean submitEnabled = false;
    /**
     * Null means the screen is closing or closed, which makes onResume close it; newInstance sets
     * CSAT so that a fresh fragment stays open.
     */
    private ScreenState screenState = null;

    /**
     * Only turns the button on, and only while connected. A disabled button stays disabled
     * offline, and an enabled one is never turned off here.
     */
    private void updateSubmitState() {
        if (!submitButton.isEnabled()) {
            submitButton.setEnabled(Connectivity.isConnected());
        }
    }

    /**
     * creates a new instance of the fragment
     */
    public static FeedbackFragment newInstance(String agentName, String agentAvatarUrl, String conversationId) {
        Bundle bundle = new Bundle();
        // These keys are read back in onCreateView, with "" as the default for each.
        bundle.putString("AGENT_NAME_KEY", agentName);
        bundle.putString("AGENT_AVATAR_KEY", agentAvatarUrl);
        bundle.putString("AGENT_CONVERSATION_ID_KEY", conversationId);

        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(bundle);
        //assume we will show the initial CSAT screen, it will be updated on {@link FeedbackFragment#onCreate(Bundle)}
        fragment.screenState = ScreenState.CSAT;
        return fragment;
    }

    private void onNoClicked(View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        // Clearing the other button first keeps yes and no exclusive after any click, so
        // getYesNoAnswer sees at most one of them selected.
        yesButton.setSelected(false);
        noButton.setSelected(true);
        updateSubmitState();
    }

    private void onYesClicked(View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        noButton.setSelected(false);
        yesButton.setSelected(true);
        updateSubmitState();

    }

    // called on a star click/touch
    private void onStarClicked(View tappedView, View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        // The tag is the 1-based rating set in setupStarClicks; for example, the third star yields
        // 3.
        int newSelection = (int) tappedView.getTag();

        // Tapping the already-selected star does nothing, so a rating cannot be cleared back to 0
        // by tapping.
        if (newSelection != selectedStars) {
            selectedStars = newSelection;
            updateStars();
            updateSubmitState();
        }
    }

    private void onSubmitClicked(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
        int yesNoQuestionValue = getYesNoAnswer();
        Logger.INSTANCE.info("FeedbackFragment", "Submit button presses. rate: " + selectedStars + ", yesNoQuestionValue = " + yesNoQuestionValue);

        // store the selected stars rating
        callbacks.submitFeedback(selectedStars, yesNoQuestionValue);
        // The same star count is stored for conversationId; selectedStars is at least 0 here, so
        // the skip value -1 is never saved this way.
        callbacks.saveRating(conversationId, selectedStars);

        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: setSubmitListener");

        // Runs after both callbacks, so the result is reported before the screen starts to close.
        showThankYouOrClose();
    }

    private void restoreUiState() {
        // Called from onCreateView after the button lookups; all three values default to false
        // when nothing was saved.
        yesButton.setSelected(yesSelected);
        noButton.setSelected(noSelected);
        submitButton.setEnabled(submitEnabled);
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: restoreUIState " + selectedStars);
    }

    private void updateAgentSection(View yesNoSection, View agentSection) {
        // With both flags on, this hides the yes/no section that setupYesNoSection had just made
        // visible, so the agent section takes its place; that relies on this running after
        // setupYesNoSection.
        final boolean agentEnabled = FeatureFlags.getBoolean(BooleanResources.AGENT_SECTION_ENABLED);
        if (agentEnabled) {
            agentSection.setVisibility(View.VISIBLE);
            if (FeatureFlags.getBoolean(BooleanResources.YES_NO_ENABLED)) {
                yesNoSection.setVisibility(View.GONE);
            }
            bindAgentInfo(agentSection);
        } else {
            agentSection.setVisibility(View.GONE);
        }
    }


    private void setupStarClicks() {
        for (int i = 0; i < starViews.length; i++) {
            final ImageView view = starViews[i];
            // Tags run from 1 to 5 and are read back by onStarClicked as the new rating.
            view.setTag(i + 1);
            // The captured star is passed as tappedView and the clicked view goes to analytics;
            // both refer to the same star.
            view.setOnClickListener(view1 -> onStarClicked(view, view1));
        }
    }

    // updates the stars view
    private void updateStars() {
        // update stars/description up to selected number
        for (int i = 0; i < selectedStars; i++) {
            starViews[i].setImageResource(DrawableResources.STAR_SELECTED);
            // Only the highest selected star gets the "selected" prefix and is announced. With 3
            // stars, index 2 reads as the prefix plus starDescriptions[2], while indices 0 and 1
            // keep their plain descriptions.
            if (i == selectedStars - 1) {
                String selectedAccessibilityDescription = SdkComponents.instance.getApplicationContext().getResources().getString(StringResources.ACCESSIBILITY_SELECTED);
                String starText = selectedAccessibilityDescription + " " + starDescriptions[i];
                starViews[i].announceForAccessibility(starText);
                starViews[i].setContentDescription(starText);
            } else {
                starViews[i].setContentDescription(starDescriptions[i]);
            }
        }

        // update description for the rest
        for (int i = selectedStars; i < starViews.length; i++) {
            starViews[i].setImageResource(DrawableResources.STAR_UNSELECTED);
            starViews[i].setContentDescription(starDescriptions[i]);
        }

        // set the description depending on the number of stars the user selected
        int starDescriptionIndex = selectedStars - 1;
        if (starDescriptionIndex >= 0) {
            HeapInternal.suppress_android_widget_TextView_setText(questionText, starDescriptions[starDescriptionIndex]);
        } else {
            HeapInternal.suppress_android_widget_TextView_setText(questionText, "");
        }
    }

    private void setupSubmitListener() {
        // submit button -  store the selection
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void setupYesNoSection(View yesNoSection) {
        final boolean yesNoEnabled = FeatureFlags.getBoolean(BooleanResources.YES_NO_ENABLED);

        if (yesNoEnabled) {
            bindYesNoButtons(yesNoSection);
        } else {
            yesNoSection.setVisibility(View.GONE);
        }
    }

    /**
     * Show the thank you screen and hide the feedback section.
     * In pad, we will show the message a bit longer
     */
    private void showThankYouScreen() {
        screenState = ScreenState.THANK_YOU;

        //hide feedback / show thank you
        feedbackLayout.setVisibility(View.GONE);
        thankYouLayout.setVisibility(View.VISIBLE);
        // Focus moves onto the thank-you panel once the feedback layout is gone.
        thankYouLayout.requestFocus();

        //set timer to close the thank you screen
        int delay = DisplayUtils.isTablet(requireContext()) ? 4500 : 3000;
        // Message 3 is the slide-out request that FeedbackHandler handles. The delay is 4500 ms on
        // tablets and 3000 ms otherwise. onPause removes the message, and onResume then closes at
        // once because screenState is THANK_YOU.
        handler.sendEmptyMessageDelayed(3, delay);
    }

    private void showThankYouOrClose() {
        final boolean thankYouEnabled = FeatureFlags.getBoolean(BooleanResources.THANK_YOU_ENABLED);

        if (thankYouEnabled) {
            showThankYouScreen();
        } else {
            Logger.INSTANCE.debug("FeedbackFragment", "show thank you page configuration is false");
            // Clearing the state before queuing means an onResume that runs before the message
            // also requests a close instead of keeping the screen open.
            screenState = null;
            handler.sendEmptyMessage(3);
        }
    }

    private void bindYesNoButtons(View yesNoSection) {
        yesNoSection.setVisibility(View.VISIBLE);

        // Listeners are attached only when yes/no is enabled; otherwise clicks on these buttons do
        // nothing.
        noButton.setOnClickListener(this::onNoClicked);
        yesButton.setOnClickListener(this::onYesClicked);
    }

    private void bindViews(final View view) {
        // Only sets colours. titleText and questionText must already be looked up, which
        // onCreateView does before calling this.
        final View headerSection = view.findViewById(IdResources.FEEDBACK_HEADER);
        ViewStyler.setBackgroundColor(headerSection, ColorResources.COLOR_HEADER);
        ViewStyler.setTextColor(titleText, ColorResources.COLOR_TITLE);
        ViewStyler.setTextColor(questionText, ColorResources.COLOR_QUESTION);

        final TextView thankYouText = view.findViewById(IdResources.FEEDBACK_FOOTER);
        ViewStyler.setTextColor(thankYouText, ColorResources.COLOR_FOOTER);
    }

    private void bindAgentInfo(View agentSection) {
        TextView agentNameView = agentSection.findViewById(IdResources.AGENT_NAME);
        HeapInternal.suppress_android_widget_TextView_setText(agentNameView, agentName);

        ImageView agentAvatar = agentSection.findViewById(IdResources.AGENT_AVATAR);
        // An empty or null URL gets the placeholder tinted with the agent-name colour.
        if (TextUtils.isEmpty(agentAvatarUrl)) {
            agentAvatar.setImageResource(DrawableResources.avatarPlaceholder);
            agentAvatar.setColorFilter(ContextCompat.getColor(requireContext(), ColorResources.COLOR_AGENT_NAME), PorterDuff.Mode.MULTIPLY);
        } else {
            // Clears any tint so the downloaded photo keeps its own colours. The untinted
            // placeholder stays until loading finishes, because noPlaceholder stops Picasso from
            // replacing it with a placeholder of its own.
            agentAvatar.setColorFilter(null);
            agentAvatar.setImageResource(DrawableResources.avatarPlaceholder);
            RequestCreator requestCreator = ImageLoader.with(requireContext()).load(agentAvatarUrl);
            requestCreator.noPlaceholder();
            requestCreator.transform(new CircleTransform());
            requestCreator.into(agentAvatar);
        }

    }

    /**
     * Run slide out off screen animation on the feedback screen
     */
    @Override
    public void closeFeedback() {
        // Unlike slideOutFragment, this queues a message even when one is pending. Duplicates
        // still collapse, because the handler clears the queue when the first message runs.
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: closeFeedBackScreen, sendEmptyMessage SLIDE_OUT_FRAGMENT");
        // invoke slide out animation on the feedback screen
        handler.sendEmptyMessage(3);
    }

    public void initCallbacks() {
        // Falls back to a no-op, so callbacks is never null after onCreate and the fragment's
        // calls need no null checks.
        callbacks = (getParentFragment() instanceof FeedbackCallbacks) ? (FeedbackCallbacks) getParentFragment() : new FeedbackCallbacks.NoOpFeedbackCallbacks();
    }

    // queues the slide out unless one is already pending; without a handler the parent's back stack is popped
    public boolean slideOutFragment() {
        Logger.INSTANCE.debug("FeedbackFragment", "slideOutFragment");
        if (handler != null) {
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: slideOutFragment, mStarHandler is not null");
            // Skips queuing when a slide-out, such as the delayed thank-you timer, is already
            // waiting, so only one message is queued.
            if (!handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            } else {
                Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: slideOutFragment, there is an identical call in queue on delay");
            }
        } else {
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: slideOutFragment, mStarHandler IS null, popBackStack");
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().popBackStack();
            } else {
                Logger.INSTANCE.error("FeedbackFragment", ErrorCode.ERR_0000014F, "slideOutFragment: Attempt to access null parent fragment");
            }
        }

        // Cleared whichever branch ran, so a later onResume closes the screen again. The method
        // returns true unconditionally.
        this.screenState = null;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything can send a message. The no-argument Handler constructor binds to
        // the Looper of the thread running onCreate.
        handler = new FeedbackHandler(this);
        initCallbacks();
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: onCreate " + this.hashCode());
        // recover the previous screen and ui state
        if (savedInstanceState != null) {
            // When no screen_state was saved, getInt returns 0, which maps to CSAT, the first
            // constant.
            screenState = ScreenState.values()[savedInstanceState.getInt("screen_state")];
            // Missing keys restore defaults: no stars, neither button selected and submit
            // disabled.
            selectedStars = savedInstanceState.getInt("num_stars_selected", 0);
            yesSelected = savedInstanceState.getBoolean("yes_button_selected", false);
            noSelected = savedInstanceState.getBoolean("no_button_selected", false);
            submitEnabled = savedInstanceState.getBoolean("submit_button_selected", false);
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: restoreUIState, mScreenState = " + screenState + " mSelectedStarNumber = " + selectedStars);
        } else {
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: NO DATA to restore, mScreenState = " + screenState);
        }
    }

    /**
     * Static, holding only a weak reference, so delayed messages do not keep the fragment alive.
     * Once the reference is gone, fragmentRef is set to null and every later message is ignored.
     */
    private static class FeedbackHandler extends Handler {
        /**
         * Set to null once the fragment has been collected; every later message then only logs.
         */
        private WeakReference<FeedbackFragment> fragmentRef;

        public FeedbackHandler(FeedbackFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if ((fragmentRef != null) && (fragmentRef.get() != null)) {
                FeedbackFragment feedFragment = fragmentRef.get();

                // message 3 slides the fragment out
                if (msg.what == 3) {
                    Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: handleMessage SLIDE_OUT_FRAGMENT");
                    // Drops every queued message and callback on this handler, including the
                    // delayed thank-you timer, so several close requests produce one slide-out.
                    removeCallbacksAndMessages(null);

                    // A detached fragment skips the parent callback, but screenState is still
                    // cleared below.
                    if ((feedFragment != null) && (!feedFragment.isDetached()) && (feedFragment.callbacks != null)) {
                        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: Handler, running Slide out fragment from conversation fragment");
                        feedFragment.callbacks.slideOutFeedback();
                    } else {
                        if (feedFragment != null) {
                            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: feedFragment.isDetached() = " + feedFragment.isDetached());
                            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW:  feedFragment.mNestedFragmentsContainerCallbacks = " + feedFragment.callbacks);
                        } else {
                            Logger.INSTANCE.error("FeedbackFragment", ErrorCode.ERR_0000014E, "Feed fragment is null while sliding out");
                        }
                    }

                    if (feedFragment != null) {
                        // clear the stored screen state
                        feedFragment.screenState = null;
                    } else {
                        Logger.INSTANCE.error("FeedbackFragment", ErrorCode.ERR_0000014E, "Feed fragment is null while setting screen state");
                    }
                }
            } else {
                Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: handleMessage, reference is not available");
                fragmentRef = null;
            }
        }
    }

    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, final boolean enter, final int id) {
        // An id of 0 means no animation resource was given, so none runs.
        if (id == 0) {
            return null;
        }

        try {
            android.view.animation.Animation anim = android.view.animation.AnimationUtils.loadAnimation(getActivity(), id);
            anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {

                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // After an entering animation, focus goes to feedbackLayout and then to
                    // titleText, so it ends on the title. Exit animations change no focus.
                    if (enter) {
                        if (feedbackLayout != null) {
                            feedbackLayout.requestFocus();
                        }

                        if (titleText != null) {
                            titleText.requestFocus();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {

                }
            });
            return anim;
        } catch (Resources.NotFoundException e) {
            return null;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutResources.FEEDBACK_FRAGMENT, container, false);

        view.setClickable(true); // Consume clicks to prevent under UI item click

        // The arguments come from newInstance; missing keys read as empty strings.
        Bundle bundle = getArguments();

        agentName = bundle.getString("AGENT_NAME_KEY", "");
        conversationId = bundle.getString("AGENT_CONVERSATION_ID_KEY", "");
        agentAvatarUrl = bundle.getString("AGENT_AVATAR_KEY", "");

        feedbackLayout = view.findViewById(IdResources.RATING_SECTION);
        final View yesNoSection = feedbackLayout.findViewById(IdResources.YES_NO_SECTION);

        // stars layout
        final LinearLayout starsLayout = feedbackLayout.findViewById(IdResources.STARS_LAYOUT);
        // stars
        starViews = new ImageView[5];
        starViews[0] = starsLayout.findViewById(IdResources.STAR_1);
        starViews[1] = starsLayout.findViewById(IdResources.STAR_2);
        starViews[2] = starsLayout.findViewById(IdResources.STAR_3);
        starViews[3] = starsLayout.findViewById(IdResources.STAR_4);
        starViews[4] = starsLayout.findViewById(IdResources.STAR_5);
        // descriptions
        starDescriptions = getResources().getStringArray(ArrayResources.STAR_DESCRIPTIONS);
        // question text
        questionText =  feedbackLayout.findViewById(IdResources.QUESTION_TEXT);
        // Title text
        titleText = feedbackLayout.findViewById(IdResources.TITLE_TEXT);
        // submit button
        submitButton = feedbackLayout.findViewById(IdResources.SUBMIT_BUTTON);

        // Thank you layout
        thankYouLayout = view.findViewById(IdResources.THANK_YOU_LAYOUT);

        // Needs titleText and questionText, which are assigned just above.
        bindViews(view);

        // "yes/no" buttons
        yesButton = feedbackLayout.findViewById(IdResources.YES_BUTTON);
        noButton = feedbackLayout.findViewById(IdResources.NO_BUTTON);

        final View agentSection = feedbackLayout.findViewById(IdResources.AGENT_SECTION);

        // Must follow the yes/no and submit lookups because it writes to those buttons. After
        // recreation it re-applies the saved selections before updateStars redraws the stars.
        restoreUiState();

        // update stars and its description
        updateStars();

        // Sets titleText
        HeapInternal.suppress_android_widget_TextView_setText(titleText, getText(StringResources.FEEDBACK_TITLE).toString());

        // bind yes no section
        setupYesNoSection(yesNoSection);

        // bind agent section
        updateAgentSection(yesNoSection, agentSection);

        // setup clicks on the stars
        setupStarClicks();

        // setup clicks on submit button
        setupSubmitListener();

        // A recreated fragment that was showing thanks shows it again and restarts the close timer
        // at its full length, or closes at once if the thank-you flag is now off.
        if (screenState == ScreenState.THANK_YOU) {
            showThankYouOrClose();
        }

        return view;
    }

    /**
     * setSubmitEnabled
     * Sets the CSAT submit button enabled/disabled
     *
     * @param enabled - enabled/disabled
     */
    @Override
    public void setSubmitEnabled(boolean enabled) {
        // Calls made before onCreateView find no button and are ignored.
        if (submitButton == null) {
            return;
        }

        if (enabled) {
            // With enabled true, 0 stars and neither answer chosen, submit stays disabled; any
            // star or answer enables it.
            if (yesButton.isSelected() || noButton.isSelected() || selectedStars > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.INSTANCE.debug("FeedbackFragment", "onPause");
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: onPause, removing message SLIDE_OUT_FRAGMENT");
        // Removes the pending slide-out, including the thank-you timer. onResume issues it again
        // when screenState is THANK_YOU or null.
        handler.removeMessages(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.INSTANCE.debug("FeedbackFragment", "onResume");
        // CSAT stays open, while THANK_YOU or null closes immediately through closeFeedback.
        if (this.screenState == ScreenState.THANK_YOU
                || this.screenState == null) {
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: onResume, calling closeFeedBackScreen, mScreenState = " + this.screenState);
            closeFeedback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: onSaveInstanceState, mSelectedStarNumber = " + selectedStars);
        outState.putInt("num_stars_selected", selectedStars);
        //Save states of the yes no buttons and submit button for restoring on recreation
        outState.putBoolean("yes_button_selected", yesButton != null ? yesButton.isSelected() : yesSelected);
        outState.putBoolean("no_button_selected", noButton != null ? noButton.isSelected() : noSelected);
        outState.putBoolean("submit_button_selected", submitButton != null ? submitButton.isEnabled() : submitEnabled);

        // Only a non-null state is stored; onCreate reads a missing entry as 0.
        if (this.screenState != null) {
            Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: onSaveInstanceState, mScreenState = " + this.screenState);
            outState.putInt("screen_state", this.screenState.ordinal());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * skipFeedback - skip screen without a rating.
     */
    @Override
    public void skipFeedback() {
        Logger.INSTANCE.debug("FeedbackFragment", "CSAT_FLOW: skipFeedBackScreen, sendEmptyMessage SLIDE_OUT_FRAGMENT");
        // Closes without a thank-you panel and reports -1 for both stars and answer; saveRating is
        // not called on this path.
        handler.sendEmptyMessage(3);
        callbacks.submitFeedback(-1, -1);
        MessagingManager.getInstance().getSdk().feedbackManager.onSkipped();
    }

    private int getYesNoAnswer() {
        // No is checked first, so if both buttons were selected the result would be 0.
        if (noButton.isSelected()) {
            return 0;
        }

        if (yesButton.isSelected()) {
            return 1;
        }

        return -1;
    }
}
