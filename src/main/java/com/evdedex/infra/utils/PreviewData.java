/*
 * An immutable preview record whose constructor turns every null argument into an empty string, so
 * no getter returns null. Callers check for empty strings to detect a missing value.
 */
package com.evdedex.infra.utils;

/**
 * A web page's preview: its URL, the URL it was asked for by, its title, description, site name
 * and image. A value the page does not give is empty.
 */
public class PreviewData {
    /**
     * PreviewLoader sets url to the page's og:url when there is one and to the requested URL
     * otherwise, and always sets originalUrl to the requested URL. A failed load sets only
     * originalUrl.
     */
    private final String url;
    private final String originalUrl;
    private final String title;
    private final String description;
    private final String siteName;
    private final String imageUrl;

    public PreviewData(String url, String originalUrl, String title, String description, String siteName, String imageUrl) {
        this.url = url != null ? url : "";
        this.originalUrl = originalUrl != null ? originalUrl : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.siteName = siteName != null ? siteName : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
