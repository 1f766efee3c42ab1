/*
 * Abstract atom base constructed with a null header passed to Atom.
 */
package app.log;

public abstract class AbstractTrackAtom extends Atom {

    protected AbstractTrackAtom() {
        super(null);
    }
}
