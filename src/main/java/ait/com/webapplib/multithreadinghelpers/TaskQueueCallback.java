/*
 * Receives TaskQueue's handler-posted notices when tasks start, tasks finish, or the queue stops.
 */
package ait.com.webapplib.multithreadinghelpers;

public interface TaskQueueCallback {

	public void onTaskDone(String taskName);
	public void onTaskStart(String taskName);
	public void onTaskQueueStopped(TaskQueue q);
	
}
