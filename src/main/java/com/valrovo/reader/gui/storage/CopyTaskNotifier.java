/*
 * Wraps a storage copy task so that its onDone callback can be run as a plain Runnable.
 */
package com.valrovo.reader.gui.storage;

final class CopyTaskNotifier implements Runnable {
	
	final StorageCopyTask copyTask;

	CopyTaskNotifier(final StorageCopyTask copyTask) {
		this.copyTask = copyTask;
	}

	@Override
	public final void run() {
		copyTask.onDone.run();
	}

}
