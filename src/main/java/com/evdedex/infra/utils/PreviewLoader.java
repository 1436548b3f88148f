/*
 * Finds the first web link in a text, fetches that page through RequestDispatcher and turns its
 * meta tags and title into PreviewData. onLoadStart runs at once on the calling thread. Every
 * outcome then posts onPreviewLoaded and onLoadEnd together to the main looper. Both a text with
 * no link and a failed request report isError with an otherwise empty preview. parse depends only
 * on the URL and the page text.
 */
package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the preview of the first web link in a text: fetches the page and reads its Open Graph
 * tags (og:title, og:description, og:site_name, og:image, og:url), with the page's title and
 * description as fallbacks. The callback hears of it on the main thread.
 */
public class PreviewLoader {
    private static final String TAG = "PreviewLoader";
    /**
     * META captures each whole meta tag. ATTRIBUTE then reads the property, name and content
     * values inside it, and \2 requires the closing quote to be the same kind as the opening one.
     */
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(property|name|content)\\s*=\\s*([\"'])(.*?)\\2",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public void load(UrlCallback callback, String text) {
        Handler main = new Handler(Looper.getMainLooper());
        callback.onLoadStart();
        Matcher link = Patterns.WEB_URL.matcher(text != null ? text : "");
        if (!link.find()) {
            deliver(main, callback, new PreviewData("", "", "", "", "", ""), true);
            return;
        }
        String url = link.group().matches("(?i)^https?://.*") ? link.group() : "http://" + link.group();
        UrlHttpRequest request = new UrlHttpRequest(url);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String page) {
                deliver(main, callback, parse(url, page), false);
            }

            @Override
            public void onError(Exception error) {
                Logger.INSTANCE.warn(TAG, "No preview of " + url + ": " + error.getMessage());
                deliver(main, callback, new PreviewData("", url, "", "", "", ""), true);
            }
        });
        RequestDispatcher.dispatch(request);
    }

    private static void deliver(Handler main, UrlCallback callback, PreviewData data, boolean isError) {
        // Both callbacks run in one posted Runnable, so onPreviewLoaded always comes before
        // onLoadEnd.
        main.post(() -> {
            callback.onPreviewLoaded(data, isError);
            callback.onLoadEnd();
        });
    }

    /** The preview that the page at url tells of. */
    static PreviewData parse(String url, String page) {
        Map<String, String> tags = new HashMap<>();
        Matcher meta = META.matcher(page);
        while (meta.find()) {
            String key = null;
            String content = null;
            Matcher attribute = ATTRIBUTE.matcher(meta.group());
            while (attribute.find()) {
                // If a tag has both property and name, whichever appears later sets the key. Keys
                // are lowercased and contents are trimmed.
                if (attribute.group(1).equalsIgnoreCase("content")) {
                    content = attribute.group(3).trim();
                } else {
                    key = attribute.group(3).toLowerCase();
                }
            }
            // The first tag with a given key wins: content=" A " on the first og:title tag is
            // stored as "A", and any later og:title is ignored.
            if (key != null && content != null && !tags.containsKey(key)) {
                tags.put(key, content);
            }
        }
        Matcher title = TITLE.matcher(page);
        String pageTitle = title.find() ? title.group(1).trim() : null;
        // Each value falls back in turn: og:url to the requested URL, og:title to the title
        // element, and og:description to a plain description tag. A missing site name or image
        // arrives as null and becomes empty.
        return new PreviewData(tags.containsKey("og:url") ? tags.get("og:url") : url, url,
                tags.containsKey("og:title") ? tags.get("og:title") : pageTitle,
                tags.containsKey("og:description") ? tags.get("og:description") : tags.get("description"),
                tags.get("og:site_name"), tags.get("og:image"));
    }
}
