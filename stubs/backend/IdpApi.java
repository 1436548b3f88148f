package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Identity provider: anonymous authorize, app authenticate (v3.0 anonymous, v2.0 with the host
 * app's code or id_token), and sign-up. It issues HS256 JWTs whose "sub" is the consumer id and
 * "authKey" the identity it was made from, and it knows which consumer each token stands for.
 * An anonymous token it did not issue is an expired user (internal code 2001); a host id_token
 * past its "exp" is an expired token (1012). setOutage makes every call fail with that status.
 */
public final class IdpApi implements BackendServer.Api {
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, String> anonymousTokens = new ConcurrentHashMap<>();
    private final Map<String, String> consumersByIdentity = new ConcurrentHashMap<>();
    private volatile int outage;

    public void setOutage(int status) {
        outage = status;
    }

    /** The consumer id of a JWT this server issued and signed, or null. */
    public String verify(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
                return null;
            }
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000 > System.currentTimeMillis() ? claims.getString("sub") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The consumer id behind "authorization: jwt|bearer <token>", or null. */
    public String consumerOf(RecordedRequest request) {
        String header = request.getHeader("authorization");
        return header == null || header.indexOf(' ') < 0 ? null : verify(header.substring(header.indexOf(' ') + 1).trim());
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        // /api/account/{brand}/...
        if (parts.length < 5 || !parts[1].equals("api") || !"POST".equals(request.getMethod())) {
            return null;
        }
        String brand = parts[3];
        boolean anonymous = parts.length == 6 && parts[4].equals("anonymous") && parts[5].equals("authorize");
        boolean authenticate = parts.length == 7 && parts[4].equals("app") && parts[6].equals("authenticate");
        boolean signup = parts.length == 5 && parts[4].equals("signup");
        if (!anonymous && !authenticate && !signup) {
            return null;
        }
        if (outage != 0) {
            return BackendServer.json(outage, "{\"error\":\"identity provider unavailable\"}");
        }
        String text = request.getBody().readUtf8();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String idToken = body.optString("id_token", null);
        if (signup) {
            String identity = "signup:" + UUID.randomUUID();
            return BackendServer.json(200, new JSONObject().put("jwt", issue(brand, identity)).toString());
        }
        if (anonymous) {
            String token = idToken;
            if (token == null) {
                token = UUID.randomUUID().toString();
                anonymousTokens.put(token, brand);
            } else if (!brand.equals(anonymousTokens.get(token))) {
                return expiredUser();
            }
            return BackendServer.json(200, new JSONObject().put("token", token).toString());
        }
        String identity;
        if ("3.0".equals(request.getRequestUrl().queryParameter("v"))) {
            if (idToken == null || !brand.equals(anonymousTokens.get(idToken))) {
                return expiredUser();
            }
            identity = "anonymous:" + idToken;
        } else if (body.has("code")) {
            identity = "code:" + body.getString("code");
        } else if (idToken != null) {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8));
            if (claims.has("exp") && claims.getLong("exp") * 1000 < System.currentTimeMillis()) {
                return BackendServer.json(401, "{\"internalErrorCode\":\"1012\",\"error\":\"token expired\"}");
            }
            identity = "external:" + claims.getString("sub");
        } else {
            return BackendServer.json(400, "{\"error\":\"no code or id_token\"}");
        }
        return BackendServer.json(200, new JSONObject().put("token", issue(brand, identity)).toString());
    }

    private static MockResponse expiredUser() {
        return BackendServer.json(401, "{\"internalErrorCode\":\"2001\",\"error\":\"user expired\"}");
    }

    private String issue(String brand, String identity) throws Exception {
        String consumerId = consumersByIdentity.computeIfAbsent(brand + "/" + identity, key -> UUID.randomUUID().toString());
        long now = System.currentTimeMillis() / 1000;
        String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
        String claims = encode(new JSONObject().put("sub", consumerId).put("authKey", identity).put("brand", brand)
                .put("iat", now).put("exp", now + 3600).toString());
        return header + "." + claims + "." + sign(header + "." + claims);
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
