/*
 * Abstract atom base; its constructor gives Atom a null header.
 */
package app.log;

public abstract class AbstractMediaAtom extends Atom {

    protected AbstractMediaAtom() {
        super(null);
    }
}
