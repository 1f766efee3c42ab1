/*
 * State of one surface encoding run: codec, muxer, input surface, output path, buffer info and
 * track index, plus the muxer-started flag. The listeners in errors are the ones CodecHandler
 * notifies on start and stop, and the work thread is named at construction.
 */
package app.log;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.view.Surface;

import app.log.EncodeCallback;
import app.threads.WorkerThread;

import java.util.ArrayList;

public final class EncodeSession {
    public MediaCodec codec;
    public MediaMuxer muxer;
    public Surface surface;
    public EncodeCallback callback;
    public String path;
    public MediaCodec.BufferInfo bufferInfo;
    public int trackIndex;
    public boolean muxerStarted;
    public final ArrayList errors = new ArrayList();
    public final WorkerThread thread;
    public static int sessionCount = 1;

    public EncodeSession() {
        new CodecHandler(this);
        this.thread = new WorkerThread(this, 1);
        this.thread.setName("uxSurfaceEncode");
    }
}
