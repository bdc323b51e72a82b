/*
 * Outcome of the ANT service status check that the binder's checkBind switches on.
 */
package ant.adapter;

public enum ServiceCheckResult {
    SUPPORTED,
    MISSING_SERVICES,
    NOT_SUPPORTED,
}
