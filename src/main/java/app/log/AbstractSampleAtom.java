/*
 * Abstract base over SampleBase, built by passing null to its constructor.
 */
package app.log;

public abstract class AbstractSampleAtom extends SampleBase {


    protected AbstractSampleAtom() {
        super(null);
    }
}
