/*
 * Abstract tagged base for sources, holding an assignable BytesSource field.
 */
package app.source;

import base.TaggedObject;

public abstract class SourceBase extends TaggedObject {
    public BytesSource source;

    public SourceBase() {
        super(0);
    }
}
