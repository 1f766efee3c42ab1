/*
 * One time-to-sample run: count consecutive samples, each lasting duration timescale units.
 */
package app.log;

public final class SampleTiming {
    public final int count;
    public final int duration;

    public SampleTiming(int count, int duration) {
        this.count = count;
        this.duration = duration;
    }
}
