/*
 * Atom that keeps a width and height as floats and writes them after the low 24 bits of flags,
 * each as a 16.16 fixed-point integer.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;

public class ClefAtom extends AbstractSizedAtom {


    public final float width;
    public final float height;

    public ClefAtom(PacketHeader atomHeader, int width, int height) {
        super(atomHeader);
        this.width = width;
        this.height = height;
    }

    @Override
    public final void writeBody(ByteBuffer out) {
        out.putInt(flags & 0xffffff);
        // Scaling by 65536 gives 16.16 fixed point; for example, a width of 640 is written as
        // 41943040.
        out.putInt((int) (width * 65536));
        out.putInt((int) (height * 65536));
    }

    /**
     * Convenience constructor that supplies a header of type clef.
     */
    public  ClefAtom(int width, int height) {
        this(new PacketHeader("clef"), width, height);
    }

}
