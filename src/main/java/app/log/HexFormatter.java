/*
 * Kotlin one-argument function that renders a Number as two lowercase hex digits of its low byte.
 * For example, 255 and -1 both give "ff", and 300 gives "2c".
 */
package app.log;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexFormatter extends Lambda implements Function1 {
    public static final HexFormatter HEX = new HexFormatter(1);

    public HexFormatter(int arity) {
        super(arity);
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        return String.format("%02x", ((Number) obj).byteValue());
    }
}
