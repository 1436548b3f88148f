/*
 * Holds one form invitation: the identifying fields are fixed when it is built, while the
 * submission id, URL, token and status are filled in or changed later through setters. A new
 * invitation starts as PENDING. Its status moves only when setStatus is called, and nothing here
 * checks the order of the changes.
 */
package app.conversation;

/**
 * A secure form the agent invited the consumer to fill: its ids, title, the form's URL and its
 * status. getConversationId is the id of the conversation's target (the brand) the form was sent in.
 */
public class InvitationState {

    /**
     * Nothing in this class limits which status may follow which, so any value can be set at any
     * time.
     */
    public enum Status {
        PENDING,
        VIEWED,
        SUBMITTED,
        ABORTED,
        ERROR
    }

    /**
     * Set once in the constructor; these identify the invitation and cannot change.
     */
    private final String invitationId;
    private final String formId;
    private final String formName;
    private final String title;
    private final String conversationId;
    private final String dialogId;
    private final String eventId;
    /**
     * Null until setSubmissionId is called; url stays null until setUrl.
     */
    private String submissionId;
    private String url;
    private String token;
    private Status status = Status.PENDING;

    public InvitationState(String invitationId, String formId, String formName, String title,
                           String conversationId, String dialogId, String eventId) {
        this.invitationId = invitationId;
        this.formId = formId;
        this.formName = formName;
        this.title = title;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.eventId = eventId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getTitle() {
        return title;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
