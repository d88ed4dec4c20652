/*
 * Runnable that tells the task's listener it paused, then asks the worker's manager to start the
 * next waiting task.
 */
package download;

final class PauseNotifier
  implements Runnable
{
  final DownloadWorker worker;
  
  PauseNotifier(DownloadWorker worker)
  {
    this.worker = worker;
  }
  
  @Override
  public final void run()
  {
    this.worker.task.listener.onPaused(this.worker.task);
    this.worker.manager.startNextWaiting();
  }
}
