/*
 * Writes an 'stts' box: a version-and-flags word, the entry count, then a count and duration pair
 * per SampleTiming. For example, 30 samples of 1000 units followed by one of 500 are two entries,
 * (30, 1000) and (1, 500).
 */
package app.log;

import app.compat.PacketHeader;

import java.nio.ByteBuffer;

public final class TimeToSampleBox extends SampleEntryBox {
    public final SampleTiming[] entries;

    public TimeToSampleBox(SampleTiming[] entries) {
        super(new PacketHeader("stts"));
        this.entries = entries;
    }

    @Override // app.log.Box
    public final void writeContent(ByteBuffer byteBuffer) {
        // Version 0 with the 24-bit inherited flags, the same header layout as SyncSampleBox.
        byteBuffer.putInt(flags & 16777215);
        SampleTiming[] sampleTimingArr = this.entries;
        byteBuffer.putInt(sampleTimingArr.length);
        for (SampleTiming sampleTiming : sampleTimingArr) {
            byteBuffer.putInt(sampleTiming.count);
            byteBuffer.putInt(sampleTiming.duration);
        }
    }
}
