/*
 * Exposes a course's nullable name and the enum code of its sport.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

public interface ICruxFitCourseMesg {

    @Nullable String getName();

    int getSportCode();
}
