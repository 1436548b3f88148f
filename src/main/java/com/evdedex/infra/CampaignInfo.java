/*
 * Carries a push message's campaign id, engagement id and outbound flag across Android components
 * as a Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order (campaign id, engagement id, flag), because a parcel is read back strictly in
 * sequence. CREATOR is how the framework rebuilds instances.
 */
package com.evdedex.infra;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The campaign and engagement a push message belongs to.
 */
public class CampaignInfo implements Parcelable {
    /**
     * Boxed Longs, so either id may be null; writeValue and readValue carry the null through.
     */
    private final Long campaignId;
    private final Long engagementId;
    private final boolean outboundCampaign;

    public CampaignInfo(Long campaignId, Long engagementId, boolean outboundCampaign) {
        this.campaignId = campaignId;
        this.engagementId = engagementId;
        this.outboundCampaign = outboundCampaign;
    }

    private CampaignInfo(Parcel in) {
        campaignId = (Long) in.readValue(Long.class.getClassLoader());
        engagementId = (Long) in.readValue(Long.class.getClassLoader());
        // The flag travels as an int, and only 1 reads back as true.
        outboundCampaign = in.readInt() == 1;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public Long getEngagementId() {
        return engagementId;
    }

    public boolean isOutboundCampaign() {
        return outboundCampaign;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(campaignId);
        dest.writeValue(engagementId);
        dest.writeInt(outboundCampaign ? 1 : 0);
    }

    public static final Creator<CampaignInfo> CREATOR = new Creator<CampaignInfo>() {
        @Override
        public CampaignInfo createFromParcel(Parcel in) {
            return new CampaignInfo(in);
        }

        @Override
        public CampaignInfo[] newArray(int size) {
            return new CampaignInfo[size];
        }
    };
}
