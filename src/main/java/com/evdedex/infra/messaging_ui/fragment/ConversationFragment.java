/*
 * Drives the conversation screen around a polling loop and a set of callbacks. onCreate builds
 * three local broadcast registrations and two back callbacks that start disabled. onResume brings
 * the brand to the foreground with the credentials and view parameters that MessagingUiManager
 * holds, registers the receivers and starts refresh; onPause stops the loop, unregisters
 * everything and sends the brand to the background. Each refresh loads a snapshot through
 * DatabaseCommand, gives it to the adapter, acknowledges new agent messages and schedules the next
 * run a second later, unless the fragment is paused or messages are being selected. Adapter taps,
 * selection actions and the survey's and form's callbacks all come back here, and anything handed
 * to another app goes through startOther.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.R;
import com.evdedex.infra.ShownMessages;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.MessagingUiManager;
import com.evdedex.infra.messaging_ui.selection.ActivityProvider;
import com.evdedex.infra.messaging_ui.selection.FileActionListener;
import com.evdedex.infra.messaging_ui.selection.FileSelectionHelper;
import com.evdedex.infra.messaging_ui.selection.SelectionCallbacks;
import com.evdedex.infra.messaging_ui.toolbar.CobrowseToolBar;
import com.evdedex.infra.messaging_ui.typing.TypingIndicatorDecoration;
import com.evdedex.infra.messaging_ui.uicomponents.inlinenotice.InlineMessagesController;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.lp_structured_content.model.content.Action;
import com.evdedex.lp_structured_content.view.builder.ActionListener;
import com.evdedex.messaging.background.filesharing.FileType;

import org.json.JSONArray;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.conversation.Conversation;
import app.conversation.Dialog;
import app.conversation.UserDetails;
import app.conversation.command.DeliveryStatusUpdateCommand;
import app.conversation.data.history.JsonArrayHolder;
import app.conversation.data.types.TtrType;
import app.messaging.MessagingController;
import app.messaging.MessagingManager;
import app.sdk.api.MessagingBroadcast;
import app.sdk.messaging.model.ChatMessage;
import app.sharing.FileSharingUtils;

/**
 * The conversation of a brand: it connects the brand with the credentials the screen was shown
 * with, lists the conversation's messages from the stores (refreshed while the screen is shown, so
 * new messages and state changes appear), sends what the consumer writes and its chat state while
 * writing, shows the agent's name as the title and the agent's typing below the last message, and
 * acts on the clicks of structured content and quick replies.
 * Attach sends an image or a document the phone picks; the agent's files are downloaded as they
 * show; a file's bubble opens it (an image full screen, ImageFragment) or, long pressed, shares
 * it; a form invitation opens the form's page (SecuredFormFragment) once its URL came.
 * The screen's other parts: the welcome message once the brand's conversations are known, the
 * time-to-respond and off-hours notices, the menu (urgent, normal, resolve), the survey (CSAT)
 * after a conversation closes (back skips it), the selection of messages to share, links that
 * open, and the co-browse bar. A tap on the consumer's message that was not sent resends it; back on
 * the form's page asks whether to leave it.
 */
