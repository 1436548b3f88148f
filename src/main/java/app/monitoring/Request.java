package app.monitoring;

/**
 * A request the monitoring SDK sends to its service.
 */
public interface Request {
}
