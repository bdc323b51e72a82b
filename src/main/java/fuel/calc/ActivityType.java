package fuel.calc;

/**
 * An activity type. <code>FuelCalculator.computeCalorieRate()</code> uses the activity type to
 * pick the calorie calculation.
 */
public enum ActivityType {
   WALK,
   /**
    * Only CYCLE, WALK and RUN have their own calculation branches. Every other value, OTHER
    * included, shares the generic branch.
    */
   RUN,
   CYCLE,

   TRAINING,

   SOCCER,
   BASKETBALL,
   BASEBALL,
   FOOTBALL,
   GOLF,
   TENNIS,
   SKATEBOARD,

   OTHER;
}
