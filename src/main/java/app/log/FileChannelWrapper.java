/*
 * Exposes a FileChannel through the plain byte-channel interfaces by forwarding close, isOpen,
 * read and write straight to it. The public field still gives callers position and the other
 * FileChannel calls, which Mp4TrackWriter uses to record chunk offsets.
 */
package app.log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class FileChannelWrapper implements ByteChannel, Channel, Closeable, ReadableByteChannel, WritableByteChannel {
    public final FileChannel fileChannel;

    public FileChannelWrapper(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
    }

    @Override
    public final void close() throws IOException {
        this.fileChannel.close();
    }

    @Override
    public final boolean isOpen() {
        return this.fileChannel.isOpen();
    }

    @Override
    public final int read(ByteBuffer dst) throws IOException {
        // Returns the channel's byte count, or -1 at end of file, and advances the channel's
        // position.
        return this.fileChannel.read(dst);
    }

    @Override
    public final int write(ByteBuffer src) throws IOException {
        return this.fileChannel.write(src);
    }
}
