/*
 * Records a migration outcome under three properties: the key, the status label, and the key
 * joined with the status.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import app.migration.MigrationManager;

public class StdMigrationManagerEvent extends StdAnalyticsEvent {
    public StdMigrationManagerEvent(@NonNull String key, @NonNull MigrationManager.MigrationStatus status) {
        super(1, "StdMigrationManager");

        String label = MigrationManager.MigrationStatus.label(status);

        putProperty("key", key);
        putProperty("result",label);
        // This joins the status object itself, through its string form, rather than the label
        // computed above.
        putProperty("key-result", key + '-' + status);
    }
}
