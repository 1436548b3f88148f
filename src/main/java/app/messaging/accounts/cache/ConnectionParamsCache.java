/*
 * Mutable holder of the two minimum SDK version strings a brand's servers ask for, one from the
 * CDN and one from site settings; both are null until set, and AccountsController keeps one per
 * activated brand.
 */
package app.messaging.accounts.cache;

/**
 * What a brand's connection learned from its servers: the minimum SDK versions they ask for.
 */
public class ConnectionParamsCache {
    private String cdnMinSdkVersion;
    private String siteSettingsMinSdkVersion;

    public void setCdnMinSdkVersion(String version) {
        cdnMinSdkVersion = version;
    }

    public String getCdnMinSdkVersion() {
        return cdnMinSdkVersion;
    }

    public void setSiteSettingsMinSdkVersion(String version) {
        siteSettingsMinSdkVersion = version;
    }

    public String getSiteSettingsMinSdkVersion() {
        return siteSettingsMinSdkVersion;
    }
}
