/*
 * Hosts a web form in a WebView inside a parent fragment, loads the URL from the arguments and
 * receives the page's progress through a JavaScript bridge. The page sends JSON messages whose
 * "state" field drives updates to the stored form for this invitation: viewed, submit (stores the
 * token and resends the form), error or aborted. While the fragment is started, the screen is
 * locked to its current orientation. Finishing the form restores the orientation captured first
 * and tells the host that the feedback was dismissed. Error, aborted and unknown states show an
 * exit dialog whose Exit button finishes the form.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.BooleanResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.LayoutResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.messaging_ui.StyleResources;

import app.conversation.data.types.AcceptStatus;
import app.messaging.MessagingManager;
import app.conversation.InvitationState;

import org.json.JSONException;
import org.json.JSONObject;

public class SecuredFormFragment extends Fragment {

    // Local members
    private WebView webView;
    /**
     * Read from the "url" argument in onCreate, and again in onCreateView, which loads it.
     */
    private String formUrl;
    private String formTitle;
    /**
     * Set in onAttach to either the parent fragment or a no-op implementation, so it is never null
     * once the fragment is attached.
     */
    private FeedbackCallbacks formHost;
    /**
     * Key passed to formStore.findForm for every token and status update; it comes from the
     * "invitation_id" argument.
     */
    private String invitationId;
    /**
     * Last "state" value the page sent. It stays null until the first message arrives, and
     * onDismissClicked uses that to decide whether to mark the invitation viewed.
     */
    private String pciState = null;
    /**
     * Integer.MIN_VALUE means no orientation has been saved yet (-1 is the unspecified orientation).
     */
    private int savedOrientation = Integer.MIN_VALUE;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.INSTANCE.debug("SecuredFormFragment", "onActivityCreated");
        // Relies on formHost having been set in onAttach, which runs earlier in the lifecycle. The
        // title may be null if no arguments were given.
        formHost.showAgentInfo(true, formTitle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the parent is not a FeedbackCallbacks, a no-op host is used, so later calls on formHost
        // need no null check.
        formHost = getParentFragment() instanceof FeedbackCallbacks
                ? (FeedbackCallbacks) getParentFragment()
                : new FeedbackCallbacks.NoOpFeedbackCallbacks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.INSTANCE.debug("SecuredFormFragment", "On Create");
        // Without arguments, the URL, invitation id and title all stay null.
        if (getArguments() != null) {
            formUrl = getArguments().getString("url");
            invitationId = getArguments().getString("invitation_id");
            formTitle = getArguments().getString("form_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.INSTANCE.debug("SecuredFormFragment", "onActivityCreated");

        View rootView = inflater.inflate(LayoutResources.securedFormFragment, container, false);
        webView = rootView.findViewById(IdResources.securedFormWebView);
        formUrl = getArguments().getString("url");
        Logger.INSTANCE.debug("SecuredFormFragment", "Url = " + formUrl);

        // JavaScript is needed both by the form page and by the bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        // setForceDark exists from API 29, hence the check for versions above P. Dark rendering is
        // forced only when both resource flags are true; otherwise it is explicitly turned off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            boolean isDarkMode = getResources().getBoolean(BooleanResources.webViewDarkModeEnabled) && getResources().getBoolean(BooleanResources.darkModeActive);
            if (isDarkMode) {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            } else {
                webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }
        // Exposes WebAppInterface to page scripts as window.android, so the page reports progress
        // by calling android.onPCIMessage with a JSON string.
        webView.addJavascriptInterface(new WebAppInterface(), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.INSTANCE.debug("SecuredFormFragment", "onPageFinished sdk - " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // After each page finishes loading, the document's markup is written to the
                    // debug log; evaluateJavascript is only available from KITKAT.
                    webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                            html -> Logger.INSTANCE.debug("SecuredFormFragment", "HTML=" + html));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.INSTANCE.info("SecuredFormFragment", "PCI receive  error: " + error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Logger.INSTANCE.info("SecuredFormFragment", "PCI receive http error: " + errorResponse);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.INSTANCE.info("SecuredFormFragment", "PCI receive  redirect: " + url);
                // Returning false lets the WebView follow the redirect itself; the URL is only
                // logged.
                return false;
            }
        });
        // Loading happens after the client and the bridge are set, so the first page already has
        // both.
        webView.loadUrl(formUrl);

        // Reports clicks on the root view to HeapInternal's capture hook.
        rootView.setOnClickListener(view -> HeapInternal.capture_android_view_View_OnClickListener_onClick(view));

        return rootView;
    }

    public void finishForm() {
        // The bridge calls this from a WebView background thread, and dialog buttons call it from
        // the UI thread. Posting keeps the orientation change and the host callback on the UI
        // thread in both cases.
        requireActivity().runOnUiThread(this::finishFormOnUiThread);
    }

    private void finishFormOnUiThread() {
        restoreOriginalOrientation();
        formHost.onFeedbackDismissed();
    }

    private void restoreOriginalOrientation() {
        Logger.INSTANCE.debug("SecuredFormFragment", "restoreOriginalOrientation: oldOrientation = " + savedOrientation);
        // Puts back the orientation request captured on the first onStart, for example
        // SCREEN_ORIENTATION_UNSPECIFIED if the activity had none.
        requireActivity().setRequestedOrientation(savedOrientation);
    }

    @Override
    public void onStart() {
        super.onStart();
        holdCurrentOrientation();
    }

    // Locks the screen to its current orientation, remembering the original one
    private void holdCurrentOrientation() {
        Configuration config = getResources().getConfiguration();
        int currentOrientation = config.orientation;
        Logger.INSTANCE.debug("SecuredFormFragment", "holdCurrentOrientation: config = " + (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "Configuration.ORIENTATION_PORTRAIT" : "Configuration.ORIENTATION_LANDSCAPE"));
        Logger.INSTANCE.debug("SecuredFormFragment", "holdCurrentOrientation: old orientation = " + requireActivity().getRequestedOrientation());
        // Only the first onStart captures the original request. Otherwise a later onStart, such as
        // one after returning from the background, would capture the lock itself and the restore
        // would keep the screen locked.
        if (savedOrientation == Integer.MIN_VALUE) {
            savedOrientation = requireActivity().getRequestedOrientation();
        }
        Logger.INSTANCE.debug("SecuredFormFragment", "holdCurrentOrientation: Getting old orientation: " + savedOrientation);
        // Converts the current configuration orientation into a fixed requested orientation. Any
        // other configuration value leaves the request unchanged.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @SuppressWarnings("unused") // called from the secured form itself
    public class WebAppInterface {
        @JavascriptInterface
        public void onPCIMessage(String message) {
            try {
                // The message must be a JSON object with a "state" string, matched
                // case-insensitively. A missing required field (state, token, gatewayDomain or
                // errorReason) throws JSONException, which is only logged. For example,
                // {"state":"submit"} without a token stores nothing and leaves the form open.
                // pciState is assigned before the other fields are read, so even a rejected
                // message makes it non-null.
                final JSONObject pciAnswer = new JSONObject(message);
                String token;
                pciState = pciAnswer.getString("state");

                Logger.INSTANCE.debug("WebAppInterface",
                        "the state is: " + pciState);
                if (pciState.equalsIgnoreCase("viewed")) {
                    markInvitationViewed();
                } else if (pciState.equalsIgnoreCase("submit")) {
                    token = pciAnswer.getString("token");
                    // Required field, throws when missing
                    pciAnswer.getString("gatewayDomain");

                    // Store the token
                    MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setToken(token);

                    // The token must already be set on the stored form, because resendForm takes
                    // only the invitation id.
                    MessagingManager.getInstance().getSdk().resendForm(invitationId);
                    // Runs only after the token is stored and the resend has been requested.
                    finishForm();
                } else if (pciState.equalsIgnoreCase("error")) {
                    // Required field, throws when missing
                    pciAnswer.getString("errorReason");
                    // The status is set on the stored form first, and then the same form is passed
                    // to updateFormStatus with the matching AcceptStatus; the aborted branch and
                    // markInvitationViewed follow the same two steps.
                    MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setStatus(InvitationState.Status.ERROR);
                    MessagingManager.getInstance().getSdk().dataStore.updateFormStatus(MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId), AcceptStatus.ERROR);
                    // Views cannot be touched from the bridge thread, so the dialog is built on
                    // the UI thread.
                    requireActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                } else if (pciState.equalsIgnoreCase("aborted")) {
                    MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setStatus(InvitationState.Status.ABORTED);
                    MessagingManager.getInstance().getSdk().dataStore.updateFormStatus(MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId), AcceptStatus.ABORTED);
                    requireActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                } else {
                    // Any other state, for example "pending", also ends with the exit dialog.
                    Logger.INSTANCE.warn("WebAppInterface",
                            "Couldn't parse the response");
                    requireActivity().runOnUiThread(SecuredFormFragment.this::showExitDialog);
                }
            } catch (JSONException e) {
                Logger.INSTANCE.error("WebAppInterface", ErrorCode.ERR_000000E6, "Exception while parsing json.", e);
            }
        }
    }

    private void markInvitationViewed() {
        MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setStatus(InvitationState.Status.VIEWED);
        MessagingManager.getInstance().getSdk().dataStore.updateFormStatus(MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId), AcceptStatus.VIEWED);
    }

    /**
     * Exit (the neutral button) finishes the form, while Cancel only closes the dialog and leaves
     * the form open. The method returns true every time.
     */
    public boolean showExitDialog() {

        AlertDialog alertDialog =
                new AlertDialog.Builder(requireContext(), StyleResources.exitDialogTheme).create();
        alertDialog.setTitle(getString(StringResources.exitDialogTitle));
        alertDialog.setMessage(getString(StringResources.exitDialogMessage));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(StringResources.exitDialogExit),
                (dialog, which) -> onDismissClicked(dialog, which));
        //CANCEL
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringResources.exitDialogCancel),
                (dialog, which) -> {
                    HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
                    dialog.dismiss();
                });
        alertDialog.show();

        return true;
    }

    private void onDismissClicked(DialogInterface dialog, int which) {
        HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
        dialog.dismiss();
        // If the page never sent any state, exiting still records the invitation as viewed. Once a
        // message such as "error" has arrived, its status is kept.
        if(pciState==null) {
            markInvitationViewed();
        }
        finishForm();
    }

}
