/*
 * Keeps one shared manager that maps task ids to DownloadWorker objects, and starts a worker only
 * when no mapped worker is starting (1) or downloading (2); any other worker is marked waiting
 * (6). On construction it reloads stored tasks with unfinished statuses from TaskStore and
 * schedules a worker for each. download reuses the task stored under a key or creates one with a
 * free file name. resume swaps in a fresh worker, stop cancels, and delete cancels and removes
 * both the file and the stored task. getTasks merges stored tasks with the live ones, newest
 * first.
 */
package download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class DownloadManager {

	private TaskStore taskStore;
	private String downloadDir;
	private Context context;
	/**
	 * Keys are task ids as decimal strings; entries stay after completion or error until delete or
	 * resume removes them.
	 */
	private HashMap workers;

	private static DownloadManager instance;

	/**
	 * Later calls return the first instance and ignore their arguments, so the directory can only
	 * change through setDownloadDir.
	 */
	synchronized public static DownloadManager getInstance(Context context, String downloadDir) {

		if (instance == null)
			instance = new DownloadManager(context, downloadDir);
		return instance;
	}

	private DownloadManager(Context context, String downloadDir) {

		this.workers = new HashMap();
		this.context = context;
		this.downloadDir = downloadDir;

		File dir = new File(downloadDir);
		if (!dir.exists())
			dir.mkdirs();
		this.taskStore = TaskStore.getInstance(this.context);
		// Reload tasks that were unfinished (downloading, error, starting, waiting)
		Iterator iterator = this.taskStore.findByStatus(null, new int[] { 2, 5, 1, 6 }).iterator();
		while (iterator.hasNext()) {
			DownloadTask task = (DownloadTask) iterator.next();
			// Each reloaded task goes through scheduleWorker, so the first one starts and the rest
			// are marked waiting and saved.
			scheduleWorker(new DownloadWorker(task, this.taskStore, this));
		}
	}

	// Starts the worker only if no other download is active; otherwise queues it as waiting
	private void scheduleWorker(DownloadWorker worker) {
		Iterator iterator = this.workers.keySet().iterator();

		// The worker being scheduled is either absent from the map or waiting with status 6, so it
		// never counts itself.
		int active = 0;

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			DownloadWorker other = (DownloadWorker) this.workers.get(key);
			if ((other.task.status == 2) || (other.task.status == 1))
				active++;
		}
		if (active <= 0)
			worker.start();
		else {
			// Waiting is reported through onProgress and saved, so a later construction reloads it
			// as unfinished.
			worker.task.status = 6;
			if (worker.task.listener != null)
				worker.task.listener.onProgress(worker.task);
			this.taskStore.update(worker.task);
		}
		// Putting under an existing id replaces the earlier worker for that task.
		String id = "" + worker.task.id;
		this.workers.put(id, worker);
	}

	/**
	 * title, category, url and referer only matter when no task is stored under key; otherwise the
	 * stored task is returned and its state is reported to listener.
	 */
	final synchronized public DownloadTask download(String key, String title, String category, String url,
			DownloadListener listener, String referer) {

		DownloadTask downloadTask = this.taskStore.findByKey(key);
		
		if (downloadTask != null) {
			DownloadWorker worker;
			// A completed task whose file is gone is deleted, and download is called again with
			// the same arguments to build a fresh task.
			if (downloadTask.status == 4) {
				if ((new File(downloadTask.filePath)).exists()) {
					if (listener != null)
						listener.onComplete(downloadTask);
					return downloadTask;
				} else {
					delete(downloadTask.id);
					return download(key, title, category, url, listener, referer);
				}
			}

			// An errored task is not restarted here; the caller only gets onError, and resume is
			// what schedules it again.
			if (downloadTask.status == 5) {
				if (listener != null)
					listener.onError(downloadTask);
			} else {
				// Any other status keeps the existing worker; setListener reports to the new
				// listener right away if the task is starting, downloading or waiting.
				worker = (DownloadWorker) this.workers.get("" + downloadTask.id);
				if ((worker != null) && (worker.task != null))
					worker.task.setListener(listener);
			}
		} else {
			if (referer != null) {
				new UrlResolver(this, referer).start();
			}
			
			// Pick a file name that does not exist yet in the download directory
			String fileName = url.substring(1 + url.lastIndexOf("/"), url.length()) + "-" + key;
			File file = new File(this.downloadDir, fileName);
			int i = 1;

			while (file.exists()) {
				file = new File(this.downloadDir, fileName + "-" + i);
				i++;
			}
			
			downloadTask = new DownloadTask(key, title, category, url, file.getAbsolutePath(),
					System.currentTimeMillis());
			// The task returned by insert replaces the local one, and its id is what
			// scheduleWorker keys the map by.
			downloadTask = this.taskStore.insert(downloadTask);
			downloadTask.setListener(listener);
			scheduleWorker(new DownloadWorker(downloadTask, this.taskStore, this));
		}
		return downloadTask;
	}

	/**
	 * HashMap order decides which waiting worker is picked, not its add date; if something is
	 * active it just gets marked waiting again.
	 */
	public final void startNextWaiting() {
		Iterator iterator = this.workers.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			if (((DownloadWorker) this.workers.get(key)).task.status == 6) {
				scheduleWorker((DownloadWorker) this.workers.get(key));
				return;
			}
		}
	}

	/**
	 * Paused, completed and errored tasks are left alone, as are ids with no worker.
	 */
	synchronized public final void stop(int id) {
		DownloadWorker downloadWorker = (DownloadWorker) this.workers.get(String.valueOf(id));
		if ((downloadWorker != null) && (downloadWorker.task != null)
				&& ((downloadWorker.task.status != 5) && (downloadWorker.task.status != 4) && (downloadWorker.task.status != 3)))
			downloadWorker.cancel();
	}

	/**
	 * A starting or downloading worker is left running. Otherwise the old worker is detached so it
	 * stops writing to TaskStore, and a new worker for the same task is scheduled.
	 */
	synchronized public final void resume(int id, DownloadListener listener) {
		DownloadWorker worker = (DownloadWorker) this.workers.get(String.valueOf(id));
		if (worker != null) {
			if ((worker.task.status == 2) || (worker.task.status == 1))
				return;
			worker.detach();
			this.workers.remove(String.valueOf(id));
		}
		DownloadTask task;
		if (worker != null)
			task = worker.task;
		else
			task = this.taskStore.findById(id);
		task.setListener(listener);
		scheduleWorker(new DownloadWorker(task, this.taskStore, this));
	}

    /**
     * Only file names chosen afterwards use the new directory; existing tasks keep their stored
     * filePath.
     */
    public final void setDownloadDir(String downloadDir)
    {
      this.downloadDir = downloadDir;
      File dir = new File(downloadDir);
      if (!dir.exists())
        dir.mkdirs();
    }
  
  public final synchronized ArrayList getAllTasks()
  {
    return getTasks(null);
  }
  
  /**
   * With no category, live worker tasks overwrite the stored copies so callers see current
   * progress; with a category only stored copies are returned.
   */
  public final synchronized ArrayList getTasks(String category)  {
    String key = null;
    HashMap tasksById = new HashMap();
    ArrayList tasks = this.taskStore.findByStatus(category, new int[] { 4, 3, 2, 6, 1, 5 });
    Iterator storedIterator = tasks.iterator();
    while (storedIterator.hasNext())
    {
      DownloadTask task = (DownloadTask)storedIterator.next();
      tasksById.put("" + task.id, task);
    }
    if (TextUtils.isEmpty(category))
    {
      // In-memory tasks replace the stored copies
      Iterator workerIterator = this.workers.keySet().iterator();
      while (workerIterator.hasNext())
      {
        key = (String)workerIterator.next();
        DownloadTask task = ((DownloadWorker)this.workers.get(key)).task;
        tasksById.put("" + task.id, task);
      }
    }
    
    // The list from TaskStore is reused as the result after being refilled from the map, which
    // holds one task per id.
    tasks.clear();
    tasks.addAll(tasksById.values());
    
    // compareTo orders by addDate, so reverse order puts the newest task first.
    Collections.sort(tasks, Collections.reverseOrder());
    return tasks;
  }
  
  synchronized public final void delete(int downloadId)
  {
    // Cancelling first keeps the worker from writing the file again before it is deleted.
    DownloadWorker worker = (DownloadWorker)this.workers.get(String.valueOf(downloadId));
    if (worker != null)
    {
      worker.cancel();
      this.workers.remove(String.valueOf(downloadId));
    }
    DownloadTask task = this.taskStore.findById(downloadId);
    if (task != null) {
      new File(task.filePath).delete();
    }
    this.taskStore.delete(downloadId);
  }
}
