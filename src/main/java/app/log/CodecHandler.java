/*
 * Android Handler that runs one of three message protocols, chosen by the constructor. Mode 0
 * passes EncodeSession start and stop events to its listeners, mode 1 relays dialog clicks and
 * dismissals, and mode 2 performs MediaCodec input operations for a BufferEnqueuer on the given
 * looper. Mode 2 does not throw on failure: it records the first RuntimeException in the
 * enqueuer's pendingException. Each QueueParams it consumes goes back to the shared static pool.
 */
package app.log;

import android.content.DialogInterface;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.codec.BufferEnqueuer;
import app.codec.QueueParams;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class CodecHandler extends Handler {
    /**
     * In mode 0 this is an EncodeSession and in mode 2 a BufferEnqueuer. In mode 1 it must be a
     * WeakReference to the DialogInterface before any click message arrives, since the no-argument
     * constructor leaves it null.
     */
    public Object target;
    public final int mode;

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so this constructor
     * and the EncodeSession one must run on a thread that has a Looper.
     */
    public CodecHandler() {
        this.mode = 1;
    }

    public CodecHandler(EncodeSession session) {
        this.mode = 0;
        this.target = session;
    }

    public CodecHandler(BufferEnqueuer enqueuer, Looper looper) {
        super(looper);
        this.mode = 2;
        this.target = enqueuer;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        switch (this.mode) {
            case 0:
                // Only what == 100 is handled: arg1 101 calls onStarted and 102 calls onStopped on
                // each listener in session.errors. Any other value is ignored.
                if (msg.what == 100) {
                    EncodeSession session = (EncodeSession) this.target;
                    int arg1 = msg.arg1;
                    if (arg1 == 101) {
                        Iterator<EncodeListener> callbackIter = session.errors.iterator();
                        while (callbackIter.hasNext()) {
                            callbackIter.next().onStarted();
                        }
                        return;
                    } else {
                        if (arg1 == 102) {
                            Iterator<EncodeListener> callbackIter2 = session.errors.iterator();
                            while (callbackIter2.hasNext()) {
                                callbackIter2.next().onStopped();
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                int code = msg.what;
                // -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
                // BUTTON_NEUTRAL. msg.obj carries the click listener, and the dialog argument is
                // whatever the weak reference still holds, which may be null.
                if (code == -3 || code == -2 || code == -1) {
                    ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) ((WeakReference) this.target).get(), msg.what);
                    return;
                } else {
                    // Here msg.obj is the dialog itself, not a listener.
                    if (code == 1) {
                        ((DialogInterface) msg.obj).dismiss();
                        return;
                    }
                    return;
                }
            default:
                // Dispatch on what: 1 queues a plain input buffer, 2 queues a secure one, 3 opens
                // the enqueuer's condition and 4 applies codec parameters. Any other code is
                // recorded as an IllegalStateException carrying that number.
                BufferEnqueuer browser = (BufferEnqueuer) this.target;
                browser.getClass();
                int what = msg.what;
                QueueParams params = null;
                AtomicReference atomicReference = browser.pendingException;
                MediaCodec mediaCodec = browser.codec;
                ArrayDeque paramsPool = BufferEnqueuer.paramsPool;
                if (what == 1) {
                    params = (QueueParams) msg.obj;
                    int index = params.index;
                    int size = params.size;
                    long presentationTimeUs = params.presentationTimeUs;
                    int flags = params.flags;
                    try {
                        // The offset is always 0, so params.size counts bytes from the start of
                        // the buffer at index.
                        mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                    } catch (RuntimeException e) {
                        // Stores e only while no error is recorded: the loop retries while the
                        // compare-and-set fails and the slot still reads null. An earlier error is
                        // therefore kept and later ones are dropped.
                        do {
                        } while (!atomicReference.compareAndSet(null, e) && atomicReference.get() == null);
                    }
                } else if (what != 2) {
                    if (what == 3) {
                        // This handler processes one message at a time, so every request it
                        // received before this one has already run when the condition opens.
                        browser.condition.open();
                    } else if (what != 4) {
                        IllegalStateException illegalStateException = new IllegalStateException(String.valueOf(msg.what));
                        do {
                        } while (!atomicReference.compareAndSet(null, illegalStateException) && atomicReference.get() == null);
                    } else {
                        try {
                            mediaCodec.setParameters((Bundle) msg.obj);
                        } catch (RuntimeException e) {
                            do {
                            } while (!atomicReference.compareAndSet(null, e) && atomicReference.get() == null);
                        }
                    }
                } else {
                    params = (QueueParams) msg.obj;
                    int index = params.index;
                    MediaCodec.CryptoInfo cryptoInfo = params.cryptoInfo;
                    long presentationTimeUs = params.presentationTimeUs;
                    int flags = params.flags;
                    try {
                        // queueSecureInputBuffer calls from all enqueuers are serialised through
                        // the static queueSecureLock.
                        synchronized (BufferEnqueuer.queueSecureLock) {
                            mediaCodec.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, flags);
                        }
                    } catch (RuntimeException e) {
                        do {
                        } while (!atomicReference.compareAndSet(null, e) && atomicReference.get() == null);
                    }
                }
                // hand the used parameters back to the shared pool
                if (params != null) {
                    // The pool is static and shared, so it is locked while adding. For codes 3, 4
                    // and unknown codes params stays null and nothing is returned to the pool.
                    synchronized (paramsPool) {
                        paramsPool.add(params);
                    }
                }
                return;
        }
    }
}
