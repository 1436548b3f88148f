package app.monitoring.model;

/**
 * Parameters for an engagement request
 */
public final class EngagementParams
{
}
