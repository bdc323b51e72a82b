/*
 * A plan graph point stored as a Pair, with progress in seconds as first and the action value as
 * second.
 */
package com.ralrevio.crux.plan;

import app.util2.Pair;

public class CruxPlanGraphPoint extends Pair<Double, Double> {

    public CruxPlanGraphPoint(double progressSec, double actionValue) {
        super(progressSec, actionValue);
    }

    public double getActionValue() {
        return second;
    }

    public double getProgressSec() {
        return first;
    }

}
