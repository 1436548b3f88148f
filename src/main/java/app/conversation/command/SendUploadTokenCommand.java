package app.conversation.command;

import com.evdedex.infra.b;
import com.evdedex.infra.e0.c;
import com.evdedex.infra.f_2;
import com.evdedex.infra.i0.d.n;

import app.sdk.api.network.UploadTokenRequest;

/**
 * Wraps the caller's callback so each outcome is logged alongside delivery.
 */
public class SendUploadTokenCommand implements b
{

    private f_2<Object, Throwable> callback;
    private String method;
    private String url;
    private String token;
    private String body;

    public SendUploadTokenCommand(String url, String body, String method, String token, f_2<Object, Throwable> callback)
    {
        this.url = url;
        this.method = method;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        // UploadTokenRequest takes method before body, the reverse of this constructor's order.
        UploadTokenRequest request = new UploadTokenRequest(url, method, body, token);
        request.setResponseCallback(new f_2<Object, Throwable>()
        {
            @Override
            public void a(Object object)
            {
                // The caller's callback runs before the success log. On failure the error is
                // logged first, then passed on.
                callback.a(object);
                c.e.b("SendGenUploadTokenCmd", "onSuccess with value: " + object);
            }

            @Override
            public void b(final Throwable e)
            {
                c.e.r("SendGenUploadTokenCmd", "an error in parsing", e);
                callback.b(e);
            }
        });
        n.c().i(request);
    }
}
