package ait.com.webapplib.multithreadinghelpers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Vector;

/*
 * This class provide a very simple multi threading helpers that is :
 * 1. Simple 
 * 2. Active
 *
 */
@SuppressWarnings("unused")
public class TaskQueue {

	final static String TAG = "TaskQueue";

	//
	// Local variables
	//
	private volatile boolean mStopped = true;
	private boolean mAllowRunInPausedState = false;
	private boolean mAllowCallbackWhenParentIsPaused = false;
	private volatile boolean mClearTasksOnStop = false;			// To clear tasks when stop() is called
	private volatile boolean mStopping = false;					// We have called the stop() method
	/**
	 * Besides being the watched component, this object is the one monitor for the whole queue.
	 * Every wait and notifyAll in this class uses it, so it must not be null.
	 */
	private UIComponent mComp;

	/**
	 * Created lazily by doTask; null means no task has been added yet.
	 */
	private Vector<Task> mTasks;
	private Task mRunningTask;									// The currently running task
	TaskQueueCallback mCallback;								// The callback to get notify when the queue stopped,
																// when each task is started and done

	//
	// Threads to run tasks and to queue events when parent component is paused
	//
	private Vector<EventInfo> mEvents;
	private Thread mExecThread;
	private Thread mCallbackThread;

	//
	// A handler to post event
	//
	private CallbackHandler mHandler;

	
	public TaskQueue(UIComponent act, boolean isAllowRunWhileParentComponentIsPaused, boolean allowCallbackWhenParentIsPaused) {
		mComp = act;
		mAllowRunInPausedState = isAllowRunWhileParentComponentIsPaused;
		mAllowCallbackWhenParentIsPaused = allowCallbackWhenParentIsPaused;
	}
	
	public TaskQueue(UIComponent act) {
		this(act, false, false);
	}

	
	//
	// Interface
	//
	public boolean isStarted() {
		return !mStopped;
	}

	public boolean isStopping() {
		return mStopping;
	}

	/**
	 * mStopped is set under the lock and followed by notifyAll, so a loop waiting in
	 * getPendingTask wakes and sees it. Clearing tasks and posting QueueStop happen later, on the
	 * exec thread, as it leaves its loop.
	 */
	public void stop(boolean clearTasks) {
		//
		// Use mComp to synchronize stop() method with start method
		//
		// mStopping: When stop is called, the loop may be waiting, so we set this flag calling notify
		// the finally the thread will exit.
		// mClearTasksOnStop: Will be used to clear tasks and post clear events. So we can start with an
		// empty list of tasks when we restart with start() method.
		//
		mClearTasksOnStop = clearTasks;
		mStopping = true;
		synchronized (mComp) {
			mStopped = true;
			mComp.notifyAll();
		}
	}
	
	public void stop() {
		this.stop(false);
	}

	/**
	 * A task whose name is already queued is ignored. The notifyAll wakes the exec thread if it is
	 * waiting on an empty or busy queue.
	 */
	public void doTask(Task task) {
		if (task != null) {
			synchronized (mComp) {
				//
				// Add task to queue
				//
				if (mTasks == null) mTasks = new Vector<>();
				if (!mTasks.contains(task)) {
					mTasks.add(task);
					Log.d(TAG, "request for Task: " + task.getName() + ". Queue size = " + mTasks.size());
				}
				mComp.notifyAll();
			}
		}
	}

