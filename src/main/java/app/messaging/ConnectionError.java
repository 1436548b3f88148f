/*
 * Kinds of connection failure passed to onConnectionError callbacks.
 */
package app.messaging;

public enum ConnectionError
{
    IDP,
    CSDS,
    INVALID_CERTIFICATE,
    SOCKET,
    TIMEOUT,
    INVALID_SDK_VERSION,
    UNKNOWN
}
