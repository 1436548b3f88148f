/*
 * Sends a batch of JSON log records to a Loggos endpoint on a given domain as one POST.
 * uploadReport checks its input, packs the records into a JSON array body, attaches the
 * certificate list and hands the request to RequestDispatcher. The result comes back through
 * UploadCallback, which logs it and forwards it to the optional caller Callback.
 */
package com.evdedex.infra.loggos;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonArrayBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoggosUploader {

    public interface Callback {
        void onSuccess(String response);

        void onFailure(@NonNull List<? extends JSONObject> messages, @NonNull Throwable error);
    }

    public void uploadReport(@NonNull String domain,
                             @NonNull List<? extends JSONObject> messages,
                             @NonNull List<String> certificates,
                             @Nullable Callback callback) {
        // An empty domain or message list returns at once without calling any callback, so callers
        // cannot rely on onFailure for this case.
        if (domain.isEmpty() || messages.isEmpty()) {
            Logger.INSTANCE.warn("LoggosUploader", "Domain or Message is empty. Did not send log to Loggos.");
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (JSONObject o : messages) {
            jsonArray.put(o);
        }

        // The domain becomes the host of an https URL with path /api/loggos/log/, and
        // appName=messaging_SDK_Android is added as the only query parameter.
        String baseUrl = String.format("https://%s/api/loggos/log/", domain);
        Uri uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("appName", "messaging_SDK_Android")
                .build();

        PostHttpRequest request = new PostHttpRequest(uri.toString());
        request.setBody(new JsonArrayBody(jsonArray));
        request.setCertificates(certificates);
        request.setCallback(new UploadCallback(callback, messages));

        RequestDispatcher.dispatch(request);
    }

    /**
     * Keeps the original messages so that a failure hands back the same batch that was not
     * delivered. With a null callback both outcomes are only logged.
     */
    static final class UploadCallback implements ResponseCallback<String, Throwable> {

        final List messages;
        final Callback callback;

        UploadCallback(Callback c, List messageList) {
            callback = c;
            messages = messageList;
        }

        @Override
        public void onError(Throwable error) {
            Logger.INSTANCE.error("LoggosUploader", "Error uploading report to Loggos.", error);

            if (callback != null) {
                callback.onFailure(messages, error);
            }
        }

        @Override
        public void onSuccess(String response) {
            Logger.INSTANCE.info("LoggosUploader", "Successfully uploaded report to Loggos.");

            if (callback != null) {
                callback.onSuccess(response);
            }
        }
    }
}
