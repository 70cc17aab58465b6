package cn.ixveren.eyetrace.core;

/**
 * One Euro filter (Casiez et al.): a low-pass filter whose cutoff rises with the signal's speed,
 * so slow head motion is smoothed hard and fast motion follows with little lag.
 */
public final class OneEuroFilter {
    private static final double DERIVATIVE_CUTOFF = 1.0;

    private final double minCutoff;
    private final double beta;
    private boolean initialized;
    private double lastValue;
    private double lastDerivative;

    public OneEuroFilter(double minCutoff, double beta) {
        this.minCutoff = minCutoff;
        this.beta = beta;
    }

    /** dt is the time since the previous value, in seconds; the first value passes through. */
    public double filter(double value, double dt) {
        if (!initialized || dt <= 0) {
            initialized = true;
            lastValue = value;
            return value;
        }
        double derivative = (value - lastValue) / dt;
        lastDerivative += alpha(DERIVATIVE_CUTOFF, dt) * (derivative - lastDerivative);
        double cutoff = minCutoff + beta * Math.abs(lastDerivative);
        lastValue += alpha(cutoff, dt) * (value - lastValue);
        return lastValue;
    }

    private static double alpha(double cutoff, double dt) {
        double tau = 1.0 / (2 * Math.PI * cutoff);
        return 1.0 / (1.0 + tau / dt);
    }
}
