/*
 * Exposes one shared AnalyticsService, taken from SdkComponents, and two singleton reporters that
 * are both built around that same service.
 */
package com.evdedex.infra.analytics;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.analytics.report.AnalyticsReporter;
import com.evdedex.infra.analytics.report.BaseEventAnalytics;

/**
 * Holder for different types of BI services
 */
public abstract class AnalyticsServices {

    /**
     * Read once when the class is initialized, so SdkComponents.instance must be ready before any
     * member here is first used.
     */
    private static final AnalyticsService analyticsService = SdkComponents.instance.getAnalyticsService();

    public static final AnalyticsService getAnalyticsService() {
        return analyticsService;
    }

    public static final class UserAnalytics extends AnalyticsReporter {
        public static final UserAnalytics INSTANCE = new UserAnalytics();

        private UserAnalytics() {
            super(getAnalyticsService());
        }
    }

    public static final class EventAnalytics extends BaseEventAnalytics {
        public static final EventAnalytics INSTANCE = new EventAnalytics();

        private EventAnalytics() {
            super(getAnalyticsService());
        }
    }
}
