/*
 * Integer codes for a side, with 255 marking an invalid side. The IntDef lets lint check ints
 * annotated with CruxFitSideEnum.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitSide {
	public static final int RIGHT = 0;
    public static final int LEFT = 1;
	public static final int INVALID = 255;

	@IntDef({
			RIGHT,
			LEFT,
			INVALID
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface CruxFitSideEnum {}
}
