/*
 * Returns String.valueOf of the properties, so a null argument yields the string "null".
 */
package app.sdk.messaging.connection;

/**
 * Turns a brand's client properties into the value of the socket's Client-Properties header.
 */
public class ClientPropertiesEncoder {
    public String encode(Object clientProperties) {
        return String.valueOf(clientProperties);
    }
}
