/*
 * Writes a packet's children prefixed by two ints, a zero and then the number of children, and
 * leaves writing the children themselves to the base class.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class ChunkWriter extends BasePacket {

    static {
        new PacketFactory();
        HashMap<String, Class<?>> registry = new HashMap<>();
        registry.put("url ", UrlPacket.class);
        registry.put("alis", SocketPacket.class);
        registry.put("cios", SocketPacket.class);
    }

    public ChunkWriter(final PacketHeader header) {
        super(header);
    }

    @Override
    public final void writeChildren(final ByteBuffer out) {
        // Both ints come before the children, so even a packet with no children writes these eight
        // bytes, with a count of 0.
        out.putInt(0);
        out.putInt(super.children.size());
        super.writeChildren(out);
    }
}
