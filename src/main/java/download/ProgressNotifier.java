/*
 * Runnable that passes the worker's task to its listener's onProgress and does not ask the manager
 * to start another.
 */
package download;

final class ProgressNotifier
  implements Runnable
{
  final DownloadWorker worker;
  
  ProgressNotifier(DownloadWorker worker)
  {
    this.worker = worker;
  }
  
  @Override
  public final void run()
  {
    this.worker.task.listener.onProgress(this.worker.task);
  }
}
