/*
 * Stand-in for the file service (the "swift" service of CSDS): the files of the brands'
 * conversations, kept by their paths, reached through temporary URLs that the messaging socket
 * hands out (MessagingApi) and that a signature over the method, path and expiry opens.
 *   PUT /files/{brand}/{name}?temp_url_sig=..&temp_url_expires=..   stores the body under the path
 *   GET /files/{brand}/{name}?temp_url_sig=..&temp_url_expires=..   gives the stored bytes back
 * A missing, wrong or expired signature is a 401, a file not stored a 404.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class FilesApi implements BackendServer.Api {
    /** How long a temporary URL opens its file, in seconds. */
    private static final long URL_LIFETIME_SECONDS = 300;

    private final byte[] key = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** A temporary URL to upload a new file of the brand: {relativePath, queryParams}. */
    JSONObject uploadUrl(String brandId, String extension) throws JSONException {
        return temporaryUrl("PUT", "/files/" + brandId + "/" + UUID.randomUUID() + "." + extension);
    }

    /** A temporary URL to download a stored file. */
    JSONObject downloadUrl(String relativePath) throws JSONException {
        if (!files.containsKey(relativePath)) {
            throw new IllegalArgumentException("no file " + relativePath);
        }
        return temporaryUrl("GET", relativePath);
    }

    /** Keeps a file of the brand (an agent's); gives its path. */
    String store(String brandId, String extension, byte[] bytes) {
        String path = "/files/" + brandId + "/" + UUID.randomUUID() + "." + extension;
        files.put(path, bytes);
        return path;
    }

    /** The stored bytes of the path, null when nothing was stored there. */
    public byte[] file(String relativePath) {
        return files.get(relativePath);
    }

    private JSONObject temporaryUrl(String method, String path) throws JSONException {
        long expires = System.currentTimeMillis() / 1000 + URL_LIFETIME_SECONDS;
        return new JSONObject().put("relativePath", path).put("queryParams", new JSONObject()
                .put("temp_url_sig", signature(method, path, expires)).put("temp_url_expires", String.valueOf(expires)));
    }

    private String signature(String method, String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((method + "\n" + expires + "\n" + path).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) {
        if (!path.startsWith("/files/")) {
            return null;
        }
        String expires = request.getRequestUrl().queryParameter("temp_url_expires");
        String sig = request.getRequestUrl().queryParameter("temp_url_sig");
        if (expires == null || sig == null || !expires.matches("\\d+") || Long.parseLong(expires) < System.currentTimeMillis() / 1000
                || !sig.equals(signature(request.getMethod(), path, Long.parseLong(expires)))) {
            return BackendServer.json(401, "{\"error\":\"bad or expired signature\"}");
        }
        if (request.getMethod().equals("PUT")) {
            files.put(path, request.getBody().readByteArray());
            return new MockResponse().setResponseCode(201);
        }
        byte[] bytes = files.get(path);
        if (bytes == null) {
            return BackendServer.json(404, "{\"error\":\"no file " + path + "\"}");
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
    }
}
