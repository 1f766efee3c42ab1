/*
 * Writes a full-box body for any given header: a 4-byte version and flags word holding the low 24
 * flag bits, followed by eight zero bytes written as four shorts.
 */
package app.log;

import java.nio.ByteBuffer;

import A2.N_2;

public final class ZeroFilledBox extends FullBox {
    public ZeroFilledBox(N_2 header) {
        super(header);
    }

    @Override
    public final void writeContent(ByteBuffer bb) {
        int versionAndFlags = this.flags & 16777215;
        bb.putInt(versionAndFlags);
        short s = 0;
        bb.putShort(s);
        bb.putShort(s);
        bb.putShort(s);
        bb.putShort(s);
    }
}
