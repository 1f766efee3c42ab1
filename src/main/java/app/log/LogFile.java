/*
 * Keeps a text log file on disk and bounds its size. The constructor creates the parent
 * directories and the file. append hands each line to a LogAppendTask started through z_2.o.
 * LogWriteTask drains the shared pending queue into the file and calls trim after every line it
 * writes, so trim runs once per line but only acts once the file holds at least 1,000,000 bytes.
 */
package app.log;

import com.google.android.gms.internal.measurement.L1_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;

import G9.m_2;
import K9.i_2;
import S9.f_2;
import S9.h_2;
import U9.G_2;
import U9.z_2;
import Z9.o_2;

public final class LogFile {
    public boolean busy;
    public final File file;
    public final ba.d_2 ioDispatcher;
    public final ca.d_2 scope;
    /**
     * Holds queued lines; LogWriteTask polls them in first-in, first-out order before writing its
     * own line.
     */
    public final LinkedList pending;

    public LogFile(File file, ba.d_2 ioDispatcher) {
        i_2.e(ioDispatcher, "ioDispatcher");
        this.file = file;
        this.ioDispatcher = ioDispatcher;
        this.scope = ca.e_2.a();
        this.pending = new LinkedList();
        // Failures while creating the directories or the file are printed and swallowed, so the
        // object is still built even when the file cannot exist.
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Once the file reaches the size limit, it is rewritten through a temp file with only the selected lines.
    public final void trim() {
        try {
            File file = this.file;
            // Below 1,000,000 bytes trim returns without opening the file, which keeps the
            // per-line call cheap.
            if (file.length() < 1000000) {
                return;
            }
            int max = Math.max(0, 250);
            // The temp file sits in the same directory as the log, so the later renameTo stays
            // within that directory.
            File tempFile = new File(file.getParent(), "temp_" + file.getName());
            Charset charset = T9.a_2.a;
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
            BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
            try {
                f_2 lineSequence = h_2.V(new m_2(reader, 0));
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tempFile), charset);
                BufferedWriter writer = new BufferedWriter(outputStreamWriter, 8192);
                try {
                    // The lines written are those produced by h_2.W over the line sequence with a
                    // count of 250.
                    for (Iterator iterator = h_2.W(lineSequence, max).iterator(); iterator.hasNext();) {
                        String line = (String) iterator.next();
                        writer.write(line);
                        writer.newLine();
                    }
                } catch (Throwable t) {
                    // On failure L1_2.h receives the stream together with the throwable before it
                    // is rethrown; on success it receives null.
                    L1_2.h(writer, t);
                    throw t;
                }
                L1_2.h(writer, null);
            } catch (Throwable t) {
                L1_2.h(reader, t);
                throw t;
            }
            L1_2.h(reader, null);
            // The original is deleted before the rename. If the rename then fails, the log exists
            // only as the temp file until a later trim.
            if (!file.delete()) {
                throw new IOException("Failed to delete original file");
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Failed to rename temp file");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void append(String log) {
        ba.e_2 dispatcher = G_2.a;
        z_2.o(z_2.a(o_2.a), null, null, new LogAppendTask(this, log, null), 3);
    }
}
