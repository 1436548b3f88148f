/*
 * Immutable holder of the tag and app id the SDK was set up with; the no-argument form leaves both
 * null, and AccountsController reads the app id.
 */
package app.core.messaging.managers;

/**
 * What the SDK was initialized with for the consumer's app: its tag and app id.
 */
public class ConsumerConfig {
    private final String tag;
    private final String appId;

    public ConsumerConfig() {
        this(null, null);
    }

    public ConsumerConfig(String tag, String appId) {
        this.tag = tag;
        this.appId = appId;
    }

    public String getTag() {
        return tag;
    }

    public String getAppId() {
        return appId;
    }
}
