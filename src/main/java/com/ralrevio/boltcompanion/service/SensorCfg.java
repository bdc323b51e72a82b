package com.ralrevio.boltcompanion.service;

import androidx.annotation.Nullable;

/**
 * The stored settings of the sensors that one app token owns.
 */
public class SensorCfg {

    @Nullable
    protected final String appToken;

    public SensorCfg(@Nullable String appToken) {
        this.appToken = appToken;
    }
}
