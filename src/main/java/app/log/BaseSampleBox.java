/*
 * Abstract Box base whose constructor passes a null header.
 */
package app.log;

public abstract class BaseSampleBox extends Box {
    protected BaseSampleBox() {
        super(null);
    }
}
