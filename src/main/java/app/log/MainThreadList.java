/*
 * ArrayList of BitmapEntry items in which every add first runs a TaskRunnable for the entry. On
 * the main thread the task goes to one shared single-thread executor; on any other thread it runs
 * inline before the add.
 */
package app.log;

import android.os.Looper;

import app.tasks.TaskRunnable;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainThreadList extends ArrayList {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void addOnMainThread(BitmapEntry bitmapEntry) {
        TaskRunnable runnable = new TaskRunnable(bitmapEntry, 6);
        Thread mainThread = Looper.getMainLooper().getThread();
        // keep the work off the main thread
        if (Thread.currentThread() == mainThread) {
            executor.submit(runnable);
        } else {
            runnable.run();
        }
        // When the task was submitted, the entry is in the list at once and may be visible before
        // its background task has finished.
        super.add(bitmapEntry);
    }

    @Override // java.util.ArrayList, java.util.AbstractList, java.util.AbstractCollection, java.util.Collection, java.util.List
    public final boolean add(Object obj) {
        // Adding anything other than a BitmapEntry throws ClassCastException before the task is
        // created.
        BitmapEntry bitmapEntry = (BitmapEntry) obj;
        TaskRunnable runnable = new TaskRunnable(bitmapEntry, 6);
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            executor.submit(runnable);
        } else {
            runnable.run();
        }
        return super.add(bitmapEntry);
    }
}
