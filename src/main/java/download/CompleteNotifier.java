/*
 * Runnable that tells the task's listener it completed, then asks the worker's manager to start
 * the next waiting task.
 */
package download;

final class CompleteNotifier
  implements Runnable
{
  final DownloadWorker worker;
  
  CompleteNotifier(DownloadWorker worker)
  {
    this.worker = worker;
  }
  
  @Override
  public final void run()
  {
    this.worker.task.listener.onComplete(this.worker.task);
    this.worker.manager.startNextWaiting();
  }
}
