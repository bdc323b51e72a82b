/*
 * Constants for element kinds, with 0xff as the unknown kind, plus a source-only marker annotation
 * for these values.
 */
package app.display2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

  class ElementKind {
    static final int KIND_UNKNOWN            = 0xff; // 255
    static final int KIND_BITMAP             = 0x00;
    static final int KIND_GROUP              = 0x01;
    static final int KIND_RECT               = 0x02;
    @Retention( RetentionPolicy.SOURCE )
    public @interface KindAnnotation {}
}
