/*
 * Performs one account authentication exchange with an identity host and reports the outcome to an
 * AuthListener. authenticate picks the request type from the credentials. sendGeneralRequest then
 * combines a URL from generateIdpRequestUrl, a JSON body from getRequestBody and fixed device
 * headers, and dispatches a POST. That POST's callback either extracts a token and hands a
 * Consumer to handleSuccess or routes the failure through sendErrorCallback. The UN_AUTH flow
 * takes two round trips: shouldAuthorizeAnonymously sends the first call to an anonymous authorize
 * endpoint, and the returned token is stored in AuthPreferences before a second call to the
 * authenticate endpoint.
 */
package com.evdedex.infra.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callback.AuthListener;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.model.types.AuthFailureReason;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonRequestBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;
import com.evdedex.infra.preferences.AuthPreferences;
import com.evdedex.infra.utils.ConsumerIdExtractor;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public final class AuthRequest {
    private final Context applicationContext;
    private final String brandId;
    private final String hostName;
    private final AuthCredentials authParameters;
    private final String sdkVersion;
    private final List<String> headers;
    private final String appName;
    private final AuthListener callback;
    /**
     * Set by cancel and cleared by authenticate; it is checked before dispatch and in
     * handleSuccess, not on the error path.
     */
    private boolean isCanceled;
    /**
     * True only from authenticate choosing UN_AUTH until the first response or error; it switches
     * generateIdpRequestUrl to the anonymous endpoint and makes onSuccess store the token and
     * resend instead of finishing.
     */
    private boolean shouldAuthorizeAnonymously;

    public AuthRequest(Context applicationContext, String brandId, String hostName, AuthCredentials authParameters, String sdkVersion, List<String> headers, String appName, AuthListener callback) {
        this.applicationContext = applicationContext;
        this.brandId = brandId;
        this.hostName = hostName;
        this.authParameters = authParameters;
        this.sdkVersion = sdkVersion;
        this.headers = headers;
        this.appName = appName;
        this.callback = callback;
    }

    /**
     * Adds client metadata headers; newlines are stripped from brandId so the applicationId header
     * value stays on one line.
     */
    private final void addRequestHeaders(final PostHttpRequest request) {
        request.addHeader("sdkVersion", this.sdkVersion);
        request.addHeader("platform", "Android");
        request.addHeader("platformVer", String.valueOf(Build.VERSION.SDK_INT));
        request.addHeader("device", Build.MODEL);
        request.addHeader("applicationId", this.brandId.replace("\n", ""));
    }

    /**
     * Pulls the status number out of an exception message: for "... response code: 503 body:
     * {...}" the text after the marker is "503 body: {...}", and the part before the first space
     * parses to 503. Without the marker the whole message is parsed, which throws on non-numeric
     * text; any failure is logged and yields null.
     */
    private final Integer extractResponseCode(String message) {
        Integer statusCode = null;
        try {
            String error = message != null ? substringAfter(message, "response code: ") : null;
            if (error != null) {
                statusCode = Integer.parseInt(substringBefore(error, ' '));
            }
        } catch (Exception exception) {
            Logger.INSTANCE.info("AuthRequest", "extractResponseCode: Failed to parse Exception message: " + exception);
        }
        return statusCode;
    }

    /**
     * Builds the endpoint for the request type. Null and any type other than UN_AUTH or AUTH fall
     * to the v1.0 signup path, and AUTH uses the default app's v2.0 authenticate path. UN_AUTH
     * uses the anonymous authorize path or the named app's v3.0 authenticate path, depending on
     * shouldAuthorizeAnonymously. On failure the listener gets reason CLIENT and null is returned.
     */
    private final String generateIdpRequestUrl(AuthType authType) {
        String url;
        try {
            if (authType == null) {
                url = String.format("https://%s/api/account/%s/%s?v=1.0", Arrays.copyOf(new Object[]{this.hostName, this.brandId, "signup"}, 3));
            } else {
                switch (authType) {
                    case UN_AUTH:
                        if (this.shouldAuthorizeAnonymously) {
                            url = String.format("https://%s/api/account/%s/anonymous/authorize", Arrays.copyOf(new Object[]{this.hostName, this.brandId}, 2));
                            break;
                        }
                        url = String.format("https://%s/api/account/%s/app/%s/%s?v=3.0", Arrays.copyOf(new Object[]{this.hostName, this.brandId, this.appName, "authenticate"}, 4));
                        break;
                    case AUTH:
                        url = String.format("https://%s/api/account/%s/app/default/%s?v=2.0", Arrays.copyOf(new Object[]{this.hostName, this.brandId, "authenticate"}, 3));
                        break;
                    default:
                        url = String.format("https://%s/api/account/%s/%s?v=1.0", Arrays.copyOf(new Object[]{this.hostName, this.brandId, "signup"}, 3));
                        break;
                }
            }
            return url;
        } catch (Exception exception) {
            Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_0000013E, "generateIdpRequestUrl: Failed to generate IDP request URL. ", exception);
            sendErrorCallback(new Exception("generateIdpRequestUrl: Failed to generate IDP request URL. " + exception), AuthFailureReason.CLIENT);
            return null;
        }
    }

    /**
     * Reads internalErrorCode from the JSON that follows "body: " in an exception message. A null
     * message, text that is not JSON, a missing key or a value that is not a String (the cast
     * throws) all end in the catch and give null.
     */
    private final Integer getInternalErrorCode(String message) {
        Integer errorCode = null;
        try {
            String json = message != null ? substringAfter(message, "body: ") : null;
            JSONObject jO = new JSONObject(json);
            String err = (String) jO.get("internalErrorCode");
            if (err != null) {
                errorCode = Integer.parseInt(err);
            }
        } catch (Exception exception) {
            Logger.INSTANCE.info("AuthRequest", "getInternalErrorCode: Failed to parse Exception message: " + exception);
        }
        return errorCode;
    }

    /**
     * Returns the JSON body for the request type, or null when no body is sent. Null and types
     * without a case give null with no callback.
     */
    private final JSONObject getRequestBody(AuthType requestType) {
        String uri;
        JSONObject requestBody = new JSONObject();
        try {
            if (requestType == null) {
                return null;
            }
            switch (requestType) {
                case UN_AUTH:
                    // UN_AUTH posts the stored token as id_token, or sends no body when none is
                    // stored.
                    String storedToken = getUnAuthToken();
                    if (TextUtils.isEmpty(storedToken)) {
                        return null;
                    }
                    requestBody.put("id_token", storedToken);
                    break;
                case AUTH:
                    // AUTH prefers authKey, sent as code together with a redirect URI; only when
                    // authKey is empty is the host app JWT sent as id_token, and with neither the
                    // listener gets AUTH_INVALID.
                    String code = authParameters != null ? authParameters.getAuthKey() : null;
                    String token = authParameters != null ? authParameters.getHostAppJwt() : null;
                    if (TextUtils.isEmpty(code)) {
                        if (TextUtils.isEmpty(token)) {
                            sendErrorCallback(new Exception("getRequestBody: Failed to authenticate. No JWT nor authKey was provided"), AuthFailureReason.AUTH_INVALID);
                            return null;
                        }
                        requestBody.put("id_token", token);
                        break;
                    } else {
                        requestBody.put("code", code);
                        // An empty or null host app redirect URI falls back to the fixed constant
                        // below.
                        if (TextUtils.isEmpty(authParameters == null ? null : authParameters.getHostAppRedirectUri())) {
                            uri = "https://redirect.example";
                        } else {
                            uri = authParameters == null ? null : authParameters.getHostAppRedirectUri();
                        }
                        requestBody.put("redirect_uri", uri);
                        break;
                    }
                default:
                    return null;
            }
            return requestBody;
        } catch (Exception exception) {
            Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_0000013D, "getRequestBody: Failed to build request body for request of type: " + requestType + ". ", exception);
            sendErrorCallback(new Exception("getRequestBody: Failed to build request body for request of type: " + requestType), AuthFailureReason.CLIENT);
            return null;
        }
    }

    /**
     * Returns the token saved by an earlier anonymous authorize, keyed by brandId, or the null
     * default when nothing is stored.
     */
    private final String getUnAuthToken() {
        AuthPreferences preferences = AuthPreferences.getInstance(this.applicationContext);
        return preferences.getAccountUnAuthToken(this.brandId, null);
    }

    /**
     * Does nothing after cancel; otherwise derives consumerId and authKey from the token and wraps
     * them with the credentials and brandId in a Consumer for onLoggedIn.
     */
    private final void handleSuccess(String jwt) {
        if (this.isCanceled) {
            return;
        }
        ConsumerIdExtractor consumerIdExtractor = ConsumerIdExtractor.INSTANCE;
        String consumerId = consumerIdExtractor.extractConsumerId(jwt);
        String authKey = consumerIdExtractor.extractAuthKey(jwt);
        Logger logger = Logger.INSTANCE;
        logger.debug("AuthRequest", "handleSuccess: Extracted consumerId: " + logger.mask(consumerId));
        if (callback == null) {
            return;
        }
        callback.onLoggedIn(new Consumer(this.authParameters, this.brandId, consumerId, authKey, jwt));
    }

    /**
     * Reports a failure to the listener. The status code is always extracted for the AuthError,
     * even when a reason is given, and any exception thrown while building or delivering the error
     * is turned into a second UNKNOWN error.
     */
    private final void sendErrorCallback(Exception exception, AuthFailureReason reason) {
        Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_0000013F, "sendErrorCallback: Sending error callback. (AuthFailureReason: " + reason + ")", exception);
        try {
            Integer errorCode = null;
            Integer errorCodeInternal = null;
            if (exception != null) {
                errorCode = extractResponseCode(exception.getMessage());
                errorCodeInternal = getInternalErrorCode(exception.getMessage());
            }
            // With no reason given, the exception is classified in this order: certificate
            // mismatch, unknown host as CLIENT, status 598 or 599 as NETWORK, 500 to 596 as
            // IDP_FAILURE, internal code 1012 as TOKEN_EXPIRED, else UNKNOWN. For example,
            // "response code: 503" becomes IDP_FAILURE.
            if (reason == null) {
                reason = exception instanceof SSLPeerUnverifiedException
                        ? AuthFailureReason.INVALID_CERTIFICATE
                        : exception instanceof UnknownHostException
                        ? AuthFailureReason.CLIENT
                        : errorCode != null && errorCode == 598 || errorCode != null && errorCode == 599
                        ? AuthFailureReason.NETWORK
                        : errorCode != null && 500 <= errorCode && errorCode <= 596
                        ? AuthFailureReason.IDP_FAILURE
                        : errorCodeInternal != null && errorCodeInternal == 1012
                        ? AuthFailureReason.TOKEN_EXPIRED
                        : AuthFailureReason.UNKNOWN;
            }
            if (callback == null) {
                return;
            }
            callback.onAuthFailed(new AuthError(reason, exception, errorCode));
        } catch (Exception callbackException) {
            // The fallback error carries the new exception and no status code, so the listener
            // still hears of the failure once.
            Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_00000140, "sendErrorCallback: Failed to send error callback: ", callbackException);
            if (callback == null) {
                return;
            }
            callback.onAuthFailed(new AuthError(AuthFailureReason.UNKNOWN, callbackException, null));
        }
    }

    /**
     * Builds and dispatches one POST for authType; the URL and body are computed before the cancel
     * check, so their own error callbacks can fire even after cancel.
     */
    private final void sendGeneralRequest(final AuthType authType) {
        PostHttpRequest request = new PostHttpRequest(generateIdpRequestUrl(authType));
        JSONObject requestBody = getRequestBody(authType);
        if (requestBody != null) {
            request.setBody(new JsonRequestBody(requestBody));
        } else if (authType == AuthType.AUTH) {
            return;
        }
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String sResponse) {
                Logger logger = Logger.INSTANCE;
                logger.debug("AuthRequest", "onSuccess " + logger.mask(sResponse));
                // An empty response body ends the exchange without calling the listener.
                if (TextUtils.isEmpty(sResponse)) {
                    return;
                }
                try {
                    JSONObject jO = new JSONObject(sResponse);
                    // AUTH and UN_AUTH responses carry the token under "token", while null and the
                    // other types read "jwt"; a missing key throws and is reported as CLIENT.
                    String jwt = authType == null ? jO.getString("jwt") : authType == AuthType.AUTH ? jO.getString("token") : (authType != AuthType.UN_AUTH ? jO.getString("jwt") : jO.getString("token"));
                    // The anonymous token is stored and then used to authenticate
                    if (authType == AuthType.UN_AUTH && shouldAuthorizeAnonymously) {
                        // Clearing the flag before resending sends the second call to the
                        // authenticate endpoint and routes its response to handleSuccess, so the
                        // anonymous step runs at most once per authenticate.
                        shouldAuthorizeAnonymously = false;
                        // The token must be stored first, because getRequestBody reads it back as
                        // id_token for the resent request.
                        AuthRequest.this.saveUnAuthToken(jwt);
                        AuthRequest authRequest = AuthRequest.this;
                        authRequest.sendGeneralRequest(authType);
                        return;
                    }
                    AuthRequest.this.handleSuccess(jwt);
                } catch (Exception exception) {
                    Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_0000013C, "getHttpPostRequest: Failed to parse response: ", exception);
                    shouldAuthorizeAnonymously = false;
                    AuthRequest.this.sendErrorCallback(new Exception("getHttpPostRequest: Failed to parse response"), AuthFailureReason.CLIENT);
                }
            }

            @Override
            public void onError(Exception exception) {
                Logger.INSTANCE.error("AuthRequest", "Error: idp url = " + request.getUrl() + ". Exception ", exception);
                // For UN_AUTH failures the anonymous flag is cleared. If the message contains
                // "2001" while a token is stored, that token is blanked and USER_EXPIRED is
                // reported, so a later UN_AUTH attempt finds no stored token.
                if (exception != null && authType == AuthType.UN_AUTH) {
                    shouldAuthorizeAnonymously = false;
                    String exceptionMessage = exception.getMessage();
                    if (!TextUtils.isEmpty(exceptionMessage) && exceptionMessage.contains("2001") && !TextUtils.isEmpty(getUnAuthToken())) {
                        AuthRequest.this.saveUnAuthToken("");
                        AuthRequest.this.sendErrorCallback(exception, AuthFailureReason.USER_EXPIRED);
                        return;
                    }
                }
                // All other failures pass a null reason, leaving the classification to
                // sendErrorCallback.
                AuthRequest.this.sendErrorCallback(exception, null);
            }
        });
        // Once cancel has run nothing is sent, so the response callback attached above never
        // fires.
        if (!isCanceled) {
            // The headers list from the constructor is passed to setCertificates rather than added
            // as HTTP headers; the client metadata headers are added just before dispatch.
            request.setCertificates(this.headers);
            Logger.INSTANCE.debug("AuthRequest", "sendGeneralRequest: IDP request url : " + request.getUrl());
            request.setTimeout(30000);
            addRequestHeaders(request);
            RequestDispatcher.dispatch(request);
        }
    }

    /**
     * A null token is ignored; an empty string is stored as given, and getUnAuthToken then reports
     * it as empty.
     */
    private final void saveUnAuthToken(String token) {
        if (token == null) {
            return;
        }
        AuthPreferences preferences = AuthPreferences.getInstance(this.applicationContext);
        preferences.saveAccountUnAuthToken(this.brandId, token);
    }

    /**
     * A missing credentials object defaults to UN_AUTH; a null type from the credentials or a type
     * without a case is reported as AUTH_INVALID. Resetting isCanceled lets the same instance run
     * again after cancel.
     */
    public final void authenticate() {
        AuthType authType = AuthType.UN_AUTH;
        isCanceled = false;
        if (authParameters != null) {
            authType = authParameters.getAuthType();
        }
        if (authType != null) {
            switch (authType) {
                case UN_AUTH:
                    // Only UN_AUTH arms the anonymous authorize step; it then shares the send path
                    // with AUTH and SIGN_UP.
                    shouldAuthorizeAnonymously = true;
                    // falls through
                case AUTH:
                case SIGN_UP:
                    Logger.INSTANCE.info("AuthRequest", "authenticate: Send request to authenticate. Consumer type: " + authType);
                    sendGeneralRequest(authType);
                    return;
                default:
                    break;
            }
        }
        Logger.INSTANCE.error("AuthRequest", ErrorCode.ERR_0000013B, "authenticate: Unknown authentication type found: " + authType + '.');
        sendErrorCallback(new Exception("authenticate: Unknown authentication type found: " + authType + '.'), AuthFailureReason.AUTH_INVALID);
    }

    /**
     * Only the dispatch check and handleSuccess read this flag; onError and sendErrorCallback do
     * not.
     */
    public final void cancel() {
        this.isCanceled = true;
    }

    // Returns the whole text when the delimiter is missing
    private static String substringAfter(String text, String delimiter) {
        // Uses the first occurrence, so ("code: 5 x", "code: ") gives "5 x".
        int index = text.indexOf(delimiter);
        return index == -1 ? text : text.substring(index + delimiter.length());
    }

    // Returns the whole text when the delimiter is missing
    private static String substringBefore(String text, char delimiter) {
        // Cuts at the first occurrence, so "401 body: x" with ' ' gives "401".
        int index = text.indexOf(delimiter);
        return index == -1 ? text : text.substring(0, index);
    }
}
