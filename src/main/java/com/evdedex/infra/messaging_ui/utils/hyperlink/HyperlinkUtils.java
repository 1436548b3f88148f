/*
 * Finds #md#...#/md# blocks in a message and parses each into a LinkParser. The text is then
 * either rebuilt with each block replaced by its title under a coloured URL span, or stripped to
 * plain text holding only the titles. Both rebuild methods take the result of parseHyperlinks, a
 * list in ascending order of start index with end indices set, and copy the text between
 * consecutive links by those indices. Invalid blocks are logged and dropped, so their raw markup
 * stays in the output.
 */
package com.evdedex.infra.messaging_ui.utils.hyperlink;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HyperlinkUtils {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final HyperlinkUtils INSTANCE = new HyperlinkUtils();

    private HyperlinkUtils() {
    }

    public final SpannableStringBuilder applyHyperlinks(String message, List<LinkParser> hyperlinkList, int linkColor) {
        int nextIndex;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int linkIndex = 0;
        // Example: for "a #md#...#/md# z" with one link starting at 2, the loop appends "a ", then
        // the title with a span, and jumps to that link's end index. Once the list is used up it
        // appends " z". An empty message returns an empty builder.
        for (int index = 0; index < message.length(); index = nextIndex) {
            if (linkIndex >= hyperlinkList.size()) {
                spannableStringBuilder.append(message.substring(index));
                return spannableStringBuilder;
            } else {
                LinkParser linkParser = hyperlinkList.get(linkIndex);
                String prefix = message.substring(index, linkParser.getStartIndex());
                spannableStringBuilder.append(prefix);
                String linkText = linkParser.getTitle();
                spannableStringBuilder.append(linkText);
                // Covers only the title just appended, from its first character to the builder's
                // end.
                spannableStringBuilder.setSpan(new HyperlinkColorSpan(linkParser.getUrl(), linkColor), spannableStringBuilder.length() - linkText.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkIndex++;
                nextIndex = linkParser.getEndIndex();
            }
        }
        return spannableStringBuilder;
    }

    public final List<LinkParser> parseHyperlinks(String message) {
        ArrayList<LinkParser> hyperlinks = new ArrayList<>();
        boolean insideLink = false;
        int index = 0;
        // Collect every "#md#" ... "#/md#" block
        while (index <= message.length() - 5) {
            // Openings are not searched while inside a block, so a nested opening tag counts as
            // content.
            if (!insideLink) {
                String substring = message.substring(index, index + 4);
                if (substring.equals("#md#")) {
                    LinkParser linkParser = new LinkParser();
                    linkParser.setStartIndex(index);
                    index += 4;
                    // Added before its close is seen, so the closing branch can finish it through
                    // last().
                    hyperlinks.add(linkParser);
                    insideLink = true;
                    continue;
                }
            }
            if (insideLink) {
                String closingTag = message.substring(index, index + 5);
                if (closingTag.equals("#/md#")) {
                    LinkParser lastLink = CollectionsKt.last(hyperlinks);
                    lastLink.setEndIndex(index + 5);
                    // Called only after both start and end indices are set.
                    lastLink.parse(message);
                    insideLink = false;
                    index += 5;
                    continue;
                }
            }
            index++;
        }
        ArrayList<LinkParser> validHyperlinks = new ArrayList<>();
        Iterator<LinkParser> iterator = hyperlinks.iterator();
        while (iterator.hasNext()) {
            LinkParser link = iterator.next();
            if (link.isValid()) {
                validHyperlinks.add(link);
            } else {
                Logger.INSTANCE.error("HyperLinkUtils", ErrorCode.ERR_00000149, "Invalid markdown hyperlink format.");
            }
        }
        return validHyperlinks;
    }

    public final String stripMarkdown(String message) {
        List<LinkParser> parseHyperlinks = parseHyperlinks(message);
        StringBuilder sb = new StringBuilder();
        int linkIndex = 0;
        // The update step reads the link just handled, because linkIndex was already incremented,
        // and resumes after its closing tag.
        for (int index = 0; index < message.length(); index = parseHyperlinks.get(linkIndex - 1).getEndIndex()) {
            if (linkIndex >= parseHyperlinks.size()) {
                sb.append(message.substring(index));
                break;
            } else {
                LinkParser linkParser = parseHyperlinks.get(linkIndex);
                String prefix = message.substring(index, linkParser.getStartIndex());
                sb.append(prefix);
                sb.append(linkParser.getTitle());
            }
            linkIndex++;
        }
        return sb.toString();
    }
}
