/*
 * Fits a least-squares quadratic y = a*x^2 + b*x + c to the points added so far and reports the
 * coefficients with an R-squared goodness of fit. Points are only ever appended, so each fit
 * covers every point added. Each coefficient routine recomputes the power sums from the whole list
 * and solves the three normal equations by Cramer's rule. Below three points no curve is
 * determined, so fit returns all zeros.
 */
package app.ant.queue;

import java.util.ArrayList;
import java.util.List;

public class CurveFitter {
	private final List<DataPoint2> points = new ArrayList<>();

	/**
	 * Cramer's rule for a. The denominator is the determinant of the normal-equation matrix with
	 * rows (sum x^4, sum x^3, sum x^2), (sum x^3, sum x^2, sum x), (sum x^2, sum x, n), expanded
	 * along the first row. The numerator replaces the first column with (sum x^2y, sum xy, sum y).
	 * With fewer than three distinct x values the determinant is zero and the result is NaN or
	 * infinite.
	 */
	private double computeCoefficientA() {
		if (points.size() < 3) {
			return 0;
		}
		final double sumxxxx = sumXFourth();
		final double sumxxx = sumXCubed();
		final double sumxx = sumXSquared();
		final double sumx = sumX();
		final double countn = points.size();
		final double sumxxy = sumX2Y();
		final double sumxy = sumXY();
		final double sumy = sumY();
		final double d1 = sumxx * countn - sumx * sumx;
		final double d2 = sumxxx * countn - sumx * sumxx;
		final double d3 = sumxxx * sumx - sumxx * sumxx;
		return (sumxxy * d1 - sumxy * d2 + sumy * d3) / (sumxxxx * d1 - sumxxx * d2 + sumxx * d3);
	}

	/**
	 * Same determinant as in computeCoefficientA, with the second column replaced by the
	 * right-hand sums.
	 */
	private double computeCoefficientB() {
		if (points.size() < 3) {
			return 0;
		}
		final double sumxxxx = sumXFourth();
		final double sumxxx = sumXCubed();
		final double sumxx = sumXSquared();
		final double sumx = sumX();
		final double countn = points.size();
		final double sumxxy = sumX2Y();
		final double sumxy = sumXY();
		final double sumy = sumY();
		final double d1 = sumxxxx * (sumxy * countn - sumy * sumx);
		final double d2 = sumxxx * (sumxxy * countn - sumy * sumxx);
		final double d3 = sumxx * (sumxxy * sumx - sumxy * sumxx);
		return (d1 - d2 + d3) / (sumxxxx * (sumxx * countn - sumx * sumx) -
				sumxxx * (sumxxx * countn - sumx * sumxx) +
				sumxx * (sumxxx * sumx - sumxx * sumxx));
	}

	/**
	 * Same determinant again, written out as d4 - d5 + d6, with the third column replaced by the
	 * right-hand sums.
	 */
	private double computeCoefficientC() {
		if (points.size() < 3) {
			return 0;
		}
		final double sumxxxx = sumXFourth();
		final double sumxxx = sumXCubed();
		final double sumxx = sumXSquared();
		final double sumx = sumX();
		final double countn = points.size();
		final double sumxxy = sumX2Y();
		final double sumxy = sumXY();
		final double sumy = sumY();
		final double d1 = sumxxxx * (sumxx * sumy - sumx * sumxy);
		final double d2 = sumxxx * (sumy * sumxxx - sumx * sumxxy);
		final double d3 = sumxx * (sumxy * sumxxx - sumxxy * sumxx);
		final double d4 = sumxxxx * (sumxx * countn - sumx * sumx);
		final double d5 = sumxxx * (sumxxx * countn - sumx * sumxx);
		final double d6 = sumxx * (sumxxx * sumx - sumxx * sumxx);
		return (d1 - d2 + d3) / (d4 - d5 + d6);
	}

	private double evaluateQuadratic(double x, double a, double b, double c) {
		return a * Math.pow(x, 2.00D) + b * x + c;
	}

	/**
	 * Residuals are measured against the fitted curve at each stored x.
	 */
	private double sumSquaredResiduals(double a, double b, double c) {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			final double ypred = evaluateQuadratic(p.xValue, a, b, c);
			sum += Math.pow((p.yValue) - ypred, 2.00D);
		}
		return sum;
	}

	private double totalSumSquares() {
		double meany = meanY();
		double total = 0.00D;
		for (DataPoint2 p : points) {
			total += Math.pow((p.yValue) - meany, 2.00D);
		}
		return total;
	}


	private double sumX() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += (p.xValue);
		}
		return sum;
	}

	private double sumXSquared() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += Math.pow((p.xValue), 2.00D);
		}
		return sum;
	}

	private double sumX2Y() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += Math.pow((p.xValue), 2.00D) *
					(p.yValue);
		}
		return sum;
	}

	private double sumXCubed() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += Math.pow((p.xValue), 3.00D);
		}
		return sum;
	}

	private double sumXFourth() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += Math.pow((p.xValue), 4.00D);
		}
		return sum;
	}

	private double sumXY() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += (p.xValue) * (p.yValue);
		}
		return sum;
	}

	private double sumY() {
		double sum = 0.00D;
		for (DataPoint2 p : points) {
			sum += (p.yValue);
		}
		return sum;
	}

	private double meanY() {
		return sumY() / points.size();
	}


	public void addPoint(double x, double y) {
		points.add(new DataPoint2(x, y));
	}

	// give zeros until at least three points are available
	public CurveParams fit() {
		if (points.size() < 3) {
			// insufficient data
			return new CurveParams(0, 0, 0, 0);
		}

		double a = computeCoefficientA();
		double b = computeCoefficientB();
		double c = computeCoefficientC();
		// R-squared is one minus the residual sum of squares over the total sum of squares. Points
		// (0,1), (1,2) and (2,5) fit exactly as a=1, b=0, c=1, with R-squared 1. If every y is
		// equal the total is zero, and the division gives NaN or an infinity instead of throwing.
		double rsq = 1.00D - sumSquaredResiduals(a, b, c) / totalSumSquares();
		return new CurveParams(a, b, c, rsq);

	}

	private static class DataPoint2 {
		private final double xValue;
		private final double yValue;

		private DataPoint2(double x, double y) {
			xValue = x;
			yValue = y;
		}
	}

	/**
	 * Immutable result of a fit; evaluate computes the same quadratic as evaluateQuadratic.
	 */
	public static class CurveParams {
		private final double coefficientA;
		private final double coefficientB;
		private final double coefficientC;
		private final double rSquared;


		public CurveParams(double coefficientA, double coefficientB, double coefficientC, double rSquared) {
			this.coefficientA = coefficientA;
			this.coefficientB = coefficientB;
			this.coefficientC = coefficientC;
			this.rSquared = rSquared;
		}

		public double getCoefficientA() {
			return coefficientA;
		}

		public double getCoefficientB() {
			return coefficientB;
		}

		public double getCoefficientC() {
			return coefficientC;
		}

		public double getRSquared() {
			return rSquared;
		}

		public double evaluate(double x) {
			return coefficientA * x * x + coefficientB * x + coefficientC;
		}

		@Override
		public String toString() {
			return "CurveParams [mA=" + coefficientA + ", mB=" + coefficientB + ", mC=" + coefficientC + ", mRsq=" + rSquared + "]";
		}
	}
}
