/*
 * Runs purchase requests one at a time on behalf of a subclass that supplies the billing service
 * and, optionally, the loading dialog. purchaseItem queues a task, and a lazily started worker
 * thread takes tasks in order, posting each to the Handler built in the constructor. The worker
 * waits while the previous task is still running. Only the purchase succeed, failed or cancelled
 * callbacks clear that flag, dismiss the dialog and let the next task through. release disposes
 * the service and stops the worker.
 */
package ait.com.webapplib.iab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import java.util.Vector;

public abstract class IAPHandler implements
		BillingService.HandleUnfinishedPurchaseResult, BillingServiceListener,
	IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {
	private boolean mHalted = false;
	BillingService mService;
	private Handler mHandler;
	private Activity mAct;
	private Thread mWorkerThread;
	private Vector<Task> mTasks;
	private ProgressDialog mLoadingDialog;
	private Task mRunningTask;

	public IAPHandler(Activity act) {
		mAct = act;
		// Called from the constructor, so a subclass's own fields are not yet initialised when its
		// implementation runs.
		mService = getBillingServiceImpl(act);
		mService.setBillingServiceListener(this);

		mTasks = new Vector<IAPHandler.Task>();
		mHandler = new Handler();
		// A null return falls back to a plain ProgressDialog.
		mLoadingDialog = getLoadingDialog();
		if (mLoadingDialog == null)
			mLoadingDialog = new ProgressDialog(act);
		if (mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
	}

	private void dismissLoadingDialog() {
		try {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception e) {
		}

	}

	@SuppressLint("NewApi")
	private void showLoadingDialog() {
		// Showing a dialog for a finishing or destroyed activity would fail, so it is skipped
		// then.
		if (!mAct.isDestroyed() && !mAct.isFinishing()) {
			mLoadingDialog.show();
		}
	}

	public void purchaseItem(final String item, final boolean consumable) {
		doTask(new Task() {
			@Override
			public void doRun() {
				mService.requestPurchase(item, consumable);
			}
		});
	}

	private void doTask(Task task) {
		synchronized (this) {
			mTasks.add(task);
			// wake the worker waiting in getPendingTask()
			notifyAll();
		}
		// The worker starts on the first request and is recreated if it has died.
		if (mWorkerThread == null || !mWorkerThread.isAlive()) {
			mWorkerThread = new Thread() {
				@Override
				public void run() {
					while (!mHalted) {
						Runnable task = getPendingTask();
						if (task != null && !mHalted) {
							mHandler.post(task);
						}

					}

				}
			};
			mWorkerThread.start();
		}
	}

	// Blocks until a task is queued and the previous one has finished running.
	private synchronized Task getPendingTask() {
		// Waits while the queue is empty or the last task has not reported an outcome. For
		// example, with two purchases queued, the first is returned and flagged running, and the
		// second waits until notifyTaskDone clears that flag.
		while ((mTasks.size() == 0 || (mRunningTask != null && mRunningTask.isRunning))
				&& !mHalted)
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt abandons the current wait and returns null.
				mRunningTask = null;
				return null;
			}
		Task ret = null;
		if (!mHalted) {
			ret = mTasks.get(0);
			// running from now, not only once the Handler runs it, so the next one waits for its outcome
			ret.isRunning = true;
			mRunningTask = ret;
			mTasks.remove(0);
		} else {
			// Once halted, the remaining tasks are dropped.
			mRunningTask = null;
			mTasks.clear();
		}
		return ret;
	}

	/**
	 * If no outcome callback ever arrives, every later task stays queued.
	 */
	private synchronized void notifyTaskDone() {
		if (mRunningTask != null) {
			mRunningTask.isRunning = false;
			notifyAll();
		}
	}

	protected abstract BillingService getBillingServiceImpl(Activity act);

	protected abstract ProgressDialog getLoadingDialog();

	@Override
	public void onStartHandlingPurchase(Purchase p) {
		showLoadingDialog();
	}

	@Override
	public void onSucceed(Purchase p) {

	}

	@Override
	public void onFailed(Purchase p) {

	}

	@Override
	public void onPurchaseSucceed(Purchase purchase) {
		dismissLoadingDialog();
		notifyTaskDone();
	}

	@Override
	public void onPurchaseFailed(IabResult resultInfo, Purchase purchase) {
		dismissLoadingDialog();
		notifyTaskDone();
	}

	@Override
	public void onPurchaseCancelled(IabResult resultInfo) {
		dismissLoadingDialog();
		notifyTaskDone();
	}

	@Override
	public void onGoogleInAppBillingSetupFailed(IabResult result) {

	}

	@Override
	public void onStartHandlingUnfinishedPurchases() {

	}

	@Override
	public void onCompleteHandlingUnifinishedPurchases() {

	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {

	}

	private static abstract class Task implements Runnable {
		private boolean isRunning = false;

		@Override
		public void run() {
			isRunning = true;
			doRun();
		}

		public abstract void doRun();
	}

	/**
	 * Wakes a waiting worker so it sees the halt and exits its loop.
	 */
	public synchronized void release() {
		mService.dispose();
		mHalted = true;
		notifyAll();
	}
}
