package app.units;

public class Atmosphere {
   /** Universal gas constant */
   private final static double R = 8.31432;

   /** Reference temperature at 0m (Kelvin) */
   private final static double T0 = 293.15;

   /** Temperature lapse rate for dry air (Kelvin/m) */
   private final static double L = -0.0065;

   /** Earth-surface gravitational acceleration */
   private final static double g = 9.8066;

   /** Molar mass of dry air (kg/mol)*/
   private final static double M = 0.0289644;

   /** -g*M/(R*L) */
   private final static double GMRL_EXPONENT = 5.255849315768088;

   /** 1/GMRL_EXPONENT */
   private final static double INV_GMRL_EXPONENT = 0.19026420658596457;

   /** L/T0 */
   private final static double LT0PGM_CONSTANT = -2.2172949002217295e-05;

   /** T0/L */
   private final static double RT0PGM_CONSTANT = -45100.0;

   /**
    * The standard pressure in pascals at sea level.
    */
   public final static double SEA_LEVEL_PRESSURE = Pressure.STANDARD_PRESSURE;

   /**
    * Calculates altitude by comparing pressure in pascals to the standard earth-surface
    * sea-level pressure.
    */
   public static double altitudeFromPressure(final double p) {
      final double slp = Atmosphere.SEA_LEVEL_PRESSURE;

      return Atmosphere.altitudeFromPressureAndReference(p, slp);
   }

   /**
    * Calculates the altitude in meters based on local pressure in comparison to the pressure at sea-level.
    */
   public static double altitudeFromPressureAndReference(final double p, final double p0) {
      // Inverts the barometric formula: (p/p0)^(1/5.2558) - 1, scaled by T0/L. A p equal to p0
      // gives 0 m, and half of standard pressure, 50662.5 Pa, gives about 5572 m. Pressures above
      // p0 give negative altitudes.
      final double meters = (Math.pow(p / p0, INV_GMRL_EXPONENT) - 1.0) * RT0PGM_CONSTANT;

      return meters;
   }

   /**
    * Scales the given pressure in pascals by the barometric factor for the given altitude;
    * falls back to the standard pressure when the result is not above 1.
    */
   public static double pressureAtAltitude(final double pressurePascals, final double altitudeMeters) {
      // Divides by (1 + h·L/T0)^5.2558. At 1000 m the divisor is about 0.889, so 90000 Pa becomes
      // about 101257 Pa. Above 45100 m the base is negative, Math.pow returns NaN, and the
      // fallback applies.
      final double p = pressurePascals / Math.pow(altitudeMeters * LT0PGM_CONSTANT + 1.0, GMRL_EXPONENT);
      return (p > 1) ? p : Pressure.STANDARD_PRESSURE;
   }
}
