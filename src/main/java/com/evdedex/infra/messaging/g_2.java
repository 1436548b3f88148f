package com.evdedex.infra.messaging;

import com.evdedex.infra.R;

/**
 * Strings of the messaging core (resource ids).
 */
public final class g_2 {
    /** CSDS host for qa/le brands, and for all others. */
    public static final int a = R.string.csds_domain_qa;
    public static final int b = R.string.csds_domain;
    public static final int d = R.string.file_download_failed;
    public static final int f = R.string.file_upload_failed;
    /** Why a message cannot be resent: closed conversation, masked message. */
    public static final int h = R.string.resend_conversation_closed;
    public static final int i = R.string.resend_message_masked;

    private g_2() {
    }
}
