/*
 * Abstract atom base whose constructor passes a null header to Atom.
 */
package app.log;

public abstract class AbstractDataAtom extends Atom {


    protected AbstractDataAtom() {
        super(null);
    }

}
