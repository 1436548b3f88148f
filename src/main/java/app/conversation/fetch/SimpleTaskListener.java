/*
 * Result callback for simple tasks: success, or failure with a request type.
 */
package app.conversation.fetch;

import app.messaging.ServerRequestType;

public interface SimpleTaskListener {

    void onSuccess();

    void onFailure(ServerRequestType requestType, Throwable throwable);

}
