/*
 * Base of an MP4 box tree. Each box has a header holding its four-character type and its size.
 * Subclasses supply the payload through writeContent, and writeTo writes the header afterwards,
 * once the payload length is known. collectMatching walks a ContainerAtom tree along a list of
 * types.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class Box {
    public final PacketHeader header;

    public Box(PacketHeader packetHeader) {
        this.header = packetHeader;
    }

    /**
     * Depth-first search. Each level takes the first type off path and recurses into the
     * ContainerAtom children whose header type equals it; null matches any type. A box reached
     * when path is empty is collected. The type is put back after each level, so the caller's path
     * is unchanged. For example, [moov, trak] from the root collects every trak under every moov.
     */
    public static void collectMatching(Box atom, LinkedList<String> path, LinkedList<Box> collected) {
        if (path.size() > 0) {
            String type = path.remove(0);
            if (atom instanceof ContainerAtom) {
                Iterator<Box> iterator = ((ContainerAtom) atom).children.iterator();
                while (iterator.hasNext()) {
                    Box child = iterator.next();
                    if (type == null || type.equals(child.header.type)) {
                        collectMatching(child, path, collected);
                    }
                }
            }
            path.add(0, type);
            return;
        }
        collected.add(atom);
    }

    public abstract void writeContent(ByteBuffer buffer);

    public void describe(StringBuilder builder) {
        builder.append('\'' + this.header.type + '\'');
    }

    /**
     * Skips up to 8 bytes for the header and lets the subclass write the payload. It then
     * back-fills size and type through a duplicate that still points at the box start.
     */
    public final void writeTo(ByteBuffer output) {
        ByteBuffer fullOutput = output.duplicate();
        int position = Math.min(output.remaining(), 8);
        ((Buffer) output).position(output.position() + position);
        writeContent(output);
        // For example, 100 payload bytes give contentSize 100 and a stored size of 108.
        long contentSize = output.position() - fullOutput.position() - 8;

        PacketHeader h = this.header;
        long headerSize = h.size > 4294967296L ? 16L : 8L;
        long size = headerSize + contentSize;
        h.size = size;
        // Only 8-byte headers get through: a total above 2^32 makes this test fail and throws
        // AssertionError before the header is written.
        if ((size > 4294967296L ? 16L : 8L) != 8) {
            throw new AssertionError();
        }
        // a size of 1 means a 64-bit size follows the type
        if (size > 4294967296L) {
            fullOutput.putInt(1);
        }
        else {
            fullOutput.putInt((int) size);
        }
        fullOutput.put(AsciiUtils.asciiBytes(h.type));
        if (h.size > 4294967296L) {
            fullOutput.putLong(h.size);
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        describe(builder);
        return builder.toString();
    }
}
