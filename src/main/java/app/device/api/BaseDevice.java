/*
 * Adds no members; device interfaces extend it to share the Capability contract.
 */
package app.device.api;

public interface BaseDevice extends Capability {
}
