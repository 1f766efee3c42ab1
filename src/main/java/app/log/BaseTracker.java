/*
 * Abstract Tracker base that passes null to Tracker's constructor.
 */
package app.log;

public abstract class BaseTracker extends Tracker {
    protected BaseTracker() {
        super(null);
    }
}
