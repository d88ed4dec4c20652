/*
 * Runnable that tells the task's listener it failed, then asks the worker's manager to start the
 * next waiting task.
 */
package download;

final class ErrorNotifier
  implements Runnable
{
  final DownloadWorker worker;
  
  ErrorNotifier(DownloadWorker worker)
  {
    this.worker = worker;
  }
  
  @Override
  public final void run()
  {
    this.worker.task.listener.onError(this.worker.task);
    this.worker.manager.startNextWaiting();
  }
}
