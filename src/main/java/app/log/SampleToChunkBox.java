/*
 * Writes the body of an ISO base media "stsc" sample-to-chunk box. The body is a 4-byte version
 * and flags word, the entry count, and then three 32-bit ints per entry, so n entries take 8 + 12n
 * bytes; for example, 2 entries take 32 bytes.
 */
package app.log;

import java.nio.ByteBuffer;

import A2.N_2;

public final class SampleToChunkBox extends FullBox {
    public final SampleToChunkEntry[] entries;

    public SampleToChunkBox(SampleToChunkEntry[] stscRecords) {
        super(new N_2("stsc"));
        this.entries = stscRecords;
    }

    @Override
    public final void writeContent(ByteBuffer bb) {
        // Masking with 16777215 (0xFFFFFF) keeps the low 24 flag bits and leaves the version byte
        // 0; for example, flags 0x01000005 becomes 0x00000005.
        int versionAndFlags = this.flags & 16777215;
        bb.putInt(versionAndFlags);
        bb.putInt(this.entries.length);
        SampleToChunkEntry[] records = this.entries;
        int count = records.length;
        for (int index = 0; index < count; index++) {
            SampleToChunkEntry entry = records[index];
            // firstChunk is narrowed to int, so only its low 32 bits are written.
            bb.putInt((int) entry.firstChunk);
            bb.putInt(entry.samplesPerChunk);
            bb.putInt(entry.sampleDescriptionIndex);
        }
    }
}
