/*
 * A base class that keeps the AnalyticsService passed to its constructor in a protected final
 * field for subclasses to report through.
 */
package com.evdedex.infra.analytics.report;

import com.evdedex.infra.analytics.AnalyticsService;

/**
 * Base of the reporters of conversation events (the ActionType events), logged to the given
 * analytics service.
 */
public class BaseEventAnalytics {

    protected final AnalyticsService analyticsService;

    public BaseEventAnalytics(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }
}
