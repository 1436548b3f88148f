/*
 * Decides for each message whether to mask it. Only a secure account with mask set runs the
 * masking pattern read from FeatureFlags. The result is a MaskedMessage whose text stays the
 * original while its sent text has every matched character replaced by an asterisk.
 */
package com.evdedex.infra.utils;

import com.evdedex.infra.R;
import com.evdedex.infra.configuration.FeatureFlags;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares consumer messages for a brand: on a secure (masking) account, sensitive data is masked
 * before the message is stored and sent.
 */
public class ConsumerAccount {
    private final boolean secure;
    private final String agentName;
    private final String consumerName;

    public ConsumerAccount(boolean secure, String agentName, String consumerName) {
        this.secure = secure;
        this.agentName = agentName;
        this.consumerName = consumerName;
    }

    /**
     * The message as it is stored and sent. mask false, or an account that is not secure, leaves
     * the text as it is.
     */
    public MaskedMessage prepareMessage(String message, boolean mask) {
        if (!secure || !mask) {
            return new MaskedMessage(message, message, false, null);
        }
        // What matches the setting client_only_masking_regex leaves as mask characters; the
        // consumer keeps the original, and a notice is stored after it.
        Matcher matcher = Pattern.compile(FeatureFlags.getString(R.string.client_only_masking_regex)).matcher(message);
        StringBuffer masked = new StringBuffer();
        boolean found = false;
        while (matcher.find()) {
            found = true;
            // replaceAll(".", "*") keeps the match's length. If the pattern were \d{4}, "pin 1234"
            // would be sent as "pin ****". Line breaks inside a match stay, because the dot does
            // not match them.
            matcher.appendReplacement(masked, matcher.group().replaceAll(".", "*"));
        }
        // With no match, the message comes back unmasked and with no notice, exactly as for an
        // insecure account.
        if (!found) {
            return new MaskedMessage(message, message, false, null);
        }
        matcher.appendTail(masked);
        return new MaskedMessage(message, masked.toString(), true, FeatureFlags.getString(R.string.masked_message_notice));
    }
}
