package com.ralrevio.boltcompanion.service;

import androidx.annotation.NonNull;

/**
 * The stored settings of the sensors paired to one bolt, keyed by the bolt's id.
 */
class BoltSensorCfg extends SensorCfg {

    BoltSensorCfg(@NonNull String boltId) {
        super(boltId);
    }
}
