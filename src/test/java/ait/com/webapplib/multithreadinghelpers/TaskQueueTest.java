/*
 * Exercises TaskQueue and ManagedAsyncTask against a TestActivity driven through Robolectric's
 * lifecycle controller. Each task's name is recorded in ran as it executes, and every queue
 * callback to this test object is recorded in events. Tasks made with the last flag true let the
 * queue go on by themselves, while those made with it false hold the queue until
 * notifyCurrentTaskDone. Pausing the activity holds back queued tasks, or with the second queue
 * only their callbacks. Async results wait until resume, or are dropped after cancel or destroy.
 */
package ait.com.webapplib.multithreadinghelpers;

import static ait.com.webapplib.TestActivity.settle;
import static ait.com.webapplib.TestActivity.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ait.com.webapplib.TestActivity;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** TaskQueue and ManagedAsyncTask, with a BaseActivity as their UIComponent. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest implements TaskQueueCallback {

	/**
	 * JUnit builds a new instance for every test method, so each test gets a fresh resumed
	 * activity and an unstarted queue.
	 */
	final ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
	final TestActivity activity = controller.get();
	final TaskQueue queue = new TaskQueue(activity);
	/** Task names as they ran ("@ui" on the main thread), and the queue's callbacks. */
	final List<String> ran = new Vector<String>();
	final List<String> events = new Vector<String>();

	@After
	public void stopQueue() {
		// Stops the shared queue after every test, whether or not the test started it.
		queue.stop();
	}

	Task task(final String name, boolean onMainThread, boolean singleThreaded) {
		return new Task(name, onMainThread, singleThreaded) {
			@Override
			public void run() {
				// The @ui suffix marks a run on the main looper's thread, which is how the tests
				// tell main-thread tasks apart.
				ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
			}
		};
	}

	@Override
	public void onTaskStart(String taskName) {
		events.add("start " + taskName);
	}

	@Override
	public void onTaskDone(String taskName) {
		events.add("done " + taskName);
	}

	@Override
	public void onTaskQueueStopped(TaskQueue q) {
		events.add("stopped");
	}

	@Test
	public void runsTasksOneAtATimeInOrder() throws Exception {
		queue.setCallback(this);
		queue.doTask(task("a", false, true));
		// A second task named a: ran is expected to hold a single a, so a task whose name is
		// already queued is not run again.
		queue.doTask(task("a", false, true));
		queue.doTask(task("b", true, true));
		// With the last flag false, hold keeps the queue waiting after it runs, so c must not
		// start until notifyCurrentTaskDone.
		queue.doTask(task("hold", false, false));
		queue.doTask(task("c", false, true));
		queue.start();
		waitFor(ran, 3);
		// Settling leaves time for c to run if the queue did not wait, so the three-element check
		// really shows that hold is blocking.
		settle();
		assertEquals(Arrays.asList("a", "b@ui", "hold"), ran);

		queue.notifyCurrentTaskDone();
		// Eight events are a start and a done for each of a, b, hold and c; containsAll ignores
		// their order.
		waitFor(events, 8);
		assertEquals(Arrays.asList("a", "b@ui", "hold", "c"), ran);
		assertTrue(events.containsAll(Arrays.asList("start a", "done a", "start b", "done b", "start hold",
				"done hold", "start c", "done c")));
	}

	@Test
	public void removesTasksAndStops() throws Exception {
		queue.setCallback(this);
		queue.doTask(task("h", false, false));
		queue.doTask(task("x", false, true));
		queue.doTask(task("y", false, false));
		queue.doTask(task("z", false, true));
		queue.start();
		waitFor(ran, 1);
		// h is already running, so it can no longer be removed and removeTask answers false.
		assertFalse(queue.removeTask("h"));
		// x is still queued, so removal succeeds and x never runs.
		assertTrue(queue.removeTask("x"));
		// Ending h lets y run next, since x is gone.
		queue.notifyCurrentTaskDone();
		waitFor(ran, 2);

		// y holds the queue as well; removeAllTasks drops z while y is still running, and w,
		// queued after y is released, still runs.
		queue.removeAllTasks();
		queue.notifyCurrentTaskDone();
		queue.doTask(task("w", false, false));
		waitFor(ran, 3);
		assertEquals(Arrays.asList("h", "y", "w"), ran);

		// v is queued while w still holds the queue; stopping and then releasing w ends the queue
		// before v can start.
		queue.doTask(task("v", false, true));
		queue.stop();
		queue.notifyCurrentTaskDone();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains("stopped");
			}
		});
		// Settling gives v time to run if it would, so the count of three shows that it never did.
		settle();
		assertEquals(3, ran.size());
	}

	@Test
	public void pausedComponentHoldsTasksOrTheirCallbacksBack() throws Exception {
		// The two flags make this queue run a task while the component is paused and hold back
		// only its callbacks, which the checks below rely on.
		TaskQueue eager = new TaskQueue(activity, true, false);
		queue.setCallback(this);
		eager.setCallback(this);
		queue.start();
		eager.start();
		controller.pause();
		queue.doTask(task("held", false, true));
		eager.doTask(task("eager", false, true));
		waitFor(ran, 1);
		settle();
		assertEquals(Arrays.asList("eager"), ran);
		// Neither queue has reported a start or done while the activity is paused.
		assertEquals(0, events.size());

		controller.resume();
		// Four events: the held-back start and done of eager, then start and done of held, which
		// runs only after resume.
		waitFor(events, 4);
		assertEquals(Arrays.asList("eager", "held"), ran);
		eager.stop();
	}

	@Test
	public void taskTakenWhileTheQueueStopsRunsAfterItStartsAgain() throws Exception {
		final Task held = task("held", false, true);
		controller.pause();
		queue.doTask(held);
		queue.start();
		// Waits until the queue has taken held; the paused activity keeps it from running.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return held.isBusy();
			}
		});
		// Stopping while held is taken must not lose it: after start and resume it is still
		// expected to run.
		queue.stop(false);
		settle();
		queue.start();
		controller.resume();
		waitFor(ran, 1);
	}

	@Test
	public void startRightAfterStopKeepsTheQueueRunning() throws Exception {
		final CountDownLatch leaving = new CountDownLatch(1);
		final CountDownLatch gate = new CountDownLatch(1);
		final AtomicBoolean stopping = new AtomicBoolean();
		// Holds the queue's thread after it has left its loop, where it asks for the paused state.
		TaskQueue q = new TaskQueue(new UIComponent() {
			@Override
			public boolean isFinishing() {
				return false;
			}

			@Override
			public boolean isComponentPaused() {
				// getAndSet(false) makes only the first paused-state check after stop block, so
				// later checks by the restarted queue pass straight through.
				if (stopping.getAndSet(false)) {
					leaving.countDown();
					try {
						// The bounded wait keeps a failing test from parking the queue's thread
						// for good.
						gate.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return false;
			}

			@Override
			public boolean isComponentDestroyed() {
				return false;
			}
		});
		q.start();
		stopping.set(true);
		q.stop();
		// The old loop has now ended and its thread is parked in isComponentPaused, between
		// leaving and finishing.
		assertTrue(leaving.await(5, TimeUnit.SECONDS));
		// Starting while that thread is still leaving must leave the queue running, which the task
		// below shows by being run.
		q.start();
		gate.countDown();
		q.doTask(task("after", false, true));
		waitFor(ran, 1);
		q.stop();
	}

	/** A ManagedAsyncTask that hands back its parameter. */
	class Echo extends ManagedAsyncTask<String, Void, String> {
		Echo() {
			// Every Echo is bound to the test's activity, whose pause, resume and destroy decide
			// whether its result is delivered.
			super(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			return params[0];
		}

		@Override
		protected void postExecute(String result) {
			ran.add(result);
		}

		@Override
		protected void onExecutionPosted(String result) {
			// The tests expect events to grow for every finished task, including those whose
			// postExecute is skipped.
			events.add(result);
		}
	}

	@Test
	public void asyncTaskDeliversToAShownComponent() throws Exception {
		new Echo().execute("shown");
		waitFor(ran, 1);
		assertEquals(Arrays.asList("shown"), ran);
	}

	@Test
	public void asyncTaskWaitsWhilePausedAndDropsOnceCancelledOrDestroyed() throws Exception {
		controller.pause();
		Echo cancelled = new Echo();
		execute(new Echo(), "kept");
		execute(cancelled, "cancelled");
		settle();
		// While paused, neither finished task has reached postExecute.
		assertEquals(0, ran.size());
		// Cancelled after its background work has already finished, so only the delivery can still
		// be stopped.
		cancelled.cancel(false);
		controller.resume();
		// Two events, one for each task, although only kept reaches ran.
		waitFor(events, 2);
		assertEquals(Arrays.asList("kept"), ran);

		controller.pause();
		execute(new Echo(), "destroyed");
		// Destroying while the result is held is expected to drop it; the event still arrives, but
		// ran does not change.
		controller.stop().destroy();
		waitFor(events, 3);
		assertEquals(Arrays.asList("kept"), ran);
	}

	/** Runs the task until its result waits for the paused component. */
	static void execute(final Echo task, String param) throws Exception {
		task.execute(param);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Returns once getThread is non-null, the point the tests take as the task having
				// started in the background.
				return task.getThread() != null;
			}
		});
	}
}
