/*
 * Enumerates rider positions, each with a short code. fromCode scans every constant and falls back
 * to INVALID when no code matches, while labelOf returns the constant's name.
 */
package app.device;

public enum RiderPosition {
  SEATED((short) 0),
  STANDING((short) 1),
  INVALID((short) 0xFF);

  protected short code;

  RiderPosition(short code) {
    this.code = code;
  }

  public static RiderPosition fromCode(Short code){
    for( RiderPosition position : RiderPosition.values()){
      // A null code throws NullPointerException when it is unboxed here.
      if( code.shortValue() == position.code ){
        return position;
      }
    }
    return RiderPosition.INVALID;
  }

  public static String labelOf(RiderPosition position) {
    return position.name();
  }

  public short getCode(){
    return code;
  }
}
