/*
 * Writes an 'stss' box listing the sample numbers of sync samples. It writes a version-and-flags
 * word, the entry count, then one 32-bit sample number per entry.
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;

public class SyncSampleBox extends SampleEntryBox {
    public final int[] syncSamples;

    public SyncSampleBox(int[] syncSamples) {
        super(new PacketHeader("stss"));
        this.syncSamples = syncSamples;
    }

    @Override // app.log.Box
    public final void writeContent(ByteBuffer byteBuffer) {
        // The mask keeps the inherited 24-bit flags and leaves the version byte 0.
        byteBuffer.putInt(flags & 16777215);
        int[] samples = this.syncSamples;
        byteBuffer.putInt(samples.length);
        for (int sample : samples) {
            byteBuffer.putInt(sample);
        }
    }
}
