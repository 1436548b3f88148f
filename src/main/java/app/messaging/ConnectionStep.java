package app.messaging;

/**
 * Connection stages passed to onConnectionStep; two are deprecated.
 */
public enum ConnectionStep
{
    CSDS,
    IDP,
    @Deprecated VERSION,
    OPEN_SOCKET,
    @Deprecated INVALID_CERTIFICATE,
    CLOSING_SOCKET
}
