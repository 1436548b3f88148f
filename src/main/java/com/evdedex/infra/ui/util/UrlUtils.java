package com.evdedex.infra.ui.util;

/**
 * Url utilities.
 */
public class UrlUtils {

    /**
     * Resolves a url against the root (scheme and host) of a base url, unless the url is already a full url.
     * @param baseUrl - the url whose root is used, may be null.
     * @param url - the url to resolve.
     * @return the resolved url, or the given url if it is already a full url or baseUrl is null.
     */
    public static String resolveUrl(String baseUrl, String url) {
        if (baseUrl != null) {
            if (!url.startsWith("http")) {
                String separator = (url.startsWith("/") ? "" : "/");
                String backToRoot;
                if (baseUrl.indexOf("/", 8) > -1) {
                    backToRoot = baseUrl.substring(0, baseUrl.indexOf("/", 8));
                } else {
                    backToRoot = baseUrl;
                }
                return backToRoot + separator + url;
            }
        }
        return url;
    }
}
