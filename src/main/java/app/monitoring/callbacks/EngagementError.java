package app.monitoring.callbacks;

/**
 * Monitoring error codes
 */
public enum EngagementError
{
    /**
     * initialization issue.
     */
    NOT_INITIALIZED,

    /**
     * error in initialization.
     */
    INITIALIZATION_ERROR,

    /**
     * error while logging out.
     */
    LOGOUT_ERROR,

    /**
     * Missing input parameter for SDE.
     */
    PARAMETER_MISSING,

    /**
     * Occurs when user runs a SDE request and there is no network.
     */
    NO_NETWORK,

    /**
     * Network request error.
     */
    REQUEST_ERROR,

    /**
     * Error while retrieving Restful endpoints.
     */
    CSDS_ERROR,
}
