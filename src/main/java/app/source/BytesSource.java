/*
 * Tagged wrapper around a byte array that must not be null, for use as a data source.
 */
package app.source;

import base.TaggedObject;

import java.util.Objects;

public final class BytesSource extends TaggedObject {
    public final Object bytes;

    public BytesSource(byte[] origin) {
        super(0);
        // A null array throws NullPointerException with the message "origin".
        Objects.requireNonNull(origin, "origin");
        this.bytes = origin;
    }

    @Override
    public final String toString() {
        // A byte array's toString shows its type and identity hash, not its contents.
        return BytesSource.class.getSimpleName() + "[" + this.bytes.toString() + "]";
    }
}
