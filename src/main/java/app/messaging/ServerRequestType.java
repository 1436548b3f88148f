package app.messaging;

/**
 * Five server request kinds, from reading the clock to fetching a user.
 */
public enum ServerRequestType
{
    GET_CLOCK,
    QUERY_MESSAGES,
    SUBSCRIBE,
    UN_SUBSCRIBE,
    GET_USER
}
