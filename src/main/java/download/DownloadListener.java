package download;

public abstract interface DownloadListener
{
  public abstract void onProgress(DownloadTask paramDownloadTask);
  
  public abstract void onPaused(DownloadTask paramDownloadTask);
  
  public abstract void onComplete(DownloadTask paramDownloadTask);
  
  public abstract void onError(DownloadTask paramDownloadTask);
}