	public void start() {
		mStopping = false;
		synchronized (mComp) {
			mStopped = false;

			// If the previous loop is still alive, start() only resets the flags and lets that loop
			// carry on. One that has already left its loop starts the next one as it ends.
			if (mExecThread != null && mExecThread.isAlive()) return;
		}
		mExecThread = new Thread() {
			@Override
			public void run() {
				while (!mStopped && !mComp.isComponentDestroyed() && !mComp.isFinishing()) {
					//
					// Get first task to run
					//
					Task task = getPendingTask();
					// Null means the thread woke with nothing runnable; the loop re-checks its
					// exit conditions and asks again.
					if (task == null) continue;

					//
					// Mark it busy so it will not be picked again
					// once this task has been submitted for run
					//
					task.setBusy(true);
					// The busy task stays at the head of the queue until notifyTaskDone removes
					// it. getPendingTask returns nothing while the head is busy, so tasks run
					// strictly one at a time in queue order.
					mRunningTask = task;

					//
					// Before calling task.run(), we let's see if the parent component is paused
					//
					if (!mAllowRunInPausedState) {
						synchronized (mComp) {
							while (mComp.isComponentPaused() && !mStopped && !mComp.isComponentDestroyed() && !mComp.isFinishing()) {
								Log.w(TAG, "doTaskThread: " + task.getName() + ": Parent has been paused. So wait now...");
								try {
									mComp.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
						}
					}

					//
					// Quick check if parent has been destroyed
					//
					if (mStopped || mComp.isComponentDestroyed() || mComp.isFinishing()) {
						Log.i(TAG, "doTaskThread: " + task.getName() + ": Parent has been destroyed. So exit now.");
						// Not run, so it is released for the next start()
						task.setBusy(false);
						break;
					}

					//
					// Post Task start event (if callback was set)
					//
					requestPostingStartEvent(task.getName());

					//
					// Run the task
					//
					Log.d(TAG, "doTaskThread: " + task.getName() + ": Execute task now.");
					// Main-thread tasks are run by the callback handler, so setCallback must have
					// been called first. The task stays busy at the head until the handler has run
					// it.
					if (task.isBackgroundTask()) {
						task.run();
						// A task that is not single-threaded keeps the queue blocked until
						// notifyCurrentTaskDone is called.
						if (task.isSingleThreadedTask()) notifyTaskDone(task);
					} else {
						//
						// Post run now. task.run() is called later
						// on the thread of mHandler.
						//
						postTaskRunEvent(task);
					}
				}
				Log.i(TAG, "doTaskThread: Done looping. Exit now.");
				// Tasks are cleared and QueueStop is posted only when stop() ended the loop, not
				// when the component was destroyed or finishing.
				if (mStopped) {
					Log.d(TAG, "doTaskThread: Done looping. Called by stop().");
					if (mClearTasksOnStop && mTasks != null) {
						Log.d(TAG, "doTaskThread: Done looping. Called by stop(). Clear task on stop.");
						//
						// Clear tasks (if we want to) and notify user
						// when the task queue has been actually stopped
						//
						mTasks.clear();
					}

					//
					// Post callback event Task Queue Stopped
					//
					requestPostingQueueStopEvent();
				}
				// Reset so that the next start() begins without a pending stop request.
				mStopping = false;
				mClearTasksOnStop = false;

				// A start() that came after this loop was left found this thread still alive, so
				// the next loop is started here.
				synchronized (mComp) {
					mExecThread = null;
					if (!mStopped && !mComp.isComponentDestroyed() && !mComp.isFinishing()) {
						TaskQueue.this.start();
					}
				}
			}
		};
		mExecThread.start();
	}

	public void notifyCurrentTaskDone() {
		if (mRunningTask != null) 
			notifyTaskDone(mRunningTask);
	}


	//
	// PRIVATE methods
	//
	private void notifyTaskDone(Task task) {
		// remove() matches by name, so the first queued task with this name is removed. Busy is
		// cleared on the object passed in.
		String taskName = task.getName();
		
		//
		// Remove the task from queue so other tasks can be run
		//
		synchronized (mComp) {
			//
			// Here we set task busy state = false even when task was assigned to another (with equal name)
			//
			task.setBusy(false);
			
			//
			// Task might be removed while running and thus has unknown effects.
			// Quiet
			//
			mTasks.remove(task);

			//
			// Notify its action is finished.
			//
			mComp.notifyAll();
		}
		
		
		//
		// Post Task done 
		// (this will happen only if callback was set)
		//
		requestPostingDoneEvent(taskName);
	}
	
	//
	// Get pending task that are not busy
	//
	private Task getPendingTask() {
		// Waits at most once, then returns the head only if it is not busy. After a wake with
		// nothing runnable it returns null, and the caller loops.
		Task t;
		synchronized (mComp) {
			//
			// When parent component is visible.
			// Try to get the next task to run
			//
			if (!mStopped && !mComp.isFinishing() && !mComp.isComponentDestroyed()) {
				if (mTasks != null && mTasks.size() != 0) {
					//
					// Choose first task that is not running (busy)
					//
					t = mTasks.get(0);
					
					if (t.isBusy()) {
						//
						// Task is busy, must wait
						//
						try {
							if (mTasks.size() > 1) {
								Log.d(TAG, "doTaskThread: getPendingTask: Task " + mTasks.get(1).getName() + ": Task " + t.getName() + " is currently running. So wait now...");
							}
							
							//
							// Let's wait here waiting for task to
							// complete by calling notifyTaskDone()
							// or have a task added to the queue
							//
							mComp.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				} else {
					//
					// Task queue is empty. Wait until it contains
					// a task that is not busy.
					//
					try {
						mComp.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		}

		//
		// Quick check if parent is stopped
		//
		if (mComp.isComponentDestroyed() || mStopped || mComp.isFinishing()) {
			Log.d(TAG, "doTaskThread: getPendingTask: Parent has been destroyed. So return null.");
		}
		
		//
		// Task queue is not empty. Choose first task
		// that is not running (busy)
		//
		t = null;
		if (mTasks != null && mTasks.size() != 0) {
			t = mTasks.get(0);
		}

		//
		// Before return task, check again to see if task is busy or not
		//
		if (t !=null && t.isBusy()) {
			t = null;
		}
		return t;
	}
	
	
	//
	// Callback and callback queue
	//
	public void setCallback(TaskQueueCallback callback) {
		// Handler() binds to the calling thread's Looper. Callbacks and main-thread tasks run on
		// that thread, so call this from the UI thread.
		mCallback = callback;
		mHandler = new CallbackHandler(this, mCallback);
	}

	private void requestPostingEvent(EventInfo event) {
		String ep;
		if (event.param != null)
			ep = ": " + event.param + ": ";
		else
			ep = "";

		// While the component is paused and paused callbacks are not allowed, events are queued
		// and delivered in order by one helper thread once it resumes. Events still queued keep
		// a new one behind them.
		if ((!mAllowCallbackWhenParentIsPaused && mComp.isComponentPaused()) || (mEvents != null && mEvents.size() > 0)) {
			//
			// Queue event
			//
			if (mEvents == null) mEvents = new Vector<>();
			
			//
			// Let's queue the event then forgot about it
			//
			synchronized (mComp) {
				mEvents.add(event);
				// A drainer is already running; the event just added will be picked up by its loop.
				if (mCallbackThread != null && mCallbackThread.isAlive()) return;
			}

			//
			// Start a thread to fire callback when they are available
			//
			mCallbackThread = new Thread() {
				@Override
				public void run() {
					if (mEvents == null) return;
					
					//
					// go further only when parent is not paused
					//
					if (mComp.isFinishing() || mComp.isComponentDestroyed()) {
						// When the component is finishing or destroyed, all pending events are
						// dropped undelivered.
						mEvents.clear();
						return;
					}
					
					while (mEvents != null && mEvents.size() > 0) {
						//
						// Dequeue event and wait (this will be in the external thread)
						// until parent component has been resumed
						//
						EventInfo r = mEvents.get(0);
						String ep;
						if (r.param != null)
							ep = ": " + r.param + ": ";
						else
							ep = "";

						//
						// Wait for parent to be not paused
						//
						synchronized (mComp) {
							while (mComp.isComponentPaused() && !mComp.isFinishing() && !mComp.isComponentDestroyed()) {
								try {
									Log.w(TAG, "requestPostingEvent: Parent is paused. So wait here...");
									mComp.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						//
						// Check if parent is finishing
						//
						if (mComp.isFinishing() || mComp.isComponentDestroyed()) {
							Log.w(TAG, "requestPostingEvent: Parent is destroyed. So do nothing!");
							break;
						}
						
						//
						// If TaskQueue is in stopped state, we will need to check the postEventAfterStopped flag
						// of this event to decide if we should post the event. If it is true, we will
						// post the event, otherwise discard it.
						//
						if (mStopped && !r.postEventAfterStopped) {
							// QueueStop is the only event built with postEventAfterStopped true.
							// Start and done events still queued when the queue stops are
							// therefore discarded.
							Log.w(TAG, "requestPostingEvent: Event " + r.name + " (" + r.param + ") won't not be posted because the TaskQueue is stopped.");
							mEvents.remove(0);
							continue;
						}

						//
						// Fire callback post event with info now
						//
						Log.d(TAG, "requestPostingEvent: post " + r.name + " Event" + ep + "Post the event now.");
						// run() only sends a message to the handler; the callback itself runs on
						// the handler's thread.
						r.run();
						mEvents.remove(0);
					}

					//
					// All done. don't need so many entries in queue
					//
					// Decided under the lock that requestPostingEvent adds under, so an event
					// added after the loop's last check is drained here, not lost.
					boolean more;
					synchronized (mComp) {
						more = mEvents.size() > 0 && !mComp.isFinishing() && !mComp.isComponentDestroyed();
						if (!more) {
							mEvents.clear();
							mCallbackThread = null;
						}
					}
					if (more) run();
				}
			};
			mCallbackThread.start();
		} else {
			//
			// Fire callback post event now
			//
			Log.d(TAG, "requestPostingEvent: post " + event.name + " Event" + ep + "Post the event now.");
			event.run();
		}
		
	}

	private void requestPostingStartEvent(final String taskName) {
		//
		// Queue event then fire callback when available
		//
		requestPostingEvent(new EventInfo("TaskStart", taskName) {
			//
			// Define how to fire event
			//
			@Override
			public void run() {
				postTaskStartEvent(param);
			}
		});
	}

	private void requestPostingDoneEvent(final String taskName) {
		//
		// Queue event then fire callback when available
		//
		requestPostingEvent(new EventInfo("TaskDone", taskName) {
			//
			// Define how to fire event
			//
			@Override
			public void run() {
				postTaskDoneEvent(param);
			}
		});
	}
	
	private void requestPostingQueueStopEvent() {
		//
		// Queue event then fire callback when available
		//
		requestPostingEvent(new EventInfo("QueueStop", null, true) {
			//
			// Define how to fire event
			//
			@Override
			public void run() {
				postQueueStopEvent();
			}
		});
	}

	private void postTaskStartEvent(final String taskName) {
		if (mHandler != null && mCallback != null) {
			//
			// Call the callback that new task is started
			//
			Message m = Message.obtain();
			m.what = CallbackHandler.MSG_POST_TASK_START;
			m.obj = taskName;
			mHandler.sendMessage(m);
		}
	}
	
	private void postTaskRunEvent(final Task task) {
		if (mHandler != null && mCallback != null) {
			//
			// Run the task in the callback thread
			//
			Message m = Message.obtain();
			m.what = CallbackHandler.MSG_POST_TASK_RUN;
			m.obj = task;
			mHandler.sendMessage(m);
		}
	}

	private void postTaskDoneEvent(final String taskName) {
		if (mHandler != null && mCallback != null) {
			//
			// Call the callback that the task is done
			//
			Message m = Message.obtain();
			m.what = CallbackHandler.MSG_POST_TASK_DONE;
			m.obj = taskName;
			mHandler.sendMessage(m);
		}
	}

	private void postQueueStopEvent() {
		if (mHandler != null && mCallback != null) {
			//
			// Call the callback that the task queue is stopped
			//
			Message m = Message.obtain();
			m.what = CallbackHandler.MSG_POST_QUEUE_STOP;
			// The queue itself travels in the message, so onTaskQueueStopped receives it.
			m.obj = this;
			mHandler.sendMessage(m);
		}
	}
	

	//
	// Method to enquiry and manage the TaskQueue
	//
	public int getQueueSize() {
		return mTasks == null ? 0 : mTasks.size();
	}
	
	public boolean containsTask(String taskName) {
		boolean ret = false;

        //
		// mTasks.contains(String) would compare String.equals(Task),
		// so compare each task against the name instead.
		//
		if (mTasks != null) {
			for (Task t : mTasks) {
				if (t.equals(taskName)) {
					ret = true;
					break;
				}
			}
		}

    	return ret;
	}
	
	public boolean containsTask(Task task) {
		return mTasks != null && mTasks.contains(task);
	}

	/**
	 * Return the currently running task
	 * 
	 */
	public Task getRunningTask() {
		return mRunningTask;
	}
	
	/**
	 * Removes only the last task with this name, and it stops at that match even when the task is
	 * busy and is not removed.
	 */
	public boolean removeTask(String taskName) {
		boolean ret = false;
		//
		// Search the task from end of queue to start of queue
		// and remove the last one with this name.
		//
        synchronized (mComp) {
			if (mTasks != null) {
				int n = mTasks.size();
				for (int i=n-1; i>=0; i--) {
					Task t = mTasks.get(i);
					if (t.equals(taskName)) {
						ret = removeTask(i);
						break;
					}
				}
			}
        }
		
		return ret;
	}

	/**
	 * A busy task is never removed, and an index out of range returns false instead of throwing.
	 */
	public boolean removeTask(int index) {
		boolean ret = false;
	        
		if (mTasks != null) {
			try {
				synchronized (mComp) {
					Task t = mTasks.get(index);
					// Prevent removing running task
					if (!t.isBusy()) {
						mTasks.remove(index);
						ret = true;
						mComp.notifyAll();
					}
				}
			} catch (IndexOutOfBoundsException e) {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Removal matches by name, so the first queued task sharing t's name is removed. Only t's own
	 * busy flag is checked.
	 */
	public boolean removeTask(Task t) {
		boolean ret = false;
	    
		if (mTasks != null) {
			try {
				synchronized (mComp) {
					// Prevent removing running task
					if (!t.isBusy()) {
						ret = mTasks.remove(t);
						mComp.notifyAll();
					}
				}
			} catch (IndexOutOfBoundsException e) {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Remove all tasks.
	 */
	public void removeAllTasks() {
		// The busy head is cleared as well, so the later notifyTaskDone for it finds nothing to
		// remove.
		synchronized (mComp) {
			if (mTasks != null) mTasks.clear();
			mComp.notifyAll();
		}
	}


	public Task getTask(int index) {
		Task ret = null;
		
		if (mTasks != null) {
			ret = mTasks.get(index);
		}
		
		return ret;
	}


	/**
	 * The callback is held weakly, so the caller must keep its own strong reference to the
	 * listener. Otherwise events are silently dropped.
	 */
	private static class CallbackHandler extends Handler {
		public static final int MSG_POST_TASK_DONE = 1;
		public static final int MSG_POST_TASK_START = 3;
		public static final int MSG_POST_TASK_RUN = 4;		// Run in the callback thread
		public static final int MSG_POST_QUEUE_STOP = 5;
		
		WeakReference<TaskQueueCallback> callback;
		@SuppressWarnings("FieldCanBeLocal")
		WeakReference<TaskQueue> queue;
		
		CallbackHandler(TaskQueue queue, TaskQueueCallback callback) {
			this.callback = new WeakReference<>(callback);
			this.queue = new WeakReference<>(queue);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == MSG_POST_TASK_DONE) {
				String task = msg.obj.toString();
				TaskQueueCallback c = callback.get();
				if (c != null) {
					c.onTaskDone(task);
				}
			} else if (what == MSG_POST_TASK_START) {
				String task = msg.obj.toString();
				TaskQueueCallback c = callback.get();
				if (c != null) {
					c.onTaskStart(task);
				}
			} else if (what == MSG_POST_TASK_RUN) {
				// The task runs on the handler's thread. A single-threaded task is then released
				// so the exec thread can take the next one.
				Task task = (Task)msg.obj;
				task.run();
				if (task.isSingleThreadedTask()) {
					TaskQueue q = queue.get();
					if (q != null) {
						q.notifyTaskDone(task);
					}
				}
			} else if (what == MSG_POST_QUEUE_STOP) {
				TaskQueue q = (TaskQueue)msg.obj;
				TaskQueueCallback c = callback.get();
				if (c != null) {
					c.onTaskQueueStopped(q);
				}
			}
		}
	}
	
	//
	// A structure to store queue events
	//
	private static abstract class EventInfo implements Runnable {
		/**
		 * Only the QueueStop event sets this to true.
		 */
		boolean postEventAfterStopped = false;		// Allow event to be posted after the TaskQueue is stopped
		String name;
		String param;
		
		public EventInfo(String name, String paramValue, boolean postEventAfterStopped) {
			this.name = name;
			this.param = paramValue;
			this.postEventAfterStopped = postEventAfterStopped;
		}
		
		public EventInfo(String name, String paramValue) {
			this(name, paramValue, false);
		}
		
	}
	

	
}
