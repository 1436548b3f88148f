/*
 * Turns an HttpRequest into an OkHttp call and runs it asynchronously. Each dispatch derives a
 * client from one shared OkHttpClient, adding the request's timeout and, when pins are given, a
 * pinner for the URL's host. The response body is read in full, and then the status decides
 * between onSuccess and onError. A request that cannot be built fails at once, on the calling
 * thread.
 */
package com.evdedex.infra.network.http;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.request.HttpRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends HTTP requests in the background. A 2xx response hands its body to onSuccess; any other
 * status fails with "response code: N body: B"; a network or TLS failure (a pinning mismatch is
 * SSLPeerUnverifiedException) fails with its own exception.
 */
public final class RequestDispatcher {
    private static final String TAG = "RequestDispatcher";
    /**
     * Derived clients share this base client's connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private RequestDispatcher() {
    }

    public static void dispatch(HttpRequest request) {
        ResponseCallback<String, ? super Exception> callback = request.getCallback();
        Call call;
        try {
            // callTimeout bounds the whole call, from connecting to reading the body, in the
            // request's milliseconds.
            OkHttpClient.Builder builder = client.newBuilder().callTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
            if (!request.getCertificates().isEmpty()) {
                // Pins apply only to the URL's own host; an unparsable URL throws
                // IllegalArgumentException, which is handled below.
                String host = okhttp3.HttpUrl.get(request.getUrl()).host();
                builder.certificatePinner(new CertificatePinner.Builder()
                        .add(host, request.getCertificates().toArray(new String[0])).build());
            }
            call = builder.build().newCall(request.build());
        } catch (IllegalArgumentException e) {
            Logger.INSTANCE.warn(TAG, "dispatch: bad request " + request.getUrl(), e);
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // Try-with-resources closes the body so its connection is released; a read failure
                // is reported like a network failure.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (callback == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(new Exception("Request failed, response code: " + response.code() + " body: " + body));
                }
            }
        });
    }
}
