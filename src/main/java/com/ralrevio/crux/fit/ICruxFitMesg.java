package com.ralrevio.crux.fit;

/**
 * Marks the FIT messages of the core and of the app's FIT classes, so they can travel together in
 * one list.
 */
public interface ICruxFitMesg {
}
