/*
 * Box whose payload is a prepared ByteBuffer, copied as-is by writeContent under the header the
 * caller supplies.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;

public final class DataBox extends Box {
    public final ByteBuffer data;

    public DataBox(PacketHeader packetHeader, ByteBuffer byteBuffer) {
        super(packetHeader);
        this.data = byteBuffer;
    }

    @Override // app.log.Box
    public final void writeContent(ByteBuffer byteBuffer) {
        AsciiUtils.copyBuffer(byteBuffer, this.data);
    }
}
