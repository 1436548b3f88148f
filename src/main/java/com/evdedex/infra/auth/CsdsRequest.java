/*
 * Looks up an account's service base URIs from the given host and returns them as a map from
 * service name to base URI. execute requests the account's baseURI.json; the inline callback
 * checks for a non-empty baseURIs array, and parseBaseUris turns its entries into the map. An
 * empty body, a missing or empty array and malformed JSON each go to onError instead.
 */
package com.evdedex.infra.auth;

import android.text.TextUtils;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsdsRequest implements RequestTask{

    /**
     * Must be non-null, because both callback paths call it without a check.
     */
    private ResponseCallback<HashMap<String,String>, Exception> callback;
    private String accountId;
    private List<String> headers;
    private String csdsHost;

    public CsdsRequest(String iCsdsHost,String iAccountId, List<String> iHeaders, ResponseCallback<HashMap<String,String>, Exception> iCallback) {
        callback = iCallback;
        accountId = iAccountId;
        headers = iHeaders;
        csdsHost = iCsdsHost;
    }

    /**
     * Each array element adds one entry keyed by its service field; optString yields an empty
     * string for a missing field, and a repeated service name keeps the last URI.
     */
    private HashMap<String, String> parseBaseUris(JSONArray baseUris) {
        HashMap<String,String> baseUrisMap = new HashMap<>(baseUris.length());
        for (int i = 0; i < baseUris.length(); ++i) {
            JSONObject cur = baseUris.optJSONObject(i);
            String service = cur.optString("service");
            String url = cur.optString("baseURI");
            Logger.INSTANCE.debug("CSDSRequest", "serviceName: " + service + " : " + url);

            baseUrisMap.put(service, url);
        }
        return baseUrisMap;
    }


    @Override
    public void execute() {
        // The positional arguments put csdsHost first and accountId second, and the query pins
        // version 1.0.
        final String url = String.format("https://%1$s/csdr/account/%2$s/service/baseURI.json?version=1.0",csdsHost,accountId);
        HttpRequest httpRequest = new UrlHttpRequest(url);

        httpRequest.setTimeout(30000);
        httpRequest.setCertificates(headers);

        httpRequest.setCallback(new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception exception) {
                Logger.INSTANCE.warn("CSDSRequest", "CSDS failed! url = " + url + ". error: ", exception);
                callback.onError(exception);
            }

            @Override
            public void onSuccess(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject resp = new JSONObject(s);
                        JSONArray baseUris;
                        baseUris = resp.optJSONArray("baseURIs");
                        // A response without baseURIs, or with an empty array, is reported as an
                        // unknown brand along with the URL.
                        if (baseUris == null || baseUris.length() == 0) {
                            callback.onError(new Exception("CSDS response: Brand not found. url = " + url));
                        } else {
                            HashMap<String,String> baseURIList = parseBaseUris(baseUris);
                            callback.onSuccess(baseURIList);
                        }
                    } catch (JSONException e) {
                        // Only JSON parsing errors are caught here, and they reach the caller
                        // unchanged.
                        callback.onError(e);
                    }
                } else {
                    callback.onError(new Exception("CSDS response: csdsString is empty"));
                }
            }
        });

        RequestDispatcher.dispatch(httpRequest);
    }
}
