package ait.com.webapplib.multithreadinghelpers;

/*
 * This class is the abstract class of a Task to be used with Task Queue.
 * You have to implement the run() method. 
 *
 */
@SuppressWarnings("unused")
public abstract class Task implements Runnable {
	//
	// Data member
	//
	private boolean runInBackground = true;		// Run the task in background thread.
												// Otherwise, the task will be posted to the UI thread and
												// executed there
	private boolean isSingleThreaded = true;	// If this task isSingleThreaded? And then the queue
												// that runs the tasks will be run this task one by one.
	private String name;						// Any task MUST have a name! Helps to identify which
												// task a callback is for
	
	
	//
	// When task queue starts running a task, isRunning will be set true
	// so follow tasks with the same name as this task will not be run.
	//
	private volatile boolean isRunning;
	

	//
	// Constructors
	//
	public Task(String name) {
		// The single-name form runs in the background and is single-threaded.
		this(name, false, true);
	}
	
	
	public Task(String name, boolean runTaskOnMainThread, boolean isSingleThreaded) {
		this.runInBackground = !runTaskOnMainThread; 
		this.isSingleThreaded = isSingleThreaded;
		this.name = name;
	}

	
	
	//
	// Public methods
	//
	public boolean isBackgroundTask() {
		return this.runInBackground;
	}
	
	/**
	 * When true, the queue marks the task done itself right after run() returns. When false, the
	 * task stays busy at the head until notifyCurrentTaskDone is called.
	 */
	public boolean isSingleThreadedTask() {
		return this.isSingleThreaded;
	}
	

	public String getName() {
		return this.name;
	}
	
	
	//
	// Method setBusy will be called by TaskQueue only!!!
	//
	void setBusy(boolean value) {
		isRunning = value;
	}
	
	public boolean isBusy() {
		return this.isRunning;
	}

	/**
	 * Equality is by name only, and a Task also equals its own name String. The queue relies on
	 * this to reject duplicate names and to remove tasks by name. The name must be non-null, or
	 * this throws.
	 */
	@Override
	public boolean equals(Object another) {
		//
		// A task also equals its name
		//
		if (another instanceof String)
			return this.name.equals(another);
		if (another == null || !(another instanceof Task))
			return false;
		else
			return this.name.equals(((Task) another).name);
	}
	

}
