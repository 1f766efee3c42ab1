/*
 * Writes one MP4 track's queued media buffers to the output channel as chunks. Each chunk's file
 * offset goes into the offset table, and runs of consecutive chunks with equal buffer counts
 * become chunk records. The constructor sets fixed track defaults and empty tables. Buffers are
 * queued in pendingBuffers, and each flushChunk call writes them and leaves the queue empty.
 * pixelAspectRatio reads the spacing from the first sample entry when that entry is a PaspBox, and
 * otherwise returns zeros.
 */
package app.log;

import app.bridge.SizeCounter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public final class Mp4TrackWriter {
    public final SizeCounter bytesWritten;
    public final ArrayList chunkRuns = new ArrayList();
    public int chunkCount = 0;
    public int chunkIndex;
    public long chunkBytes;
    public final FileChannelWrapper channel;
    public final boolean enabled;
    public boolean finished;
    public ArrayList samples;
    public final SizeCounter durationRecorder;
    public int lastSampleDelta;
    /**
     * -1 means no chunk has been flushed yet, so the first flush always opens a chunk run.
     */
    public int lastChunkSize = -1;
    public long lastSampleTime;
    public final ArrayList sampleEntries = new ArrayList();
    public final SampleTableRecorder sampleTable;
    public final ArrayList sampleSizes;
    public int sampleIndex;
    public final int sampleDescIndex;
    public final ArrayList sttsEntries;
    public final OffsetTable offsetTable;
    public final ArrayList pendingBuffers = new ArrayList();
    public int trackId;
    public final int trackIdentity;
    public final int trackType;
    public long prevTimestamp;
    public long timestamp;
    public long trackDuration;
    public final int version;

    public Mp4TrackWriter(FileChannelWrapper fileChannelWrapper, int trackIdentity) {
        this.trackIdentity = trackIdentity;
        this.sampleDescIndex = 1;
        this.version = 1;
        this.sampleSizes = new ArrayList();
        // The offset table starts with room for 128 offsets, and flushChunk grows it in steps of
        // 128.
        OffsetTable table = new OffsetTable(0, 0);
        table.values = new long[128];
        this.offsetTable = table;
        this.bytesWritten = new SizeCounter(1, (byte) 0);
        this.durationRecorder = new SizeCounter(1, (byte) 0);
        this.sttsEntries = new ArrayList();
        this.lastSampleTime = 0;
        this.prevTimestamp = -1;
        this.sampleIndex = 0;
        this.chunkIndex = 0;
        this.trackDuration = 0;
        this.lastSampleDelta = -1;
        this.enabled = true;
        this.channel = fileChannelWrapper;
        this.sampleTable = new SampleTableRecorder();
        this.trackType = 1;
    }

    public final PixelAspect pixelAspectRatio() {
        ArrayList entries = this.sampleEntries;
        short hSpacing = 0;
        short vSpacing;
        // Only the first sample entry is checked, and the list must not be empty or get(0) throws.
        if (entries.get(0) instanceof PaspBox) {
            PaspBox paspBox = (PaspBox) entries.get(0);
            String[] path = {"pasp"};
            LinkedList found = new LinkedList();
            LinkedList pathParts = new LinkedList();
            pathParts.add(path[0]);
            Box.findBoxes(paspBox, pathParts, found);
            Object[] matches = found.toArray((Object[]) Array.newInstance(AspectRatioBox.class, 0));
            // a "pasp" child box cannot be used here
            if ((matches.length > 0 ? matches[0] : null) != null) {
                throw new ClassCastException();
            }
            hSpacing = paspBox.hSpacing;
            vSpacing = paspBox.vSpacing;
        } else {
            vSpacing = 0;
        }
        return new PixelAspect(hSpacing, vSpacing);
    }

    public final void flushChunk(int sampleDescriptionIndex) throws IOException {
        ArrayList buffers = this.pendingBuffers;
        // An empty queue writes nothing and records no offset or chunk.
        if (buffers.size() != 0) {
            FileChannelWrapper fileChannelWrapper = this.channel;
            // The channel's current position is where this chunk's first byte lands, so it becomes
            // the chunk offset.
            long position = fileChannelWrapper.fileChannel.position();
            OffsetTable table = this.offsetTable;
            int size = table.size;
            long[] offsets = table.values;
            // When the array is full it grows by 128 slots; e.g. with 128 offsets stored, a
            // 256-slot array is allocated before the 129th is written.
            if (size >= offsets.length) {
                long[] grown = new long[(offsets.length + 128)];
                System.arraycopy(offsets, 0, grown, 0, offsets.length);
                table.values = grown;
            }
            long[] values = table.values;
            int index = table.size;
            table.size = index + 1;
            values[index] = position;
            Iterator it = buffers.iterator();
            while (it.hasNext()) {
                ByteBuffer byteBuffer = (ByteBuffer) it.next();
                // The size is counted before write, because write advances the buffer's position
                // and reduces remaining().
                this.bytesWritten.add(byteBuffer.remaining());
                fileChannelWrapper.fileChannel.write(byteBuffer);
            }
            int previousSize = this.lastChunkSize;
            // A new run is recorded only when the buffer count differs from the previous chunk's.
            // E.g. chunks of 3, 3 and 2 buffers give records at chunk numbers 1 and 3, since
            // chunkCount + 1 is the one-based number of this chunk.
            if (previousSize == -1 || previousSize != buffers.size()) {
                this.chunkRuns.add(new ChunkRecord(this.chunkCount + 1, buffers.size(), sampleDescriptionIndex));
            }
            this.lastChunkSize = buffers.size();
            this.chunkCount++;
            // The per-chunk byte tally is reset and the queue emptied, so the next flush starts a
            // fresh chunk.
            this.chunkBytes = 0;
            buffers.clear();
        }
    }
}
