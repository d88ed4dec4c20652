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
	private HashMap workers;

	private static DownloadManager instance;

	synchronized public static DownloadManager getInstance(Context paramContext, String paramString) {

		if (instance == null)
			instance = new DownloadManager(paramContext, paramString);
		return instance;
	}

	private DownloadManager(Context context, String downloadDir) {

		this.workers = new HashMap();
		this.context = context;
		this.downloadDir = downloadDir;

		File localFile = new File(downloadDir);
		if (!localFile.exists())
			localFile.mkdirs();
		this.taskStore = TaskStore.getInstance(this.context);
		// Reload tasks that were unfinished (downloading, error, starting, waiting)
		Iterator localIterator = this.taskStore.findByStatus(null, new int[] { 2, 5, 1, 6 }).iterator();
		while (localIterator.hasNext()) {
			DownloadTask localDownloadTask = (DownloadTask) localIterator.next();
			scheduleWorker(new DownloadWorker(localDownloadTask, this.taskStore, this));
		}
	}

	// Starts the worker only if no other download is active; otherwise queues it as waiting
	private void scheduleWorker(DownloadWorker paramDownloadWorker) {
		Iterator localIterator = this.workers.keySet().iterator();

		int i = 0;

		while (localIterator.hasNext()) {
			String str1 = (String) localIterator.next();
			DownloadWorker localDownloadWorker = (DownloadWorker) this.workers.get(str1);
			if ((localDownloadWorker.task.status == 2) || (localDownloadWorker.task.status == 1))
				i++;
		}
		if (i <= 0)
			paramDownloadWorker.start();
		else {
			paramDownloadWorker.task.status = 6;
			if (paramDownloadWorker.task.listener != null)
				paramDownloadWorker.task.listener.onProgress(paramDownloadWorker.task);
			this.taskStore.update(paramDownloadWorker.task);
		}
		String str2 = "" + paramDownloadWorker.task.id;
		this.workers.put(str2, paramDownloadWorker);
	}

	final synchronized public DownloadTask download(String key, String title, String category, String url,
			DownloadListener listener, String referer) {

		DownloadTask downloadTask = this.taskStore.findByKey(key);
		
		if (downloadTask != null) {
			DownloadWorker localDownloadWorker;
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

			if (downloadTask.status == 5) {
				if (listener != null)
					listener.onError(downloadTask);
			} else {
				localDownloadWorker = (DownloadWorker) this.workers.get("" + downloadTask.id);
				if ((localDownloadWorker != null) && (localDownloadWorker.task != null))
					localDownloadWorker.task.setListener(listener);
			}
		} else {
			if (referer != null) {
				new UrlResolver(this, referer).start();
			}
			
			// Pick a file name that does not exist yet in the download directory
			String str2 = url.substring(1 + url.lastIndexOf("/"), url.length()) + "-" + key;
			File localFile = new File(this.downloadDir, str2);
			int i = 1;

			while (localFile.exists()) {
				localFile = new File(this.downloadDir, str2 + "-" + i);
				i++;
			}
			
			downloadTask = new DownloadTask(key, title, category, url, localFile.getAbsolutePath(),
					System.currentTimeMillis());
			downloadTask = this.taskStore.insert(downloadTask);
			downloadTask.setListener(listener);
			scheduleWorker(new DownloadWorker(downloadTask, this.taskStore, this));
		}
		return downloadTask;
	}

	public final void startNextWaiting() {
		Iterator localIterator = this.workers.keySet().iterator();
		while (localIterator.hasNext()) {
			String str = (String) localIterator.next();
			if (((DownloadWorker) this.workers.get(str)).task.status == 6) {
				scheduleWorker((DownloadWorker) this.workers.get(str));
				return;
			}
		}
	}

	synchronized public final void stop(int paramInt) {
		DownloadWorker downloadWorker = (DownloadWorker) this.workers.get(String.valueOf(paramInt));
		if ((downloadWorker != null) && (downloadWorker.task != null)
				&& ((downloadWorker.task.status != 5) && (downloadWorker.task.status != 4) && (downloadWorker.task.status != 3)))
			downloadWorker.cancel();
	}

	synchronized public final void resume(int paramInt, DownloadListener paramDownloadListener) {
		DownloadWorker localDownloadWorker = (DownloadWorker) this.workers.get(String.valueOf(paramInt));
		if (localDownloadWorker != null) {
			if ((localDownloadWorker.task.status == 2) || (localDownloadWorker.task.status == 1))
				return;
			localDownloadWorker.detach();
			this.workers.remove(String.valueOf(paramInt));
		}
		DownloadTask localDownloadTask;
		if (localDownloadWorker != null)
			localDownloadTask = localDownloadWorker.task;
		else
			localDownloadTask = this.taskStore.findById(paramInt);
		localDownloadTask.setListener(paramDownloadListener);
		scheduleWorker(new DownloadWorker(localDownloadTask, this.taskStore, this));
	}

    public final void setDownloadDir(String paramString)
    {
      this.downloadDir = paramString;
      File localFile = new File(paramString);
      if (!localFile.exists())
        localFile.mkdirs();
    }
  
  public final synchronized ArrayList getAllTasks()
  {
    return getTasks(null);
  }
  
  public final synchronized ArrayList getTasks(String category)  {
    String str = null;
    HashMap localHashMap = new HashMap();
    ArrayList localArrayList = this.taskStore.findByStatus(category, new int[] { 4, 3, 2, 6, 1, 5 });
    Iterator localIterator1 = localArrayList.iterator();
    while (localIterator1.hasNext())
    {
      DownloadTask localDownloadTask2 = (DownloadTask)localIterator1.next();
      localHashMap.put("" + localDownloadTask2.id, localDownloadTask2);
    }
    if (TextUtils.isEmpty(category))
    {
      // In-memory tasks replace the stored copies
      Iterator localIterator2 = this.workers.keySet().iterator();
      while (localIterator2.hasNext())
      {
        str = (String)localIterator2.next();
        DownloadTask localDownloadTask1 = ((DownloadWorker)this.workers.get(str)).task;
        localHashMap.put("" + localDownloadTask1.id, localDownloadTask1);
      }
    }
    
    localArrayList.clear();
    localArrayList.addAll(localHashMap.values());
    
    Collections.sort(localArrayList, Collections.reverseOrder());
    return localArrayList;
  }
  
  synchronized public final void delete(int downloadId)
  {
    DownloadWorker localDownloadWorker = (DownloadWorker)this.workers.get(String.valueOf(downloadId));
    if (localDownloadWorker != null)
    {
      localDownloadWorker.cancel();
      this.workers.remove(String.valueOf(downloadId));
    }
    DownloadTask localDownloadTask = this.taskStore.findById(downloadId);
    if (localDownloadTask != null) {
      new File(localDownloadTask.filePath).delete();
    }
    this.taskStore.delete(downloadId);
  }
}
