package app.messaging;

/**
 * Reasons FlowValidator.sendMessageWithCallback can return for a failed flow.
 */
public enum FlowFailure
{
    NO_NETWORK,
    NOT_ACTIVE,
    POST_SURVEY_IN_PROGRESS
}
