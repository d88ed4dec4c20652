/*
 * Callbacks a download task's listener gets on progress, pause, completion and error.
 */
package download;

public interface DownloadListener
{
  public void onProgress(DownloadTask task);
  
  public void onPaused(DownloadTask task);
  
  public void onComplete(DownloadTask task);
  
  public void onError(DownloadTask task);
}
