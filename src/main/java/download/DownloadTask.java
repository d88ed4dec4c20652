/*
 * Holds one download's state: source url, target file, byte progress, a status code and the
 * listener told about changes. One constructor rebuilds a task from stored string fields, and the
 * other makes a new waiting task. Tasks order by add date, which getTasks relies on for
 * newest-first lists, and are equal when their ids match.
 */
package download;

import android.annotation.SuppressLint;

public final class DownloadTask
  implements Comparable 
{
  public int id;
  
  public String title;
  // 1 starting, 2 downloading, 3 paused, 4 completed, 5 error, 6 waiting
  public int status;
  public String category;
  public String url;
  public String filePath;
  public String errorMessage;
  public String key;
  public int progress = 0;
  public int totalSize = 100;
  public DownloadListener listener;
  public long addDate;
  
  /**
   * Numeric values arrive as strings and are parsed here; a non-numeric one throws
   * NumberFormatException.
   */
  public DownloadTask(int id, String title, String category, String url, String status, String progress, String totalSize, String filePath, String key, String errorMessage, long addDate)
  {
    this.id = id;
    this.title = title;
    this.category = category;
    this.url = url;
    this.key = key;
    this.addDate = addDate;
    this.status = Integer.parseInt(status);
    this.progress = Integer.parseInt(progress);
    this.totalSize = Integer.parseInt(totalSize);
    this.filePath = filePath;
    this.errorMessage = errorMessage;
  }
  
  /**
   * New tasks start waiting (6), and id keeps its default 0 here.
   */
  public DownloadTask(String key, String title, String category, String url, String filePath, long addDate)
  {
    this.key = key;
    this.title = title;
    this.category = category;
    this.url = url;
    this.filePath = filePath;
    this.addDate = addDate;
    this.totalSize = 100;
    this.progress = 0;
    this.status = 6;
  }
  
  public final void setListener(DownloadListener listener)
  {
    this.listener = listener;
    // A listener attached late sees the current state at once; paused, completed and errored tasks
    // get no call here.
    if (((this.status == 2) || (this.status == 1) || (this.status == 6)) && (listener != null)) {
      listener.onProgress(this);
    }
  }
  
  @Override
  public final int compareTo(Object task)
  {
    DownloadTask other = (DownloadTask)task;
    
    if (this.addDate < other.addDate) return -1;
    if (this.addDate > other.addDate) return 1;
    return 0;
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    // A null or non-DownloadTask argument makes the cast or field read throw, and the result falls
    // back to Object.equals.
    boolean eq;
    try
    {
      eq = this.id == ((DownloadTask)obj).id;
    }
    catch (Exception e)
    {
      eq = super.equals(obj);
    }
    
    return eq;
  }
  
  @Override
  @SuppressLint("DefaultLocale")
  public final String toString()
  {
    return String.format("[DownloadObject] %d %s %05d / %08d flie: %s status: %s, error: %s, add_date: %s", 
      this.id, this.title, 
      this.progress, this.totalSize, this.filePath, this.status, this.errorMessage, this.addDate);
  }
}
