/*
 * Runs one task's HTTP download on its own thread, appending to an existing partial file through a
 * Range request, and records status and byte counts on the shared DownloadTask. Listener callbacks
 * are posted through a Handler made in the constructor, so they run on the thread that built the
 * worker. TaskStore writes happen wherever state changes unless detach has turned them off. cancel
 * sets a flag and closes the stream; the failed read then reaches handleError, which reports a
 * pause (3) rather than an error (5).
 */
package download;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class DownloadWorker
  implements Runnable
{
  /**
   * Set by cancel from another thread and read by the download loop, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Stays null until the connection stream opens; cancel uses that to choose between pausing
   * directly and closing the stream.
   */
  private volatile BufferedInputStream input;
  private TaskStore db;
  public DownloadTask task;
  private Thread thread;
  private HttpURLConnection connection;
  private Handler handler;
  /**
   * Once detach clears it, no state change is saved, though listener callbacks are still posted.
   */
  private boolean persistent;
  public String threadName;
  private Object lock = new Object();
  long lastNotifyTime = 0L;
  long now = 0L;
  DownloadManager manager;
  
  public DownloadWorker(DownloadTask task, TaskStore db, DownloadManager manager)
  {
    this.cancelled = false;
    this.persistent = true;
    this.task = task;
    this.db = db;
    this.manager = manager;
    this.handler = new Handler();
    this.threadName = ("Worker" + new Random().nextInt(1000));
  }
  
  /**
   * A cancelled worker's failure comes from its own stream being closed, so the task is marked
   * paused; any other exception marks it as an error with its message.
   */
  private void handleError(Exception exception)
  {
    synchronized (this.lock)
    {
      if (this.cancelled)
      {
        this.task.status = 3;
        notifyPaused();
        
        return;
      }
      
      exception.printStackTrace();
      String msg = exception.getMessage();
      
      this.task.status = 5;
      this.task.errorMessage = msg;
      if (this.persistent) {
        this.db.update(this.task);
      }
      if (this.task.listener != null) {
        this.handler.post(new ErrorNotifier(this));
      }
      return;
    }

  }
  
  private void notifyProgress(boolean force)
  { 
    if (this.task.listener != null)
    {
      this.now = System.nanoTime();
      // While downloading, notify at most every 500 ms unless forced
      if ((!force) && (this.now - this.lastNotifyTime < 500000000L) && (this.task.status == 2)) {
        return;
      }
      this.lastNotifyTime = this.now;
      this.handler.post(new ProgressNotifier(this));
    }
    
    // Throttled calls return before this, so the store is written no more often than the listener
    // is told; with no listener every call writes.
    if (this.persistent) {
      this.db.update(this.task);
    }
  }
  
  private void notifyPaused()
  {
    if (this.task.listener != null) {
      this.handler.post(new PauseNotifier(this));
    }
    if (this.persistent) {
      this.db.update(this.task);
    }
  }
  
  /**
   * Starting is reported directly on the caller's thread and again through notifyProgress, which
   * also saves it, before the download thread begins.
   */
  public final void start()
  {
    this.task.status = 1;
    if (this.task.listener != null) {
      this.task.listener.onProgress(this.task);
    }
    notifyProgress(true);
    this.cancelled = false;
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public final void cancel()
  {
    this.cancelled = true;
    try
    {
      // Before the stream exists there is no read to interrupt, so the task is paused right here.
      if (this.input == null)
      {
        this.task.status = 3;
        notifyPaused();
      }
      else
      {
        this.input.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      if (this.connection != null)
      {
        this.connection.disconnect();
        this.connection = null;
      }
    }
    catch (Exception e) {}
  }
  
  public final void detach()
  {
    this.persistent = false;
  }
  
  @Override
  public final void run()
  {
    try
    {
      URL url = new URL(this.task.url);
      this.connection = ((HttpURLConnection)url.openConnection());
      this.connection.setConnectTimeout(25000);
      this.connection.setReadTimeout(25000);
      
      int contentSize = 0;
      File outFile = new File(this.task.filePath);
      // Resume a partial download from the existing file length
      if (outFile.exists())
      {
        // The existing file length becomes the starting byte count and the range offset.
        contentSize = (int)outFile.length();
        this.connection.setRequestProperty("Range", "bytes=" + outFile.length() + "-");
      }
      // A server that ignores the range sends the whole file again
      if (contentSize != 0 && this.connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        contentSize = 0;
      }
      
      this.task.progress = contentSize;
      // For a partial reply getContentLength counts only the remaining bytes: 3000 bytes on disk
      // and a 7000-byte reply give totalSize 10000.
      this.task.totalSize = (contentSize + this.connection.getContentLength());
      
      this.input = new BufferedInputStream(this.connection.getInputStream());
      
      this.task.status = 2;
      notifyProgress(true);
      
      FileOutputStream fileOutput = 
        new FileOutputStream(this.task.filePath, contentSize != 0);
      BufferedOutputStream output = 
        new BufferedOutputStream(fileOutput, 8192);
      
      byte[] buffer = new byte[8192];
      try
      {
        // Catches a cancel that landed between connecting and the first read.
        if (this.cancelled) {
          throw new IOException();
        }
        int count;
        while ((count = this.input.read(buffer, 0, 8192)) >= 0)
        {
          synchronized (this.lock)
          {
            if (this.cancelled) {
              throw new IOException();
            }
            output.write(buffer, 0, count);
            contentSize += count;
            this.task.progress = contentSize;
            notifyProgress(false);
          }
        }
      }
      catch (IOException e)
      {
        handleError(e);
        return;
      }
      finally
      {
        // Runs after a cancel too, so the bytes already read are flushed and kept for a later
        // resume.
        output.flush();
        output.close();
        fileOutput.flush();
        fileOutput.close();
        this.input.close();
        this.task.progress = contentSize;
      }
      // On completion progress and total size are reset to 0, and the file path is the record of
      // the result.
      this.task.status = 4;
      this.task.progress = 0;
      this.task.totalSize = 0;
      if (this.persistent) {
        this.db.update(this.task);
      }
      if (this.task.listener != null) {
        this.handler.post(new CompleteNotifier(this));
      }
    }
    catch (Exception e)
    {
      // Failures while connecting or opening files end up in handleError as well.
      handleError(e);
    }
  }
}
