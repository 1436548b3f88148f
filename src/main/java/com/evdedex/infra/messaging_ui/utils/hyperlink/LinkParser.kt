package com.evdedex.infra.messaging_ui.utils.hyperlink

import android.text.TextUtils

/**
 * Extracts the title and the URL of a hyperlink in the form [TITLE](URL).
 */
internal class LinkParser {

    private var startIndex = -1
    private var endIndex = -1
    private var title: String? = null
    private var url: String? = null

    /**
     * Takes the first "](" separator that is followed by an http or https URL.
     */
    fun parse(message: String) {
        // Requires setStartIndex and setEndIndex to be called first, with 0 <= start <= end <=
        // message.length. The default of -1 makes substring throw.
        val hyperlink = message.substring(startIndex, endIndex)

        val separators = findSeparators(hyperlink)
        // the URL ends 5 characters plus one before the end of the hyperlink
        val urlStartIndex = hyperlink.length - 5 - 1

        // Separators are tried left to right. If none yields an http or https URL, url is cleared,
        // so isValid is false.
        for (separatorIndex in separators) {
            // the title starts after a 5 character prefix, the separator is 2 characters long
            title = hyperlink.substring(5, separatorIndex)
            url = hyperlink.substring(separatorIndex + 2, urlStartIndex)
            if (url == null) {
                url = ""
                return
            }
            // parsed URl is valid
            if (url!!.startsWith("http://", true) ||
                url!!.startsWith("https://", true)) return
            // else continue parsing for valid URL
        }
        url = null
    }

    private fun findSeparators(hyperlink: String): List<Int> {
        val separators = mutableListOf<Int>()

        var currentIndex = 5
        // Leaves room for the 2-character separator and the 5-character suffix. For a 20-character
        // hyperlink, the last candidate index is 20 - 5 - 2 = 13.
        val lastLegalSeparatorIndex = hyperlink.length -
                5 -
                2

        while (currentIndex <= lastLegalSeparatorIndex) {
            val endIndex = currentIndex + 2
            val separator = hyperlink.substring(currentIndex, endIndex)

            if ("](" == separator) {
                separators.add(currentIndex)
                currentIndex = endIndex
                continue
            }
            currentIndex++
        }

        return separators
    }

    fun getStartIndex(): Int = startIndex

    fun setStartIndex(startIndex: Int) {
        this.startIndex = startIndex
    }

    fun getEndIndex(): Int = endIndex

    fun setEndIndex(endIndex: Int) {
        this.endIndex = endIndex
    }

    fun getTitle(): String? = title

    fun getUrl(): String? = url

    /**
     * True only when both indices form a non-empty range and the last parse left a non-empty title
     * and URL.
     */
    fun isValid(): Boolean = startIndex != -1 && endIndex > startIndex &&
            !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)
}
