/*
 * Builds the messaging components once the SDK reports it is initialized, then routes consumer
 * actions to them: sending, resending, closing dialogs, form handling, file transfer, and clearing
 * stored data. initializeSdk wraps the caller's listener, so initialize runs initConfig,
 * initComponents, connectionHandler.startUp and runPostInitTasks before the caller's
 * onInitialized. The public component fields are null until then, so most methods need that order.
 * Database deletions chain through result callbacks. File transfers either start
 * BackgroundActionsService with an Intent or call the FileTransferManager directly, chosen by a
 * feature flag read at initialization.
 */
package app.messaging;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evdedex.infra.PushType;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.ConsumerAccount;
import com.evdedex.infra.utils.SettingsStore;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.messaging.background.BackgroundActionsService;
import com.evdedex.messaging.background.FileTransferManager;
import com.evdedex.messaging.background.StoredFileLimits;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.WelcomeMessage;
import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.callbacks.InitCallback;

import app.conversation.data.history.JsonArrayHolder;
import app.conversation.data.types.AcceptStatus;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.data.types.DialogType;
import app.conversation.data.types.TtrType;
import app.core.api.network.response.token.FormResponse;
import app.conversation.command.ChangeTtrCommand;
import app.core.messaging.commands.CloseConversationCommand;
import app.conversation.command.CloseDialogCommand;
import app.conversation.command.DeliveryStatusUpdateCommand;
import app.conversation.command.OpenDialogEventCommand;
import app.core.messaging.commands.SendChatMessageCommand;
import app.conversation.command.SendFormCommand;
import app.conversation.command.SendMessageCommand;
import app.conversation.command.SendMessageWithURLCommand;
import app.core.messaging.commands.SendSecureFormCommand;
import app.conversation.command.SendSetUserProfileCommand;
import app.conversation.command.SendUploadTokenCommand;
import app.core.messaging.commands.SendUrlMessageCommand;
import app.conversation.command.UploadFileCommand;
import app.conversation.fetch.SubscriptionManager;
import app.core.messaging.commands.tasks.FetchDataCommand;
import app.core.messaging.commands.tasks.PusherHelper;
import app.core.messaging.commands.tasks.PusherTasks;
import app.tasks.pusher.UnregisterPusherCommand;
import app.messaging.accounts.AccountsController;
import app.core.messaging.managers.ConsumerConfig;
import app.core.messaging.managers.EventHandler;
import app.core.messaging.managers.FeedbackManager;
import app.sdk.messaging.connection.SubscriptionStore;
import app.sdk.messaging.model.ChatMessage;
import app.conversation.ConversationStore;
import app.conversation.ConversationApi;
import app.core.messaging.data.CsatHelper;
import app.conversation.Conversation;
import app.core.messaging.data.DataStore;
import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.conversation.InvitationState;
import app.core.messaging.data.AgentDetails;
import app.core.messaging.data.StateManager;
import app.conversation.UserDetails;
import app.sdk.messaging.model.UserProfile;
import app.conversation.UserRepository;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingController implements FlowValidator {

    /**
     * Shared component references. The constructor creates uiEventNotifier; initComponents creates
     * the rest. Until initialize has run the others are null, and methods that dereference them
     * fail with NullPointerException.
     */
    public ThreadSafeMessaging uiEventNotifier;
    public StateManager stateManager;
    public AccountsController brandManager;
    public EventHandler eventManager;
    public UserRepository userRepository;
    public DialogHelper dialogStore;
    public SubscriptionStore connectionHandler;
    public DataStore dataStore;
    public ConversationStore conversationStore;
    public FeedbackManager feedbackManager;

    // Notification properties
    private PendingIntent pendingIntent = null;
    private Notification.Builder notificationBuilder = null;
    private Notification.Builder foregroundNotificationBuilder = null;

    /**
     * Static, so every instance of this class shares it. initComponents resets it to false,
     * moveToBackground and moveToForeground set it, and setInForeground writes the same static
     * field through this.
     */
    private static boolean inForeground;
    /**
     * typingEnabled and serviceEnabled are read from FeatureFlags once, in initComponents, so a
     * flag change after initialization is not seen here. serviceEnabled decides whether uploads,
     * downloads and re-uploads go through BackgroundActionsService or through fileTransferManager
     * directly.
     */
    private boolean typingEnabled;
    private boolean serviceEnabled;
    private boolean visible;

    /**
     * Kept across initialize calls: initConfig replaces it only when a request is supplied, and
     * otherwise keeps the earlier one.
     */
    private ConsumerConfig config;
    private SubscriptionManager notificationHelper;

    // File service properties
    private FileTransferManager fileTransferManager;
    /**
     * Configured message-type values for the three file kinds, read in initComponents and passed
     * only to the cleanup calls in removeOlderFiles.
     */
    private int imageFileType;
    private int documentFileType;
    private int voiceFileType;

    private SettingsStore settingsStore;

    private ConversationViewParams conversationViewParams;
    private String defaultAgentName;
    private String defaultConsumerName;
    /**
     * Built lazily by getConsumerAccount from the first brand that has an account, then reused for
     * every brandId afterwards.
     */
    private ConsumerAccount consumerAccount;
    /**
     * Its state starts at OPEN and nothing in this class assigns it again, so getLifecycle reports
     * OPEN.
     */
    private final Lifecycle lifecycle = new Lifecycle();

    /**
     * Only the UI notifier is created here; every other component waits for initialize, which runs
     * from the SDK's onInitialized callback.
     */
    public MessagingController() {
        this.uiEventNotifier = new ThreadSafeMessaging();
    }

    // Helpers

    private void initConfig(ConsumerRequest conversationRequest){
        // With a request, the config is rebuilt from its tag and app id, replacing any earlier
        // one. With a null request, an existing config is kept, and a default one is created only
        // when none exists yet.
        if (conversationRequest != null){
            config = new ConsumerConfig(conversationRequest.getTag(), conversationRequest.getAppId());
        } else if (config == null){
            config = new ConsumerConfig();
        }
    }

    /**
     * Shared by connect and moveToForeground. It activates the brand and stores its credentials
     * before connectionHandler.initBrand runs. A null conversationViewParams leaves the previously
     * set params in place.
     */
    private void initBrand(String brandId,
                           AuthCredentials authCredentials, ConversationViewParams conversationViewParams){
        Logger.INSTANCE.debug("Messaging", "Init brand " + brandId);

        brandManager.activate(brandId);
        brandManager.setCredentials(brandId, authCredentials);

        if (conversationViewParams != null) {
            setConversationViewParams(conversationViewParams);
        }

        connectionHandler.initBrand(brandId);
    }

    private void initComponents(Context context){
        // Runs after initConfig has set config, which AccountsController needs. Most components
        // receive this controller and can reach the others through the public fields.
        connectionHandler = new SubscriptionStore(this);
        brandManager = new AccountsController(config);
        dataStore = new DataStore(this);
        conversationStore = new ConversationStore(this);
        feedbackManager = new FeedbackManager(this);
        dialogStore = new DialogHelper(this);
        userRepository = new UserRepository();
        stateManager = new StateManager();
        eventManager = new EventHandler(this);
        serviceEnabled = FeatureFlags.getBoolean(com.evdedex.infra.messaging.MessagingBooleans.fileTransferServiceEnabled);
        fileTransferManager = new FileTransferManager(this, context);
        typingEnabled = FeatureFlags.getBoolean(com.evdedex.infra.messaging.MessagingBooleans.typingIndicatorEnabled);
        notificationHelper = new SubscriptionManager();
        imageFileType = FeatureFlags.getInt(com.evdedex.infra.messaging.MessagingIntegers.imageMessageType);
        documentFileType = FeatureFlags.getInt(com.evdedex.infra.messaging.MessagingIntegers.documentMessageType);
        voiceFileType = FeatureFlags.getInt(com.evdedex.infra.messaging.MessagingIntegers.voiceMessageType);
        settingsStore = new SettingsStore();
        // Each initialization starts in the background state until moveToForeground or
        // setInForeground changes it.
        inForeground = false;
    }

    /**
     * Order matters: config must exist before initComponents builds AccountsController from it.
     * Components must exist before startUp and before runPostInitTasks hands this controller to
     * the socket handler.
     */
    private void initialize(Context context, final ConsumerRequest request) {
        Logger.INSTANCE.debug("Messaging", "Initializing...");

        initConfig(request);
        initComponents(context);
        connectionHandler.startUp();
        runPostInitTasks();
    }

    /**
     * Second step of the chain started by clearAllConversationData: deleteAllData, then this
     * method (clear forms, delete the brand's dialogs), then clearConversationsForBrand, then
     * refreshConversations. The integer each step reports is passed along but not used.
     */
    private void clearDataForBrand(String brandId, Integer result){
        dataStore.clearForms();

        DatabaseCommand command = dialogStore.deleteDialogsForBrand(brandId);
        // The callback is registered before execute() runs the command, so conversations are cleared
        // only after the dialog deletion has reported.
        command.setResultCallback((DatabaseCommand.ResultCallback<Integer>) integer -> clearConversationsForBrand(brandId, integer));
        command.execute();
    }

    /**
     * Last step of the clear chain: once conversations are deleted from storage, the conversation
     * store releases the in-memory copies.
     */
    private void refreshConversations(Integer ignored){
        conversationStore.releaseAll();
    }

    /**
     * Clears in-memory dialogs first, then deletes the brand's conversations from storage.
     * refreshConversations runs only after that delete reports.
     */
    private void clearConversationsForBrand(String brandId, Integer ignored){
        dialogStore.clearAll();

        DatabaseCommand command = conversationStore.deleteByTarget(brandId);
        command.setResultCallback((DatabaseCommand.ResultCallback<Integer>) this::refreshConversations);
        command.execute();
    }

    /**
     * Runs as the result callback of getMessageAsync in resendMessage, with the stored message or
     * null. URL, text and form messages are sent again as commands. Image, document and voice
     * messages are re-uploaded instead, and those branches return early, so the command.execute at
     * the end only runs for the URL and default cases.
     */
    private void processResend(final String dialogId, final ChatMessage.MessageType type,
                               final String eventId, final long originalMessageTime,
                               final ChatMessage msg){
        Dialog dialog = dialogStore.findDialogAsync(dialogId).getData();

        // A TEMP_DIALOG that has gone leaves no dialog to resend on.
        if (msg == null || dialog == null){
            return;
        }
        String messageTxt = msg.getText();

        FileType fileType = null;
        String brandId = null;
        String targetId = null;
        long rowId;
        SendMessageCommand command;
        switch (type) {

            case CONSUMER_URL:
                // prepareMessage with true, as for the other consumer texts; only the secure-form
                // path in submitPciForm passes false.
                MaskedMessage account = getConsumerAccount(dialog.getBrandId()).prepareMessage(messageTxt, true);
                command = new SendUrlMessageCommand(this, eventId, dialog.getTargetId(),
                        dialog.getBrandId(), account);
                break;

            case CONSUMER_IMAGE:
            case CONSUMER_DOCUMENT:
                // MimeTypeMap returns null when the MIME type has no known extension (for example
                // "image/jpeg" gives "jpg"). In the null case nothing is re-uploaded and the
                // method still returns.
                String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(msg.getContentType());

                if (fileExtension != null) {
                    fileType = FileType.fromExtension(fileExtension);
                    brandId = dialog.getBrandId();
                    targetId = dialog.getTargetId();
                    rowId = msg.getRowId();
                    reUploadPhoto(fileType, brandId, targetId, eventId, messageTxt, originalMessageTime, rowId);
                }

                return;
            case CONSUMER_VOICE:
                // Voice messages skip the MIME lookup and always re-upload as FileType.VOICE.
                fileType = FileType.VOICE;
                brandId = dialog.getBrandId();
                targetId = dialog.getTargetId();
                rowId = msg.getRowId();
                reUploadPhoto(fileType, brandId, targetId, eventId, messageTxt, originalMessageTime, rowId);
                return;
            case CONSUMER_FORM:
                resendSecureForm(eventId, messageTxt);
                return;
            default:
                MaskedMessage info = getConsumerAccount(dialog.getBrandId()).prepareMessage(messageTxt, true);
                // Metadata, when present, is parsed as a JSON array of form fields and sent along
                // with the text. Empty or null metadata sends the text alone.
                if (TextUtils.isEmpty(msg.getMetadata())) {
                    command = new SendChatMessageCommand(this, eventId, dialog.getTargetId(),
                            dialog.getBrandId(), info);
                } else {
                    try {
                        JSONArray fields = new JSONArray(msg.getMetadata());

                        command = new SendChatMessageCommand(this, eventId, dialog.getTargetId(),
                                dialog.getBrandId(), info, new JsonArrayHolder(fields));

                    } catch (JSONException e) {
                        Logger.INSTANCE.error("Messaging", ErrorCode.ERR_0000006D, "Failed to parse JSON", e);

                        // If we can't parse, we want the rest of the message to be sent anyway
                        command = new SendChatMessageCommand(this, eventId, dialog.getTargetId(),
                                dialog.getBrandId(), info);
                    }
                }
        }
        command.execute();
    }

    /**
     * Installs a GeneralResponseHandler built with this controller on the SocketManager singleton.
     * It runs after the components exist, so the handler never sees a half-built controller.
     */
    private void runPostInitTasks(){
        com.evdedex.infra.network.socket.SocketManager.getInstance().setGeneralHandler(new GeneralResponseHandler(this));
    }

    /**
     * Re-upload of a failed file message. Without the service, fileTransferManager does the work
     * and the listener only logs. With the service, the same values travel as Intent extras with
     * action type 3; startUploadPhoto uses 1 and startFileDownload uses 2 for their own service
     * requests.
     */
    private void reUploadPhoto(FileType fileType, String brandId, String targetId, String eventId,
                               String message, long originalMessageTime, long fileRowId) {

        // Only the service branch uses this context, to build and start the Intent.
        final Context context = SdkComponents.instance.getApplicationContext();

        if (!serviceEnabled) {
            Logger.INSTANCE.debug("Messaging", "reSendImageMessage: re-uploading photo without a service");
            fileTransferManager.reUpload(fileType, brandId,
                    targetId, message, eventId, originalMessageTime, fileRowId, new FileTransferManager.UploadListener() {
                        @Override
                        public void onDoneUpload() {
                            Logger.INSTANCE.debug("Messaging", "onDoneUpload!");
                        }

                        @Override
                        public void onFailedUpload(Throwable e) {
                            Logger.INSTANCE.debug("Messaging", "onFailedUpload! ", e);
                        }
                    });
        } else {
            Logger.INSTANCE.debug("Messaging", "reSendImageMessage: re-uploading photo using a service");

            Intent intent = new Intent(context, BackgroundActionsService.class);
            intent.putExtra("extra_action_type", 3);
            // The file type travels as its enum ordinal, so the service must map it back with the
            // same constant order. Reordering the constants of FileType changes which type the service
            // sees.
            intent.putExtra("extra_file_type", fileType.ordinal());
            intent.putExtra("service_extra_brand_id", brandId);
            intent.putExtra("service_extra_target_id", targetId);
            intent.putExtra("service_extra_message", message);
            intent.putExtra("service_extra_event_id", eventId);
            intent.putExtra("extra_original_message_time", originalMessageTime);
            intent.putExtra("service_extra_file_row_id", fileRowId);
            context.startService(intent);
        }
    }

    /**
     * Reads the invitation id from the stored message JSON, e.g. {"invitationId":"abc"} leads to
     * submitPciForm("abc", eventId). getString throws JSONException when the key is missing, so
     * bad JSON and a missing key both log and stop, while an empty value is caught by the next
     * check.
     */
    private void resendSecureForm(String eventId, String messageJson){
        String invitationId;
        try {
            JSONObject jsonResponse = new JSONObject(messageJson);
            invitationId = jsonResponse.getString("invitationId");
        } catch (JSONException e) {
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_00000070, "Failed to parse message JSON while re-sending Secure Form.", e);
            return;
        }

        if (TextUtils.isEmpty(invitationId)) {
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_00000071, "invitationID was null while re-sending Secure Form.");
            return;
        }

        submitPciForm(invitationId, eventId);
    }

    /**
     * Returns null when sending may proceed, otherwise the first failure found. The socket is
     * checked first, so a closed socket reports NO_NETWORK even when the conversation is also not
     * open.
     */
    private FlowFailure checkSendAvailability(String brandId, String dialogId){
        if (!connectionHandler.isSocketOpen(brandId)){
            Logger.INSTANCE.debug("Messaging", "Socket is not open");
            return FlowFailure.NO_NETWORK;}

        if (!conversationStore.isOpen(brandId)){
            Logger.INSTANCE.debug("Messaging", "There's no active dialog");
            return FlowFailure.NOT_ACTIVE;}
        return null;
    }

    /**
     * Re-sends a Secure Form by its invitation ID.
     *
     * @param inviteId The invitation ID of the form to be re-sent
     */
    private void submitPciForm(String inviteId, String resendEventId) {
        // The form must already be stored under this invitation id. The submission id is recorded
        // again before sending, and the brand for masking comes from the dialog stored with the
        // form.
        InvitationState form = dataStore.formStore.findForm(inviteId);
        if (form == null) {
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_0000006F, "Failed to re-send form ID " + inviteId + " : form not found in FormsManager.");
            return;
        }
        try {
            // The payload sent to the server carries only submissionId and invitationId.
            JSONObject jo = new JSONObject();
            jo.put("submissionId", form.getSubmissionId());
            jo.put("invitationId", form.getInvitationId());

            dataStore.formStore.setSubmissionId(form.getInvitationId(), form.getSubmissionId());

            MaskedMessage info = getConsumerAccount(dialogStore.getDialogById(form.getDialogId()).getBrandId())
                    .prepareMessage(jo.toString(), false);

            // With no prepared message the form is marked ERROR, both on the form object and
            // through updatePciState, and nothing is sent.
            if (info == null) {
                form.setStatus(InvitationState.Status.ERROR);
                updatePciState(form.getInvitationId(), form.getDialogId(), ChatMessage.MessageType.AGENT_FORM, ChatMessage.MessageState.ERROR);
                return;
            }

            // The sent text is captured before formTitle is added, so the server receives the JSON
            // without the title while the stored text includes it. Example: sent
            // {"submissionId":"s","invitationId":"i"}, shown with "formTitle":"T" added.
            info.setSentText(jo.toString());
            jo.put("formTitle", form.getTitle());
            info.setText(jo.toString());

            (TextUtils.isEmpty(resendEventId) ? new SendFormCommand(form, info, this) :
                    new SendSecureFormCommand(form, resendEventId, info, this)).execute();

            // The form is marked SUBMITTED right after the command is executed, without waiting
            // for a reply.
            updatePciState(form.getInvitationId(), form.getDialogId(), ChatMessage.MessageType.AGENT_FORM, ChatMessage.MessageState.SUBMITTED);
        } catch (JSONException e) {
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_00000072, "JSONException while constructing JSON Object.", e);
        }
    }

    /**
     * A null or not-open dialog gives NOT_ACTIVE. An open dialog of type POST_SURVEY gives
     * POST_SURVEY_IN_PROGRESS. Any other open dialog gives null, meaning sending is allowed.
     */
    private FlowFailure checkDialogState(Dialog activeDialog){
        if (activeDialog == null || !activeDialog.isOpen()){
            return FlowFailure.NOT_ACTIVE;
        }

        if (activeDialog.getDialogType() == DialogType.POST_SURVEY) {
            return FlowFailure.POST_SURVEY_IN_PROGRESS;
        }

        return null;
    }

    // Exposed methods

    public String getInvitationFormUrl(String formInviteId) {
        // Returns whatever userRepository.getConsumerId holds under the given key.
        return userRepository.getConsumerId(formInviteId);
    }

    /**
     * The wrapping listener passes getInitCallback straight through. In onInitialized, this
     * controller's initialize runs before the caller's onInitialized, so the caller can use the
     * components as soon as it is notified.
     */
    public void initializeSdk(Context context, final ConsumerRequest request, final com.evdedex.infra.callbacks.InitListener initializationCallback) {
        SdkComponents.instance.init(context, request, new com.evdedex.infra.callbacks.InitListener() {
            @Override
            public InitCallback getInitCallback() {
                return initializationCallback.getInitCallback();
            }

            @Override
            public void onInitialized() {
                MessagingController.this.initialize(context, request);
                initializationCallback.onInitialized();
            }
        });
    }

    /**
     * Needs a stored form and a dialog that exists and is not CLOSE, looked up by the second
     * argument through getDialogById. Only then is the form's single event id moved to newState;
     * the status argument does not affect the result.
     */
    public void updatePciState(String invitationID, String brandID, ChatMessage.MessageType status, ChatMessage.MessageState newState) {
        InvitationState form = dataStore.formStore.findForm(invitationID);
        if (form == null) {
            Logger.INSTANCE.info("Messaging", "pci update message- form does not exists or closed.");
            return;
        }
        Dialog dialog = dialogStore.getDialogById(brandID);
        if (dialog == null || dialog.getState() == DialogState.CLOSE) {
            Logger.INSTANCE.info("Messaging", "pci update message- dialog does not exists or closed.");
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(form.getEventId());

        Logger.INSTANCE.info("Messaging", "pci update message- with eventID " + form.getEventId() + " to state: " + newState);

        dataStore.updateEventStates(ids, newState);
    }

    public void setUserCredentials(Context context, String consumerId, String authToken) {
        SdkComponents.instance.initWithKeys(context, consumerId, authToken);
    }

    /**
     * Acts only when the brand's conversation is closed or missing and CsatHelper reports it not
     * shown. It then sends the welcome message from the current view params, clears submitted data
     * and saves the welcome message JSON under the brand.
     */
    public void clearClosedDialog(String brandId){
        boolean conversationClosed = isConversationClosed(brandId);

        if (conversationClosed && !CsatHelper.isShown(brandId)){
            WelcomeMessage welcomeMessage = conversationViewParams.getWelcomeMessage();
            new ConversationApi(MessagingManager.getInstance().getSdk()).sendWelcomeMessage(brandId, welcomeMessage);

            dataStore.clearSubmitted();

            CsatHelper.save(brandId, welcomeMessage.toJson(false));
        }
    }

    /**
     * Supplies the default names that getConsumerAccount passes to ConsumerAccount. The cached
     * account keeps the values present when it was built, so calling this after the first
     * getConsumerAccount does not reach it.
     */
    public void loadStrings(Context context){
        defaultAgentName = context.getString(com.evdedex.infra.R.string.default_agent_name);
        defaultConsumerName = context.getString(com.evdedex.infra.R.string.default_consumer_name);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * A missing conversation counts as closed, so a brand with no stored conversation reports
     * true.
     */
    public boolean isConversationClosed(String brandId) {
        Conversation conv = conversationStore.getByTargetId(brandId);

        return conv == null || conv.getState() == ConversationState.CLOSE;
    }

    /**
     * A missing dialog also counts as closed. The log line records whether the dialog was null or
     * which state it had.
     */
    public boolean isDialogClosed(String dialogId){
        Dialog dialog = dialogStore.getDialogById(dialogId);
        if (dialog == null || dialog.getState() == DialogState.CLOSE) {
            Logger.INSTANCE.debug("Messaging", "isDialogClosed - dialog (dialogId = " + dialogId + ") does not exists or closed. (dialog = " + ((dialog == null) ? "null" : dialog.getState()) + ")");
            return true;
        }
        return false;
    }

    public boolean isTypingEnabled() {
        return typingEnabled;
    }

    public boolean isSdkReady() {
        return SdkComponents.instance.isInitialized();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Disconnects the brand first, then clears pending messages, dialogs, conversations, consumer
     * ids, CSAT data and the brand's typed text. It runs UnregisterPusherCommand with
     * newConsumerId and clears the brand's messages. SdkComponents is reset before newAuthToken is
     * stored under brandId with setConsumerIdIfAbsent, so the stored value comes after the reset.
     */
    public void clearSession(String brandId, String newConsumerId, String newAuthToken) {
        connectionHandler.disconnectBrand(brandId);

        dataStore.clearPendingMessages();

        dialogStore.resetDialogs();
        dialogStore.clearAll();

        conversationStore.clearAllMessages();
        conversationStore.releaseAll();

        userRepository.clearConsumerIds();

        CsatHelper.clear(brandId);

        LpPreferences.getInstance().remove("KEY_TYPED_TEXT", brandId);

        sendCustomerInfo(brandId, newConsumerId);

        dataStore.clearBrandMessages(brandId);

        SdkComponents.instance.reset();

        userRepository.setConsumerIdIfAbsent(brandId, newAuthToken);
    }

    /**
     * Runs the availability and dialog-state checks, then executes a ChangeTtrCommand with
     * TtrType.NORMAL. It returns the first failure found, or null once the command is started.
     */
    public FlowFailure sendMessage(String brandId, String dialogId) {
        FlowFailure failure = checkSendAvailability(brandId, dialogId);
        if (failure != null) return failure;

        FlowFailure dialogFailure = checkDialogState(dialogStore.getActiveDialog());
        if (dialogFailure != null) return dialogFailure;

        new ChangeTtrCommand(conversationStore, brandId, brandManager.getConnectionUrl(brandId), TtrType.NORMAL)
                .execute();

        return null;
    }

    @Override
    public boolean isConnected(String brandId) {
        return connectionHandler.isConnected(brandId);
    }

    /**
     * Same checks as sendMessage, but the ChangeTtrCommand carries TtrType.URGENT.
     */
    public FlowFailure sendUrgentMessage(String brandId, String dialogId) {
        FlowFailure failure = checkSendAvailability(brandId, dialogId);
        if (failure != null) return failure;

        FlowFailure dialogFailure = checkDialogState(dialogStore.getActiveDialog());
        if (dialogFailure != null) return dialogFailure;

        new ChangeTtrCommand(conversationStore, brandId, brandManager.getConnectionUrl(brandId), TtrType.URGENT)
                .execute();

        return null;
    }

    @Override
    public FlowFailure sendMessageWithCallback(String brandId, String dialogId, com.evdedex.infra.message.ChatState callback) {
        FlowFailure failure = checkSendAvailability(brandId, dialogId);
        if (failure != null) return failure;

        new OpenDialogEventCommand(dialogStore, brandManager.getConnectionUrl(brandId), callback)
                .execute();

        return null;
    }

    /**
     * The settings cache is taken from the SDK held by MessagingManager, not from this
     * controller's settingsStore field. An Exception in any step of the try block skips the
     * remaining steps there and is logged, but pauseBrand still runs afterwards with the dropped
     * timestamp.
     */
    public void moveToBackground(String brandId, long droppedTimestamp) {
        inForeground = false;

        MessagingManager.getInstance().getSdk().getSettingsStore().getCache().clear();

        try {
            PusherTasks.cancelAll();
            PusherHelper.reset();
            SdkComponents instance = SdkComponents.instance;
            instance.getAnalyticsService().sendAnalyticsDataToLoggos(true);
            instance.getConsumerManager().logout();
            com.evdedex.infra.BackgroundWork.brandMovedToBackground(brandId);

            // The acknowledged-conversation cleaner is cleared only when the accounts controller
            // no longer holds this brand.
            if (!brandManager.hasBrand(brandId)) {
                dataStore.getAcknowledgedCleaner().clear();
            }
        } catch (Exception ex) {
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_0000006C, "moveToBackground: Failed to clear acknowledged conversations", ex);
        }

        connectionHandler.pauseBrand(brandId, droppedTimestamp);
    }

    /**
     * initBrand runs before resumeBrand so the brand is active with the new credentials when the
     * connection resumes. Dialogs are fetched from the server only when the conversation is closed
     * or missing and the credentials are of type AUTH.
     */
    public void moveToForeground(String brandId, AuthCredentials authCredentials, ConversationViewParams conversationViewParams) {
        Logger.INSTANCE.debug("Messaging", "moveToForeground: brandId = " + brandId);
        inForeground = true;

        initBrand(brandId, authCredentials, conversationViewParams);

        connectionHandler.resumeBrand(brandId);

        if (isConversationClosed(brandId)) {
            if (authCredentials.getAuthType() == AuthType.AUTH) {
                new ConversationApi(MessagingManager.getInstance().getSdk()).fetchDialogs(brandId);
            }
        }
    }

    /**
     * With no application context nothing is posted. When stop events are disabled, a stop
     * (isTyping false) is dropped. Otherwise the agent's details are copied into a new
     * AgentDetails and posted; a null info posts null.
     */
    public void updateTypingInfo(UserDetails info, boolean isTyping) {
        Context context = SdkComponents.instance.getApplicationContext();
        if (context == null) {
            return;
        }

        if (!FeatureFlags.getBoolean(com.evdedex.infra.messaging.MessagingBooleans.typingStopEventsEnabled) && !isTyping) {
            return;
        }

        AgentDetails agent = null;
        if (info != null) {
            agent = new AgentDetails();
            agent.userName = info.getUserName();
            agent.userEmail = info.getEmail();
            agent.userPhone = info.getPhoneNumber();
            agent.userCompany = info.getUserCompany();
            agent.userAvatar = info.getProfileImage();
            agent.userLocale = info.getUserLocale();
        }
        uiEventNotifier.postMessage(agent);
    }

    /**
     * Uses only the dialog-state check; the socket and conversation checks from
     * checkSendAvailability are not applied here.
     */
    public boolean canSendMessage() {
        Dialog dialog = dialogStore.getActiveDialog();
        FlowFailure result = checkDialogState(dialog);
        return result == null;
    }

    public void unsubscribe(String brandId) {
        connectionHandler.unsubscribeBrand(brandId);
    }

    /**
     * Starts the delete chain: after deleteAllData reports, clearDataForBrand deletes the dialogs,
     * then the conversations, then releases the in-memory conversations.
     */
    public void clearAllConversationData(String brandId) {
        Logger.INSTANCE.debug("Messaging", "clearAllConversationData");
        DatabaseCommand command = dataStore.deleteAllData(brandId);
        command.setResultCallback((DatabaseCommand.ResultCallback<Integer>) integer -> clearDataForBrand(brandId, integer));
        command.execute();
    }

    /**
     * Refuses while the brand's conversation is open and returns false. Otherwise messages, dialog
     * history and closed conversations are deleted by three separate commands that do not wait on
     * one another, each logging its removed count. True means they were executed.
     */
    public boolean clearHistory(String brandId) {
        if (conversationStore.isOpen(brandId)) {
            Logger.INSTANCE.warn("Messaging", "clearHistory: There is an open conversation. Cannot clear history");
            return false;
        }

        DatabaseCommand messagesCommand = dataStore.deleteHistory(brandId);
        messagesCommand.setResultCallback((DatabaseCommand.ResultCallback<Integer>) integer -> Logger.INSTANCE.debug("Messaging", "clearHistory: Removed " + integer + " messages"));
        messagesCommand.execute();

        DatabaseCommand dialogsCommand = dialogStore.deleteDialogsHistory(brandId);
        dialogsCommand.setResultCallback((DatabaseCommand.ResultCallback<Integer>) integer -> Logger.INSTANCE.debug("Messaging", "clearHistory: Removed " + integer + " dialogs"));
        dialogsCommand.execute();

        DatabaseCommand conversationsCommand = conversationStore.deleteClosedByTarget(brandId);
        conversationsCommand.setResultCallback((DatabaseCommand.ResultCallback<Integer>) integer -> Logger.INSTANCE.debug("Messaging", "clearHistory: Removed " + integer +" conversations"));
        conversationsCommand.execute();

        return true;
    }

    /**
     * Passes every argument straight to FetchDataCommand, which reports through the given
     * callback.
     */
    public void fetchDataFromServer(String brandId, String accountSession, String accountVersion, PushType type, AuthCredentials creds, ResponseCallback<Void, Exception> callback) {
        new FetchDataCommand(this, brandId, accountSession, accountVersion, type, creds, callback).execute();
    }

    public FlowFailure closeDialog(String brandId) {
        // brandId is passed for both arguments of the availability check; a failure there is
        // returned before anything is closed.
        FlowFailure failure = checkSendAvailability(brandId, brandId);
        if (failure != null) return failure;

        Dialog dialog = dialogStore.getActiveDialog();
        // Closes just the active dialog when one is open and DialogHelper allows it. Otherwise the
        // whole conversation is closed.
        boolean shouldCloseDialog = dialog != null && dialog.isOpen() && DialogHelper.isEnabled();

        if (shouldCloseDialog){
            final CloseDialogCommand closeCommand = new CloseDialogCommand(dialogStore, dialog.getDialogId(),
                    brandManager.getConnectionUrl(brandId));
            closeCommand.setResultCallback(new ResponseCallback<Integer, Exception>() {
                @Override
                public void onSuccess(Integer data) {
                    closeCommand.setResultCallback(null);
                }

                @Override
                public void onError(Exception exception) {
                    // The exception message is read as a decimal HTTP status, so "400" falls back
                    // to closing the whole conversation while any other number only clears the
                    // callback.
                    if (Integer.parseInt(exception.getMessage()) == HttpURLConnection.HTTP_BAD_REQUEST){
                        Logger.INSTANCE.error("Messaging", ErrorCode.ERR_00000074, "Failed to close dialog due to an error (with code 400), closing the whole conversation.", exception);
                        new CloseConversationCommand(conversationStore, brandId, brandManager.getConnectionUrl(brandId)).execute();
                    }
                    closeCommand.setResultCallback(null);
                }
            });
            closeCommand.execute();
        } else {
            new CloseConversationCommand(conversationStore, brandId, brandManager.getConnectionUrl(brandId)).execute();
        }
        // null is returned once a close command is executed, before its outcome is known.
        return null;
    }

    /**
     * One cleanup call per file kind, each with its own configured type value and its own limit
     * from StoredFileLimits.
     */
    public void removeOlderFiles(String brandId) {
        // Always calls fileTransferManager directly, whether or not serviceEnabled is set.
        Logger.INSTANCE.debug("Messaging", "removeMultipleOlderFiles without service");
        fileTransferManager.removeOlderFiles(brandId, imageFileType, StoredFileLimits.maxStoredImages());
        fileTransferManager.removeOlderFiles(brandId, documentFileType, StoredFileLimits.maxStoredDocuments());
        fileTransferManager.removeOlderFiles(brandId, voiceFileType, StoredFileLimits.maxStoredVoiceMessages());
    }

    public void connectBrand(String brandId, AuthCredentials authCredentials, ConversationViewParams conversationViewParams) {
        connect(brandId, authCredentials, conversationViewParams, false);
    }

    /**
     * initBrand runs first so the brand is active with its credentials and view params before the
     * connection handler connects it. sync is passed through unchanged; connectBrand uses false.
     */
    public void connect(String brandId, AuthCredentials authCredentials, ConversationViewParams conversationViewParams, boolean sync) {
        initBrand(brandId, authCredentials, conversationViewParams);

        Logger.INSTANCE.debug("Messaging", "Connecting to brand " + brandId);
        connectionHandler.connectBrand(brandId, sync);
    }

    /**
     * Re-send an unsent message. Checks that the dialog exists and is open.
     *
     * @param time the original message time, or -1
     * @return -1 if the resend was started, otherwise the id of a string resource telling why it was not
     */
    public int resendMessage(final String eventId, final String dialogId,
                             final long time, final ChatMessage.MessageType type) {

        // The id "TEMP_DIALOG" skips the closed-dialog check, so a message on a temporary dialog
        // still goes on to the lookup. processResend then stops if no dialog is found.
        if (isDialogClosed(dialogId) && !"TEMP_DIALOG".equals(dialogId)) {
            Logger.INSTANCE.info("Messaging", "Resend message- conversation does not exists or closed.");
            return com.evdedex.infra.R.string.resend_conversation_closed;
        }

        if (ChatMessage.MessageType.isMasked(type)){
            Logger.INSTANCE.info("Messaging", "Resend message- message is masked, resend is not available.");
            return com.evdedex.infra.R.string.resend_message_masked;
        }

        // The message is loaded asynchronously and processResend does the actual resend in the
        // callback. -1 is returned as soon as the lookup is executed.
        DatabaseCommand command = dataStore.getMessageAsync(eventId);
        command.setResultCallback((DatabaseCommand.ResultCallback<ChatMessage>) msg -> processResend(dialogId, type, eventId, time, msg));
        command.execute();

        return -1;
    }

    /**
     * With the service, an Intent with action type 2 carries the file, row and conversation ids.
     * Without it, fileTransferManager downloads directly; a failure logs and shows a toast, and
     * success only logs.
     */
    public void startFileDownload(FileType fileType, String brandId, String targetId, String fileUri,
                                  long messageRowId, long fileRowId, String conversationId) {
        final Context context = SdkComponents.instance.getApplicationContext();

        if (serviceEnabled) {
            Logger.INSTANCE.debug("Messaging", "startUploadPhoto: uploading photo using a service");

            Intent intent = new Intent(context, BackgroundActionsService.class);
            intent.putExtra("extra_action_type", 2);
            intent.putExtra("extra_file_type", fileType.ordinal());
            intent.putExtra("service_extra_brand_id", brandId);
            intent.putExtra("service_extra_target_id", targetId);
            intent.putExtra("service_extra_file_uri", fileUri);
            intent.putExtra("service_extra_file_row_id", fileRowId);
            intent.putExtra("service_extra_message_row_id", messageRowId);
            intent.putExtra("extra_conversation_id", conversationId);

            context.startService(intent);
        } else {
            fileTransferManager.startDownload(fileType, brandId, targetId, fileUri, messageRowId, fileRowId, conversationId, new FileTransferManager.DownloadListener() {
                @Override
                public void onFailedDownload(Throwable e) {
                    Logger.INSTANCE.debug("Messaging", "onFailedDownload! ", e);
                    // The toast is posted to the handler from getMainHandler() rather than shown from the
                    // callback's own thread, since Toast needs a thread with a Looper.
                    SdkComponents.instance.getMainHandler().post(() -> Toast.makeText(SdkComponents.instance.getApplicationContext(), com.evdedex.infra.R.string.file_download_failed, Toast.LENGTH_LONG).show());
                }

                @Override
                public void onDoneDownload() {
                    Logger.INSTANCE.debug("Messaging", "onDoneDownload!");
                }
            });
        }
    }

    /**
     * @see MessagingController#resendMessage(String, String, long, ChatMessage.Type)
     */
    public int resendMessageWithDefaultTime(final String eventId, final String dialogId, final ChatMessage.MessageType type) {
        // Passes -1 as the original message time, the value the resendMessage contract allows for
        // an unknown time.
        return resendMessage(eventId, dialogId, -1, type);
    }

    /**
     * Without an active dialog, the form is marked ERROR both on the form and through
     * updateFormStatus, reaching the data store through MessagingManager's SDK. No token command
     * is sent in that case.
     */
    public void generateUploadToken(final String targetId, final String brandId, final String invitationId) {
        Dialog activeDialog = dialogStore.getActiveDialog();
        if (activeDialog ==  null){
            Logger.INSTANCE.error("Messaging", ErrorCode.ERR_0000006E, "Failed to generate upload token, there's no active dialog!");
            MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setStatus(InvitationState.Status.ERROR);
            MessagingManager.getInstance().getSdk().dataStore.updateFormStatus(MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId), AcceptStatus.ERROR);
            return;
        }

        new SendUploadTokenCommand(brandManager.getConnectionUrl(brandId), targetId, activeDialog.getDialogId(), invitationId, new ResponseCallback<Object, Throwable>() {
            @Override
            public void onSuccess(Object data) {
                // The success payload is read as a FormResponse. Its submission id and form URL
                // are saved before the form is read back, so the broadcast carries the URL just
                // stored.
                dataStore.formStore.saveForm(invitationId, ((FormResponse) data).submissionId, ((FormResponse) data).formUrl);

                InvitationState form = dataStore.formStore.findForm(invitationId);
                if(form == null) {
                    Logger.INSTANCE.debug("Messaging", "no form was found ");
                    return;
                }

                String formUrl = form.getUrl();
                Logger.INSTANCE.debug("Messaging", "url = " + Logger.INSTANCE.mask(formUrl));

                Bundle bundle = new Bundle();
                bundle.putString("url", formUrl);
                bundle.putString("invitation_id", invitationId);
                bundle.putString("form_title", form.getTitle());
                Logger.INSTANCE.debug("Messaging", "Sending PCI update invitationId = " + Logger.INSTANCE.mask(invitationId) + " form title : " + Logger.INSTANCE.mask(form.getTitle()));
                // The URL, invitation id and form title go out as a local broadcast under
                // BROADCAST_UPDATE_FORM_URL. The log lines above pass these values through
                // Logger's mask.
                com.evdedex.infra.utils.LocalBroadcast.send("BROADCAST_UPDATE_FORM_URL", bundle);
            }

            @Override
            public void onError(Throwable exception) {
                Logger.INSTANCE.warn("Messaging", "an error during generating OTK", exception);
                // A token failure marks the form ERROR the same two ways as the missing-dialog
                // case.
                MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId).setStatus(InvitationState.Status.ERROR);
                MessagingManager.getInstance().getSdk().dataStore.updateFormStatus(MessagingManager.getInstance().getSdk().dataStore.formStore.findForm(invitationId), AcceptStatus.ERROR);
            }
        }).execute();
    }

    public void sendSurveyAnswer(String dialogId, String pathToImage, int width, int height) {
        // The connection URL is looked up with the dialog id as the key before the upload command
        // runs with the image path and size.
        new UploadFileCommand(brandManager.getConnectionUrl(dialogId), pathToImage, width, height).execute();
    }

    public Context getContext() {
        return SdkComponents.instance.getApplicationContext();
    }

    /**
     * Sends the status of a form's event to the agent: by position, the brand, the conversation id,
     * the dialog id and the event's sequence.
     */
    public void sendFormAnswer(String dialogId, String brandId, String formTitle, int status, AcceptStatus acceptStatus, JsonArrayHolder jsonFormFields) {
        // Here too the connection URL is looked up with the dialog id as the key; the other
        // arguments go to DeliveryStatusUpdateCommand unchanged.
        new DeliveryStatusUpdateCommand(brandManager.getConnectionUrl(dialogId), dialogId, brandId, formTitle,
                status, acceptStatus, jsonFormFields).execute();
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    /**
     * With the service, an Intent with action type 1 carries the path, caption and camera flag.
     * Without it, fileTransferManager uploads directly; a failure logs and shows a toast on the
     * main handler, and success only logs.
     */
    public void startUploadPhoto(FileType fileType, String brandId, String targetId, String pathToImage, String captionText, boolean imageFromCamera) {
        final Context context = SdkComponents.instance.getApplicationContext();

        if (serviceEnabled) {
            Logger.INSTANCE.debug("Messaging", "startUploadPhoto: uploading photo using a service");

            Intent intent = new Intent(context, BackgroundActionsService.class);
            intent.putExtra("extra_action_type", 1);
            intent.putExtra("extra_file_type", fileType.ordinal());
            intent.putExtra("service_extra_brand_id", brandId);
            intent.putExtra("service_extra_target_id", targetId);
            intent.putExtra("service_extra_file_uri", pathToImage);
            intent.putExtra("service_extra_file_caption", captionText);
            intent.putExtra("service_extra_image_from_camera", imageFromCamera);

            context.startService(intent);
        } else {
            Logger.INSTANCE.debug("Messaging", "startUploadPhoto: uploading photo without a service");
            fileTransferManager.startUpload(fileType, brandId, targetId, pathToImage, captionText, imageFromCamera, new FileTransferManager.UploadListener() {
                @Override
                public void onDoneUpload() {
                    Logger.INSTANCE.debug("Messaging", "onDoneUpload!");
                }

                @Override
                public void onFailedUpload(Throwable e) {
                    Logger.INSTANCE.debug("Messaging", "onFailedUpload! ", e);
                    SdkComponents.instance.getMainHandler().post(() -> Toast.makeText(SdkComponents.instance.getApplicationContext(), com.evdedex.infra.R.string.file_upload_failed, Toast.LENGTH_LONG).show());
                }
            });
        }
    }

    public void resendForm(String resendFormInviteId) {
        // A null event id makes submitPciForm send a new SendFormCommand rather than reuse an
        // earlier event.
        submitPciForm(resendFormInviteId, null);
    }

    public ConversationViewParams getConversationViewParams() {
        return conversationViewParams;
    }

    public void sendTextMessage(String targetId, String brandId, final String message, JsonArrayHolder jsonVisibleFormFields) {
        // Nothing is sent when the brand has no account or the prepared sent text is empty; for
        // example "" yields an empty sent text and only a log line.
        ConsumerAccount account = getConsumerAccount(brandId);
        MaskedMessage info = account != null ? account.prepareMessage(message, true) : null;
        if (info != null && !TextUtils.isEmpty(info.getSentText())) {
            new SendMessageCommand(this, targetId, brandId, info, jsonVisibleFormFields)
                    .execute();

        } else {
            Logger.INSTANCE.info("Messaging", "cannot send empty message");
        }
    }

    public LpPreferences getPreferences() {
        return SdkComponents.instance.getPreferences();
    }

    public void sendFormMessage(String targetId, String brandId, String message, String formTitle, String statusVisibleFormFields, String fileId, String fileFormat, String invitationId) {
        // With no account for the brand the form message is dropped without a log.
        ConsumerAccount account = getConsumerAccount(brandId);
        if (account == null) {
            return;
        }
        MaskedMessage correctMessageAccountObj = account.prepareMessage(message, true);
        new SendMessageWithURLCommand(this, targetId, brandId, correctMessageAccountObj, formTitle, statusVisibleFormFields, fileId, fileFormat, invitationId)
                .execute();
    }

    /** The conversation list's view type of a file message: its message type's. */
    public int getFileViewType(String eventId, String dialogId, String sessionId, ChatMessage.MessageType type) {
        // Only type affects the result: it is the enum ordinal, so reordering the MessageType
        // constants changes the returned view types.
        return type.ordinal();
    }

    public FileTransferManager getFileTransferManager() {
        return fileTransferManager;
    }

    public void sendRating(String brandId, UserProfile userProfile){
        new SendSetUserProfileCommand(this, brandId, userProfile).execute();
    }

    public Notification.Builder getForegroundNotificationBuilder() {
        return foregroundNotificationBuilder;
    }

    /**
     * Forwards the service start for the brand to the connection handler.
     */
    public void onServiceStarted(String brandId) {
        Logger.INSTANCE.debug("Messaging", "serviceStarted: brandId = " + brandId);
        connectionHandler.startService(brandId);
    }

    public Notification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Forwards the service stop for the brand to the connection handler.
     */
    public void onServiceStopped(String brandId) {
        Logger.INSTANCE.debug("Messaging", "serviceStopped: brandId = " + brandId);
        connectionHandler.stopService(brandId);
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setConversationViewParams(ConversationViewParams conversationViewParams) {
        Logger.INSTANCE.debug("Messaging", "Setting conversation view params : " + conversationViewParams);
        this.conversationViewParams = conversationViewParams;
    }

    public String getInProgressUploadMessageRowIds() {
        // Reads the in-progress uploads from fileTransferManager directly, even when uploads go
        // through the service.
        Logger.INSTANCE.debug("Messaging", "getInProgressUploadMessageRowIdsString: direct call (no service)");
        return fileTransferManager.getInProgressUploadMessageRowIds();
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /**
     * With no account, the message comes back unmasked: the same string as both texts, flag false
     * and null for the last value.
     */
    public MaskedMessage getAccountInfo(String brandId, String message) {
        ConsumerAccount accountInfo = getConsumerAccount(brandId);
        if (accountInfo == null) {
            return new MaskedMessage(message, message, false, null);
        }
        return accountInfo.prepareMessage(message, true);
    }

    public void setInForeground(boolean inForeground) {
        // Assigns the static field through this, so the change is seen by every instance.
        this.inForeground = inForeground;
    }

    /**
     * Package-private. The brand's account is checked only while nothing is cached; it supplies
     * the secure flag, and the account is built with the default names from loadStrings. Later
     * calls return the cached account whatever brandId they pass.
     */
    ConsumerAccount getConsumerAccount(String brandId) {
        if (consumerAccount == null) {
            if (brandManager.getAccount(brandId) == null) {
                Logger.INSTANCE.info("Messaging", "Missing account for a consumer. SDK may not be initialized for brandId: " + brandId);
                return null;
            }
            boolean secure = brandManager.getAccount(brandId).isSecure();
            consumerAccount = new ConsumerAccount(secure, defaultAgentName, defaultConsumerName);
        }
        return consumerAccount;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public SubscriptionManager getNotificationHelper() {
        return notificationHelper;
    }

    public void sendCustomerInfo(String brandId, String info){
        // Runs UnregisterPusherCommand with this controller, the brand and the given string;
        // clearSession passes the new consumer id here.
        new UnregisterPusherCommand(this, brandId, info).execute();
    }

    /**
     * The SDK's lifecycle: OPEN until the SDK is shut down.
     */
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * volatile, so any thread reading getState sees the latest written value; only the OPEN
     * initializer is shown assigning it.
     */
    public static class Lifecycle {
        private volatile com.evdedex.infra.LifecycleState state = com.evdedex.infra.LifecycleState.OPEN;

        public com.evdedex.infra.LifecycleState getState() {
            return state;
        }
    }
}
