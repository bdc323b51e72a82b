package com.ralrevio.crux.fit;

/**
 * A FIT file id message. The core reads its fields itself, so the interface only names the kind.
 */
public interface ICruxFitFileIdMesg extends ICruxFitMesg {
}
