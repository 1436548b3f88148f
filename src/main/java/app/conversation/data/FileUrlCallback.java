package app.conversation.data;

/**
 * Callback to use for getting file url
 *
 */

public interface FileUrlCallback {
    /**
     * Receives the parsed temporary url together with its signed query parameters.
     */
    void onFileUrl(TemporaryFileUrl temporaryUrl);
    void onError(String error);
}
