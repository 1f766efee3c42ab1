/*
 * Writes an H.264 decoder configuration record as an 'avcC' box. The record holds a version byte
 * of 1, profile, compatibility 0, level and the NAL length-size byte, then the SPS list and then
 * the PPS list. Each parameter set is preceded by a 16-bit length and its NAL header byte.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public final class AvcConfigBox extends Box {
    public final int level;
    public final int profile;
    public ArrayList sps;
    public final ArrayList pps;

    public AvcConfigBox(int profile, int level, ArrayList sps, ArrayList pps) {
        super(new PacketHeader("avcC"));
        this.sps = new ArrayList();
        new ArrayList();
        this.profile = profile;
        this.level = level;
        this.sps = sps;
        this.pps = pps;
    }

    @Override // app.log.Box
    public final void writeContent(ByteBuffer byteBuffer) {
        byteBuffer.put((byte) 1);
        byteBuffer.put((byte) this.profile);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) this.level);
        // 0xFF sets the reserved bits and a length-size-minus-one of 3, which means 4-byte NAL
        // length prefixes.
        byteBuffer.put((byte) -1);
        // 224 is 0xE0, which sets the three reserved high bits; the SPS count goes in the low five
        // bits. For example, one SPS gives 0xE1. The count must stay below 32 to fit in those
        // bits.
        byteBuffer.put((byte) (this.sps.size() | 224));
        Iterator it = this.sps.iterator();
        while (it.hasNext()) {
            ByteBuffer byteBuffer2 = (ByteBuffer) it.next();
            // The length counts the 103 (0x67) SPS NAL header byte written next plus the remaining
            // buffer bytes, so each buffer must hold the set without that header.
            byteBuffer.putShort((short) (byteBuffer2.remaining() + 1));
            byteBuffer.put((byte) 103);
            AsciiUtils.copyBuffer(byteBuffer, byteBuffer2);
        }
        byteBuffer.put((byte) this.pps.size());
        Iterator it2 = this.pps.iterator();
        while (it2.hasNext()) {
            ByteBuffer byteBuffer3 = (ByteBuffer) it2.next();
            byteBuffer.putShort((short) (byteBuffer3.remaining() + 1));
            // 104 (0x68) is the PPS NAL header byte; the PPS count above is a full byte, so up to
            // 255 entries.
            byteBuffer.put((byte) 104);
            AsciiUtils.copyBuffer(byteBuffer, byteBuffer3);
        }
    }
}
