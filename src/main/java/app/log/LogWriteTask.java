/*
 * Writes log lines into a LogFile's file as a task object. b copies the task with a new
 * completion, and invoke builds that copy and runs f on it directly. f first empties the owner's
 * shared pending queue and then writes its own line, with each line followed by a newline and a
 * trim check.
 */
package app.log;

import com.google.android.gms.internal.measurement.L1_2;

import java.io.File;
import java.util.LinkedList;

import B9.j_2;
import G9.k_2;
import J9.e_2;
import U9.w_2;
import z9.d_2;

public final class LogWriteTask extends j_2 implements e_2 {
    public final LogFile owner;
    public final String line;

    public LogWriteTask(LogFile owner, String line, d_2 completion) {
        // The 2 passed to the superclass matches invoke taking two arguments.
        super(2, completion);
        this.owner = owner;
        this.line = line;
    }

    @Override
    public final d_2 b(Object any, d_2 completion) {
        return new LogWriteTask(owner, line, completion);
    }

    // Writes every queued line first, then this task's own line.
    @Override
    public final Object f(Object any) {
        File file = owner.file;
        L1_2.w(any);
        try {
            while (true) {
                LinkedList pendingLinkedList = owner.pending;
                try {
                    if (!pendingLinkedList.isEmpty()) {
                        // poll removes the line before it is written, so if the write fails the
                        // line is dropped rather than retried, and the loop moves on to the next
                        // one.
                        String queued = (String) pendingLinkedList.poll();
                        try {
                            k_2.C(file, queued + "\n");
                            owner.trim();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The task's own line goes out only after the queue is found empty. For example,
                // with queued "a" and "b" and line "c", the file gains a, b, c in that order.
                k_2.C(file, line + "\n");
                owner.trim();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v9.k_2.a;
    }

    @Override
    public final Object invoke(Object any, Object completion) {
        // invoke discards whatever f returns and always returns the unit value.
        LogWriteTask task = (LogWriteTask) b((w_2) any, (d_2) completion);
        v9.k_2 unit = v9.k_2.a;
        task.f(unit);
        return unit;
    }
}
