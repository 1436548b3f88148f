/*
 * Holds one push notification's fields and its expiry rule, and passes part of them through a
 * Parcel. The public constructor stamps the creation time, and setters fill in the rest. isExpired
 * compares the time elapsed since timestamp against ttl.
 */
package com.evdedex.infra.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.utils.TimeUtils;

public class PushMessage implements Parcelable {

    private String conversationId;
    private String sender;
    private String text;
    private String title;
    private String backendService;
    /**
     * priority and ttl both default to -1; for ttl, -1 means the message never expires.
     */
    private int priority = -1;
    private Long ttl = -1L;
    private String collapseKey;
    private String brandId;
    private String eventId;
    private String timestampText;
    private Long timestamp;
    private String payload;
    private String subject;


    private CampaignInfo appInfo;


    /**
     * Reads in the exact order writeToParcel writes. title, subject, conversationId, collapseKey,
     * backendService and priority are not in the parcel, so they come back null or at the default
     * of -1.
     */
    private PushMessage(Parcel in) {
        brandId = in.readString();
        sender = in.readString();
        text = in.readString();
        eventId = in.readString();
        timestampText = in.readString();
        timestamp = in.readLong();
        ttl = in.readLong();
        appInfo = in.readParcelable(CampaignInfo.class.getClassLoader());
        payload = in.readString();
    }

    public PushMessage(final String brandId, final String sender, final String text) {
        this.brandId = brandId;
        this.sender = sender;
        this.text = text;

        this.timestamp = System.currentTimeMillis();
        // timestampText starts as the decimal text of the same millisecond value, for example 1234
        // gives "1234".
        this.timestampText = String.valueOf(timestamp);
    }

    public void setTimestampText(String timestampText) {
        this.timestampText = timestampText;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTitle() {
        return title;
    }

    public String getBackendService() {
        return backendService;
    }

    public CampaignInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getPriority() {
        return priority;
    }

    public String getSender() {
        return sender;
    }

    public Long getTtl() {
        return ttl;
    }

    public String getText() {
        return text;
    }

    public String getPayload() { return payload; }

    public String getTimestampText() {
        return timestampText;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getEventId() {
        return eventId;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * A ttl of -1 means the message never expires.
     *
     * @return is the current push message has expired.
     */
    public boolean isExpired() {
        if (ttl == -1L) {
            return false;
        }

        Long currentTime = TimeUtils.INSTANCE.getCurrentTimeMillis();
        // Example: with timestamp 1000 and ttl 500, at 1600 the elapsed 600 is greater than 500,
        // so the message has expired. At 1500 the elapsed 500 is not greater, so it has not.
        // timestamp and ttl must use the same unit as getCurrentTimeMillis.
        return (currentTime - timestamp) > ttl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBackendService(String backendService) {
        this.backendService = backendService;
    }

    @Override
    public String toString() {
        return "mBrandId: " + brandId + " from: " + sender + " Message: " + text + " convId: " + conversationId + " mCollapseKey: " + collapseKey + " mBackendService: " + backendService;
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {

        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    public void setAppInfo(CampaignInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order and the Parcel constructor's order must stay identical; a new field has to go
        // at the same position in both.
        dest.writeString(brandId);
        dest.writeString(sender);
        dest.writeString(text);
        dest.writeString(eventId);
        dest.writeString(timestampText);
        // timestamp and ttl are unboxed to write them, so both must be non-null here.
        dest.writeLong(timestamp);
        dest.writeLong(ttl);
        dest.writeParcelable(appInfo, flags);
        dest.writeString(payload);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public void setPayload(String payload) { this.payload = payload;}

}
