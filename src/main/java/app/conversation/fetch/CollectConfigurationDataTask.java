/*
 * Logs a snapshot of the SDK's boolean, integer and dimension feature flags, at most once per 30
 * days. execute checks the stored publish timestamp. When a publish is due, the work runs on a new
 * thread: it builds one text block of flag resource names and values, logs it, stores the current
 * time as the new publish date and then calls the listener. When a publish is not due, the
 * listener is called at once on the caller's thread.
 */
package app.conversation.fetch;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.messaging.MessagingIntegers;

import app.messaging.model.ConnectionStepTracker;

import java.util.HashMap;
import java.util.Map;

public class CollectConfigurationDataTask extends SdkTask {

    private static final String TAG = "CollectConfigurationDataTask";
    /**
     * The first factor is cast to long so the product, 2,592,000,000, is computed in long
     * arithmetic; in int it would exceed Integer.MAX_VALUE (2,147,483,647) and overflow.
     */
    private static final long MONTH_IN_MILLISECONDS = (long) 30 * 24 * 60 * 60 * 1000;

    @Override
    public String getTaskName() {
        return TAG;
    }

    private boolean shouldPublishConfiguration() {
        final long currentTimeInMillis = System.currentTimeMillis();
        // -1 is the default returned when nothing has been stored yet, and it means a publish has
        // never happened.
        final long lastPublishDate = LpPreferences.getInstance().getLong("configuration_data_publish_date_preference_key", "appLevelPreferences", -1L);

        Logger.INSTANCE.debug(TAG, "Android configuration currentTimeInMillis: " + currentTimeInMillis);
        Logger.INSTANCE.debug(TAG, "Android configuration mLastDatePublish: " + lastPublishDate);

        // Example: a last publish 10 days ago gives a difference of 864,000,000 ms, which is below
        // the limit, so this returns false; 30 or more days, or no stored date, returns true.
        return lastPublishDate == -1 || currentTimeInMillis - lastPublishDate >= MONTH_IN_MILLISECONDS;
    }

    @Override
    public void execute() {
        if (!shouldPublishConfiguration()) {
            Logger.INSTANCE.debug(TAG, "Android configuration should not execute");
            listener.onSuccess();
            return;
        }
        ConnectionStepTracker.configurationDataStarted();

        // The listener is called from this new thread, not from the thread that ran execute.
        new Thread(this::publishConfiguration).start();
    }

    private void publishConfiguration() {
        final HashMap<Integer, String> configurationForLifeCycle = com.evdedex.infra.configuration.FeatureFlags.getResourceNames(com.evdedex.infra.messaging.MessagingBooleans.class);

        com.evdedex.infra.configuration.FeatureFlags.getResourceNames(com.evdedex.infra.messaging.MessagingDimensions.class);

        final HashMap<Integer, String> configurationForEvictionsSettings = com.evdedex.infra.configuration.FeatureFlags.getResourceNames(MessagingIntegers.class);

        final HashMap<Integer, String> configurationForBreathingAnimation = com.evdedex.infra.configuration.FeatureFlags.getResourceNames(com.evdedex.infra.messaging.MessagingAnimationDimensions.class);

        StringBuilder strBoolean = appendConfigurationEntries(configurationForLifeCycle, com.evdedex.infra.configuration.ValueType.Boolean);
        StringBuilder strInteger = appendConfigurationEntries(configurationForEvictionsSettings, com.evdedex.infra.configuration.ValueType.Integer);
        StringBuilder strDimension = appendConfigurationEntries(configurationForBreathingAnimation, com.evdedex.infra.configuration.ValueType.Dimension);

        String configuration = "SDKConfiguration: " + strBoolean + strInteger + strDimension;
        Logger.INSTANCE.debug(TAG, "Android configuration is: " + configuration);

        ConnectionStepTracker.configurationDataFinished();

        // The timestamp is stored only after the snapshot has been built and logged, so the 30-day
        // interval restarts only from a completed publish.
        LpPreferences.getInstance().putLong("configuration_data_publish_date_preference_key", "appLevelPreferences", System.currentTimeMillis());
        Logger.INSTANCE.debug(TAG, "Android configuration setLongValue: " + System.currentTimeMillis());

        listener.onSuccess();
    }

    /**
     * Builds one line per map entry, in HashMap iteration order, which is unspecified. Each value
     * is read by its resource key with the getter that matches valueType. For example, an entry
     * named foo with a boolean value of true gives " configurationId= foo value= true" followed by
     * a newline.
     */
    private StringBuilder appendConfigurationEntries(HashMap<Integer, String> configurations, com.evdedex.infra.configuration.ValueType valueType) {
        StringBuilder strBuilder = new StringBuilder();

        for (Map.Entry<Integer, String> entry : configurations.entrySet()) {
            String configurationValue = entry.getValue();
            // This text remains as the value when valueType matches none of the three cases.
            String value = "unknown value";

            switch (valueType) {
                case Integer:
                    value = String.valueOf(com.evdedex.infra.configuration.FeatureFlags.getInt(entry.getKey()));
                    break;
                case Dimension:
                    value = String.valueOf(com.evdedex.infra.configuration.FeatureFlags.getDimension(entry.getKey()));
                    break;
                case Boolean:
                    value = String.valueOf(com.evdedex.infra.configuration.FeatureFlags.getBoolean(entry.getKey()));
                    break;
            }

            strBuilder.append(" ");
            strBuilder.append("configurationId=").append(" ").append(configurationValue).append(" value=").append(" ").append(value).append("\n");
        }

        return strBuilder;
    }
}
