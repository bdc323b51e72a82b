/*
 * Four integer codes, 0 to 3, grouped by an IntDef so lint can flag any other value on an
 * annotated int.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxGenderType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MALE, FEMALE, OTHER, REFUSED})
    public @interface CruxGenderTypeEnum {}

    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int OTHER = 2;
    public static final int REFUSED = 3;

}