public class ConversationFragment extends Fragment implements FeedbackCallbacks, FileActionListener, ConversationAdapter.Actions,
        ActivityProvider, SelectionCallbacks {
    private static final String ARG_BRAND_ID = "brand_id";
    private static final int PICK_FILE = 1;
    private static final String[] PICKED_TYPES = {"image/*", "application/pdf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
    /** How often the messages are read again while the screen is shown. */
    private static final long REFRESH_MILLIS = 1000;

    /**
     * Bound to the main looper, so queued refreshes start on the UI thread. Because refresher is a
     * single object, removeCallbacks drops every queued run of it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = this::refresh;
    /**
     * Drawn by the list as an item decoration; setAgentPresence updates it.
     */
    private final TypingIndicatorDecoration typingIndicator = new TypingIndicatorDecoration();
    private String brandId;
    private ConversationAdapter adapter;
    private ConversationLoader loader;
    private RecyclerView list;
    private EditText input;
    private LocalBroadcastRegistration agentEvents;
    private LocalBroadcastRegistration formEvents;
    private LocalBroadcastRegistration conversationEvents;
    private FileSelectionHelper selectionHelper;
    private InlineMessagesController inlineMessages;
    private CobrowseToolBar cobrowseToolBar;
    private FeedbackFragment feedback;
    /**
     * Both back callbacks start disabled and are enabled only while the survey or the form's page
     * is shown. When both are enabled, the one added later, exitForm, is asked first.
     */
    private final OnBackPressedCallback skipFeedback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            feedback.skipFeedback();
        }
    };
    /**
     * Assumes the overlay holds the SecuredFormFragment while this callback is enabled: showForm
     * enables it and onFeedbackDismissed disables it.
     */
    private final OnBackPressedCallback exitForm = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            ((SecuredFormFragment) getChildFragmentManager().findFragmentById(R.id.lp_overlay)).showExitDialog();
        }
    };
    /** The agent's files whose download started. */
    private final Set<Long> downloads = new HashSet<>();
    /**
     * The last avatar URL from onAgentDetailsChanged, empty until one arrives; typing events show
     * it in the indicator.
     */
    private String agentAvatarUrl = "";
    /**
     * The chat state sent last, so setComposing sends only when the state changes.
     */
    private boolean composing;

    public static ConversationFragment newInstance(String brandId) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND_ID, brandId);
        fragment.setArguments(args);
        return fragment;
    }

    private MessagingController controller() {
        return MessagingManager.getInstance().getSdk();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the brand id that newInstance puts there.
        brandId = getArguments().getString(ARG_BRAND_ID);
        loader = new ConversationLoader(controller().userRepository);
        agentEvents = new LocalBroadcastRegistration.Builder()
                .addAction(MessagingBroadcast.PREFIX + "onTypingIndicator")
                .addAction(MessagingBroadcast.PREFIX + "onAgentDetailsChanged")
                .build((context, intent) -> {
                    // Two actions share this receiver: a details change only records the avatar
                    // URL, and a typing event shows or hides the indicator with the URL recorded
                    // last.
                    if (intent.getAction().endsWith("onAgentDetailsChanged")) {
                        String avatar = intent.getStringExtra("userAvatar");
                        agentAvatarUrl = avatar != null ? avatar : "";
                    } else {
                        setAgentPresence(intent.getBooleanExtra("enabled", false), agentAvatarUrl);
                    }
                });
        formEvents = new LocalBroadcastRegistration.Builder().addAction("BROADCAST_UPDATE_FORM_URL")
                .build((context, intent) -> showForm(intent.getExtras()));
        conversationEvents = new LocalBroadcastRegistration.Builder()
                .addAction("BROADCAST_FETCH_HISTORY_ENDED")
                .addAction("BROADCAST_UPDATE_CSAT_CONVERSATION")
                .addAction("BROADCAST_UPDATE_CONVERSATION_CLOSED")
                .build((context, intent) -> {
                    // The end of a history fetch clears the closed dialog whatever its target. A
                    // close hides the inline notices and a CSAT update opens the survey, both only
                    // for this brand.
                    boolean ours = brandId.equals(intent.getStringExtra("CONVERSATION_TARGET_ID"));
                    if (intent.getAction().equals("BROADCAST_FETCH_HISTORY_ENDED")) {
                        controller().clearClosedDialog(brandId);
                    } else if (ours && intent.getAction().equals("BROADCAST_UPDATE_CONVERSATION_CLOSED")) {
                        inlineMessages.hideAll();
                    } else if (ours) {
                        showFeedback(intent.getStringExtra("CONVERSATION_ID"), intent.getStringExtra("CONVERSATION_ASSIGNED_AGENT"));
                    }
                });
        setHasOptionsMenu(true);
        // Registered with this fragment as owner, so each callback acts only while the fragment is
        // started and the callback is enabled.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, skipFeedback);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, exitForm);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lp_conversation_fragment, container, false);
        list = view.findViewById(R.id.lp_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Rows stack from the bottom, so a short conversation sits at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // Made before the adapter, which hands it to link holders as they are created.
        selectionHelper = new FileSelectionHelper(this, null, true);
        selectionHelper.setActivityProvider(this);
        selectionHelper.setSelectionCallbacks(this);
        adapter = new ConversationAdapter(this);
        adapter.actionListener = new ContentActions();
        adapter.selectionHelper = selectionHelper;
        list.setAdapter(adapter);
        list.addItemDecoration(typingIndicator);
        input = view.findViewById(R.id.lp_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setComposing sends only on a change, so typing a word sends COMPOSING once and
                // emptying the box sends ACTIVE once.
                setComposing(s.length() > 0);
            }
        });
        view.findViewById(R.id.lp_send).setOnClickListener(v -> send());
        // The pick comes back in onActivityResult under PICK_FILE.
        view.findViewById(R.id.lp_attach).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, PICKED_TYPES), PICK_FILE));
        inlineMessages = new InlineMessagesController(requireContext().getApplicationContext(), getResources(), view,
                new Conversation(brandId, brandId));
        cobrowseToolBar = view.findViewById(R.id.lp_cobrowse_toolbar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects with what MessagingUiManager holds: what showConversation stored, or the
        // manager's defaults.
        controller().moveToForeground(brandId, MessagingUiManager.getInstance().getCredentials(), MessagingUiManager.getInstance().getViewParams());
        agentEvents.register();
        formEvents.register();
        conversationEvents.register();
        inlineMessages.registerReceivers(brandId);
        // Starts the polling loop; the removeCallbacks in onPause ends it.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the loop first leaves no queued read to run while the fragment is paused.
        handler.removeCallbacks(refresher);
        agentEvents.unregister();
        formEvents.unregister();
        conversationEvents.unregister();
        inlineMessages.unregisterReceivers();
        inlineMessages.hideAll();
        // The background move carries the current time.
        controller().moveToBackground(brandId, System.currentTimeMillis());
    }

    /** Reads the messages and the agent again, shows them, and plans the next read. */
    private void refresh() {
        // Drops a queued run, so calls from sending, taps and the end of a selection do not add
        // another scheduled run.
        handler.removeCallbacks(refresher);
        new DatabaseCommand<>(() -> loader.load(brandId)).setResultCallback(snapshot -> {
            // A result that arrives after pause or during a selection is dropped and schedules
            // nothing; onResume or onSelectionEnded restarts the loop.
            if (!isResumed() || selectionHelper.isSelectionMode()) {
                return;
            }
            int shown = adapter.getItemCount();
            adapter.setMessages(snapshot.messages, snapshot.files);
            // Scrolls to the end only when the row count grew. With 10 rows before and 12 after,
            // the list scrolls to position 11; an equal or smaller count keeps the user's place.
            if (adapter.getItemCount() > shown) {
                list.scrollToPosition(adapter.getItemCount() - 1);
            }
            markRead(snapshot.messages);
            if (snapshot.agent != null) {
                // The nickname, or the full name when the nickname is empty; an empty result
                // leaves the title as it was.
                String name = TextUtils.isEmpty(snapshot.agent.getNickname()) ? snapshot.agent.getFullName() : snapshot.agent.getNickname();
                if (!TextUtils.isEmpty(name)) {
                    requireActivity().setTitle(name);
                }
            }
            // During co-browse, the bar shows the agent's name, or an empty name when no agent is
            // known; otherwise the bar is reset.
            if (snapshot.cobrowse) {
                cobrowseToolBar.setAgentName(snapshot.agent != null ? agentName(snapshot.agent) : "");
                cobrowseToolBar.updateViews();
            } else {
                cobrowseToolBar.resetViews();
            }
            handler.postDelayed(refresher, REFRESH_MILLIS);
        }).execute();
    }

    /** The agent's messages of open dialogs, shown for the first time, are told to the server as read. */
    private void markRead(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            // markShown's result gates the acknowledgement, so a message already marked is not
            // reported again on later reads.
            if (message.getMessageType() == ChatMessage.MessageType.AGENT && ShownMessages.getInstance().markShown(message.getEventId())) {
                Dialog dialog = controller().dialogStore.getDialogById(message.getDialogId());
                // Messages of unknown or closed dialogs are only marked shown and never reported.
                if (dialog != null && dialog.isOpen()) {
                    // One command per message, carrying its single server sequence and sent to the
                    // brand's connection URL.
                    new DeliveryStatusUpdateCommand(controller().brandManager.getConnectionUrl(brandId), message.getEventId(),
                            dialog.getConversationId(), message.getDialogId(), Collections.singletonList(message.getServerSequence())).execute();
                }
            }
        }
    }

    private void send() {
        // Whitespace is trimmed; a blank input sends nothing and stays in the box.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        controller().sendTextMessage(brandId, brandId, text, null);
        // Clearing the box fires afterTextChanged with an empty text, which sends ACTIVE.
        input.setText("");
        // Reads at once, so the sent message shows without waiting for the next run.
        refresh();
    }

    private static String agentName(UserDetails agent) {
        return TextUtils.isEmpty(agent.getNickname()) ? agent.getFullName() : agent.getNickname();
    }

    /** Opens the survey of the brand's conversation that closed, with its agent's name and avatar. */
    private void showFeedback(String conversationId, String agentId) {
        // With no agent id, the user query is skipped and the survey opens with an empty name and
        // avatar.
        new DatabaseCommand<>(() -> TextUtils.isEmpty(agentId) ? null : controller().userRepository.queryUser(agentId).getData())
                .setResultCallback(agent -> {
                    // One survey at a time: a broadcast that arrives while feedback is set, or
                    // after pause, is ignored.
                    if (!isResumed() || feedback != null) {
                        return;
                    }
                    // The feedback manager hears that the survey was shown before the fragment is
                    // added.
                    controller().feedbackManager.onShown(brandId, conversationId);
                    feedback = FeedbackFragment.newInstance(agent != null ? agentName(agent) : "",
                            agent != null && agent.getProfileImage() != null ? agent.getProfileImage() : "", conversationId);
                    getChildFragmentManager().beginTransaction().replace(R.id.lp_feedback_container, feedback).commit();
                    // From here on, back skips the survey until hideFeedback disables this again.
                    skipFeedback.setEnabled(true);
                }).execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.lp_conversation_menu, menu);
    }

    /** While a conversation is open: mark it urgent (or normal again when urgent), or resolve it. */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Conversation conversation = controller().conversationStore.getConversation(brandId);
        boolean open = conversation != null && conversation.isOpen();
        // While a conversation is open, exactly one of urgent and normal shows; with no open
        // conversation, all three items are hidden.
        menu.findItem(R.id.lp_menu_urgent).setVisible(open && conversation.getTtrType() != TtrType.URGENT);
        menu.findItem(R.id.lp_menu_normal).setVisible(open && conversation.getTtrType() == TtrType.URGENT);
        menu.findItem(R.id.lp_menu_resolve).setVisible(open);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.lp_menu_urgent) {
            controller().sendUrgentMessage(brandId, brandId);
        } else if (item.getItemId() == R.id.lp_menu_normal) {
            controller().sendMessage(brandId, brandId);
        } else if (item.getItemId() == R.id.lp_menu_resolve) {
            controller().closeDialog(brandId);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Tells the agent whether the consumer is writing (COMPOSING) or not (ACTIVE). */
    private void setComposing(boolean composing) {
        // Repeated calls with the same state send nothing.
        if (composing == this.composing) {
            return;
        }
        this.composing = composing;
        Dialog dialog = controller().dialogStore.getActiveDialog();
        // With no active dialog, the state goes out with a null dialog id.
        controller().sendMessageWithCallback(brandId, dialog != null ? dialog.getDialogId() : null,
                composing ? com.evdedex.infra.message.ChatState.COMPOSING : com.evdedex.infra.message.ChatState.ACTIVE);
    }

    /**
     * The clicks on structured content and quick replies: a text to publish is sent as the
     * consumer's message (with the click's metadata), a link or a navigation is opened.
     */
    private class ContentActions implements ActionListener {
        @Override
        public void onActionClick(List<Action> actions, JSONArray metadata) {
            for (Action action : actions) {
                // A publish action hides the quick replies before it sends, so their row is gone
                // from the next rebuild; any other action's intent goes to another app.
                if (Action.PUBLISH_TEXT.equals(action.getType())) {
                    adapter.hideQuickReplies();
                    // The click's metadata is sent wrapped, or null when there is none.
                    controller().sendTextMessage(brandId, brandId, action.getText(), metadata != null ? new JsonArrayHolder(metadata) : null);
                } else {
                    startOther(action.getIntent());
                }
            }
            // One read after all the actions, so a sent text shows at once.
            refresh();
        }

        @Override
        public void loadImage(ImageView imageView, String url) {
            ImageLoader.with(requireContext()).load(url).into(imageView);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onQuickRepliesShown() {
        }
    }

    /** Shows or hides the agent's typing indicator below the last message. */
    @Override
    public void setAgentPresence(boolean isTyping, String imageUrl) {
        typingIndicator.setTyping(isTyping, imageUrl);
        // The decoration is drawn apart from the rows' binding, so the list is told to redraw its
        // decorations.
        list.invalidateItemDecorations();
    }

    /** The phone's pick is sent: its type from its content type, else from its name's extension. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Goes on only for this request's successful result with a picked URI.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String uri = data.getData().toString();
        FileType type = FileSharingUtils.resolveFileType(uri, requireContext());
        if (type == FileType.UNKNOWN) {
            // When the content type gives nothing, the type comes from the URI's extension; if
            // that fails too, the pick is only logged.
            type = FileType.fromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
        }
        if (type == FileType.UNKNOWN) {
            Logger.INSTANCE.warn("ConversationFragment", "Not an image or a document: " + uri);
            return;
        }
        controller().startUploadPhoto(type, brandId, brandId, uri, "", false);
        // Reads at once so the upload's bubble appears.
        refresh();
    }

    /** Shows a screen over the conversation; one kept in the back stack goes with the back key. */
    private void showOver(Fragment fragment, boolean backStack) {
        // replace keeps one screen in the overlay, taking the place of whatever was there.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().replace(R.id.lp_overlay, fragment);
        if (backStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** The form's page, once its URL came (BROADCAST_UPDATE_FORM_URL: url, invitation_id, form_title). */
    private void showForm(Bundle form) {
        SecuredFormFragment fragment = new SecuredFormFragment();
        fragment.setArguments(form);
        // Not put on the back stack: back goes to exitForm, which asks before leaving.
        showOver(fragment, false);
        exitForm.setEnabled(true);
    }

    @Override
    public void onFileClicked(ChatMessage message, ConversationLoader.FileRow file, boolean longClick) {
        // A plain tap on a consumer's failed file message resends it; a long press still goes on
        // to share the file.
        if (!longClick && message.getMessageState() == ChatMessage.MessageState.ERROR && message.getMessageType().name().startsWith("CONSUMER")) {
            onResend(message);
            return;
        }
        // Without a local copy nothing opens; only a failed download of an agent's image is
        // retried.
        if (file.localUrl == null) {
            // An agent's file whose download failed is fetched again.
            if (message.getMessageType() == ChatMessage.MessageType.AGENT_IMAGE && file.status == FilesTable.FileLoadStatus.FAILED) {
                // Removing the id lets the add in onFileShown succeed, so the download starts
                // again.
                downloads.remove(file.id);
                onFileShown(message, file);
            }
            return;
        }
        if (longClick) {
            handleFileAction(file.localUrl, FileAction.SHARE);
        } else if (FileType.fromExtension(file.fileType).getCategory() == FileType.Category.IMAGE) {
            showOver(ImageFragment.newInstance(file.localUrl), true);
        } else {
            openFile(file.localUrl);
        }
    }

    @Override
    public void onFileShown(ChatMessage message, ConversationLoader.FileRow file) {
        // add returns false for an id already requested, so each file's download starts only once
        // until a retry removes the id.
        if (downloads.add(file.id)) {
            Dialog dialog = controller().dialogStore.getDialogById(message.getDialogId());
            // A dialog that is not in the store gives a null conversation id.
            controller().startFileDownload(FileType.fromExtension(file.fileType), brandId, brandId, file.swiftPath, message.getRowId(),
                    file.id, dialog != null ? dialog.getConversationId() : null);
        }
    }

    @Override
    public void onInvitationClicked(String invitationId) {
        // The form's page opens later, when BROADCAST_UPDATE_FORM_URL brings its URL to showForm.
        controller().generateUploadToken(brandId, brandId, invitationId);
    }

    /** The message is sent again; a refusal (its conversation closed, the message masked) is told. */
    @Override
    public void onResend(ChatMessage message) {
        int refusal = controller().resendMessage(message.getEventId(), message.getDialogId(), message.getTimestamp(), message.getMessageType());
        // -1 means no refusal; any other value is a string resource id shown in the Toast.
        if (refusal != -1) {
            Toast.makeText(requireContext(), refusal, Toast.LENGTH_LONG).show();
        }
        refresh();
    }

    @Override
    public void handleFileAction(String filePath, FileAction fileAction) {
        if (fileAction == FileAction.OPEN) {
            openFile(filePath);
            return;
        }
        // Shares through a chooser; the read grant lets the chosen app open the content URI.
        startOther(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeType(filePath))
                .putExtra(Intent.EXTRA_STREAM, contentUri(filePath)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
    }

    @Override
    public void openFile(String uri) {
        startOther(new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(uri), mimeType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override
    public void shareText(String text) {
        startOther(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null));
    }

    @Override
    public void downloadFile(String url, boolean autoOpen, BaseMessageViewHolder.LinkType actionType) {
    }

    @Override
    public void onUrlClicked(String url, boolean autoOpen, BaseMessageViewHolder.LinkType linkType) {
        startOther(new Intent(Intent.ACTION_VIEW, Uri.parse(url.contains(":") ? url : "http://" + url)));
    }

    /** While messages are selected, the list is not read again: the selection keeps its rows. */
    @Override
    public void onSelectionStarted() {
        // Works together with the isSelectionMode check in refresh, which drops a read already
        // under way.
        handler.removeCallbacks(refresher);
    }

    @Override
    public void onSelectionEnded() {
        // Restarts the loop that stopped when the selection began.
        refresh();
    }

    /** Another app takes the file or text; a phone without one only logs it. */
    private void startOther(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can take the intent, the failure is only logged and the screen stays as
            // it is.
            Logger.INSTANCE.warn("ConversationFragment", "No app for " + intent, e);
        }
    }

    /** The SDK's copy of a file, as other apps are given it (its FileProvider). */
    private Uri contentUri(String path) {
        // The authority is the package name plus .evdedex.files and must match a FileProvider
        // declared in the manifest; getUriForFile throws IllegalArgumentException for a path
        // outside the provider's configured roots.
        return FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".evdedex.files", new File(path));
    }

    private static String mimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return type != null ? type : "*/*";
    }

    /** The input stays as it is: a screen shown over the conversation (a full-screen image) covers it. */
    @Override
    public void setChatEnabled(boolean enabled) {
    }

    /** The form's page closed. */
    @Override
    public void onFeedbackDismissed() {
        // The back prompt is switched off first, so a later back press no longer reaches a form
        // that is gone.
        exitForm.setEnabled(false);
        Fragment over = getChildFragmentManager().findFragmentById(R.id.lp_overlay);
        if (over != null) {
            getChildFragmentManager().beginTransaction().remove(over).commit();
        }
        refresh();
    }

    @Override
    public void saveRating(String id, int value) {
        controller().uiEventNotifier.onRating(id, value);
    }

    @Override
    public void setPanelEnabled(boolean enabled) {
    }

    @Override
    public void showAgentInfo(boolean agentJoined, String imageUrl) {
    }

    @Override
    public void slideOutFeedback() {
        // Sliding out is handled as a plain removal.
        hideFeedback();
    }

    @Override
    public void hideFeedback() {
        if (feedback != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getChildFragmentManager().beginTransaction().remove(feedback).commitAllowingStateLoss();
            feedback = null;
            skipFeedback.setEnabled(false);
        }
    }

    @Override
    public void submitFeedback(int numOfStars, int yesNoValue) {
        // A skip (-1, -1) goes out as the feedback manager hears of it.
        if (numOfStars != -1 || yesNoValue != -1) {
            // Submits only when at least one answer was given: (4, -1), stars alone, is submitted.
            controller().feedbackManager.submit(numOfStars, yesNoValue);
        }
    }
}
