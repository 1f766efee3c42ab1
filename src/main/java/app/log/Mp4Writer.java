/*
 * Writes the start of an MP4 file: the file-type box, an 8-byte 'wide' box, then an 'mdat' header
 * whose 64-bit size is written as zero. mdatOffset keeps the position of that size field, and
 * nextSampleId starts at 1.
 */
package app.log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class Mp4Writer {
    public final long mdatOffset;
    public final ArrayList entries = new ArrayList();
    public final FileChannelWrapper output;
    public int nextSampleId = 1;

    public Mp4Writer(FileChannelWrapper fileChannelWrapper, FileTypeBox fileTypeBox) throws IOException {
        this.output = fileChannelWrapper;
        // The whole preamble must fit in 1024 bytes, or ByteBuffer throws BufferOverflowException.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(1024);
        fileTypeBox.writeTo(byteBufferAllocate);
        byteBufferAllocate.putInt(8);
        byteBufferAllocate.put(AsciiUtils.asciiBytes("wide"));
        // 'mdat' header with a 64-bit size placeholder
        byteBufferAllocate.putInt(1);
        byteBufferAllocate.put(AsciiUtils.asciiBytes("mdat"));
        // Offset within the bytes written here: a 24-byte ftyp gives 24 + 8 for 'wide' + 4 + 4 for
        // the mdat size and type, so 40.
        this.mdatOffset = byteBufferAllocate.position();
        byteBufferAllocate.putLong(0L);
        ((Buffer) byteBufferAllocate).flip();
        this.output.write(byteBufferAllocate);
    }
}
