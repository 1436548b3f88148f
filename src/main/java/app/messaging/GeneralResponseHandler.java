/*
 * Picks a handler for incoming general socket messages. Conversation change notifications and
 * messaging event notifications each get a handler built around the MessagingController passed in;
 * other types get null.
 */
package app.messaging;

import app.conversation.data.notification.ConversationChangeNotification;
import app.conversation.data.notification.MessagingEventNotification;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import com.evdedex.infra.network.socket.GeneralMessageHandler;

public class GeneralResponseHandler extends GeneralMessageHandler
{
    private final MessagingController messaging;

    /**
     * Package-private; the single controller it holds is passed to every handler it creates.
     */
    GeneralResponseHandler(MessagingController messaging)
    {
        this.messaging = messaging;
    }

    /**
     * A new handler is built on each call. The conversation change type is a literal string, while
     * the messaging event type comes from MessagingEventNotification.Companion.getType(). Unknown
     * types are logged as errors before null is returned.
     */
    @Override
    protected ResponseHandler handlerFor(String messageType)
    {
        if ("cqm.ExConversationChangeNotification".equals(messageType))
        {
            Logger.INSTANCE.debug("FLOW_RESPONSES_GeneralMessagingResponseHandler", "Creating general response - ExConversationChangeNotification - for message type :" + messageType);
            return ConversationChangeNotification.create(this.messaging);
        }

        else if (messageType.equals(MessagingEventNotification.Companion.getType()))
        {
            Logger.INSTANCE.debug("FLOW_RESPONSES_GeneralMessagingResponseHandler", "Creating general response - MessagingEventNotification - for message type :" + messageType);
            return MessagingEventNotification.Companion.create(this.messaging);
        }

        else
        {
            Logger.INSTANCE.error("FLOW_RESPONSES_GeneralMessagingResponseHandler", ErrorCode.ERR_000000BC,"Couldn't find general response for message type :" + messageType);
            return null;
        }
    }
}
