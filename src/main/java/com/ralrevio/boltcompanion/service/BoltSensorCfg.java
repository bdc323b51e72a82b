package com.ralrevio.boltcompanion.service;

import androidx.annotation.NonNull;

/**
 * The stored settings of the sensors paired to one bike computer, keyed by its id.
 */
class BoltSensorCfg extends SensorCfg {

    BoltSensorCfg(@NonNull String boltId) {
        super(boltId);
    }
}
