/*
 * Forwards download task events from the Aria download scheduler to one FilesActivity: setListener
 * stores the target, and the pre-start, running and complete callbacks each call the matching
 * activity method.
 */
package svs.meeting.app;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

/**
 * 代理类
 */
public final class FilesActivity$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private FilesActivity obj;

  @Override public void onPre(DownloadTask task) {
    obj.onPre(task);
  }

  @Override public void onTaskRunning(DownloadTask task) {
    obj.running(task);
  }

  @Override public void onTaskComplete(DownloadTask task) {
    obj.taskComplete(task);
  }

  @Override public void setListener(Object obj) {
    this.obj = (FilesActivity) obj;
  }
}
