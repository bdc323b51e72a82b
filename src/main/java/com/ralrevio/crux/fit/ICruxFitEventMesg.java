package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Event and event-type codes are plain ints and always present. The gear fields only apply to
 * gear-change event types.
 */
public interface ICruxFitEventMesg {

    @Nullable Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    /** Event enum. */
    int getEventCode();

    /** Event type enum. */
    int getEventTypeCode();

    /** Front Gear number for EventType.front_gear_change. Unscaled 0-255. Units: n/a. */
    @Nullable Short getFrontGear();

    /** Number of in front gears for EventType.gear_change. Unscaled 0-255. Units: n/a. */
    @Nullable Short getFrontGearNum();

    /** Rear Gear number for EventType.gear_change. Unscaled 0-255. Units: n/a. */
    @Nullable Short getRearGear();

    /** Number of rear gears for EventType.gear_change. Unscaled 0-255. Units: n/a. */
    @Nullable Short getRearGearNum();

    @Nullable Long getTimeMs();

    /**
     * Raw timer-trigger enum code; unlike the time, never null.
     */
    int getTimerTriggerCode();
}
