/*
 * Creates threads whose names are a fixed prefix plus a per-factory counter, so the suffixes run
 * 0, 1, 2 and so on.
 */
package flutter.worker;

import java.util.concurrent.ThreadFactory;

public final class FlutterThreadFactory implements ThreadFactory {

	public int threadCount;

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setName("flutter-worker-" + threadCount++);
		return thread;
	}

}
