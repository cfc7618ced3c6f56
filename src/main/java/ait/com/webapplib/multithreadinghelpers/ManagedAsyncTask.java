package ait.com.webapplib.multithreadinghelpers;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Enhance the Android AsyncTask class to do things more correctly.
 * --------------------------------------------------------------------------------------------------------------------
 * You can use this class as follows:
 * --------------------------------------------------------------------------------------------------------------------
 * class MyActivity extends Activity {
 * ---
 *     TaskToConvertToBitmap task = null;
 * ---
 *     @Override
 *     public void onDestroy() {
 *         super.onDestroy();
 *         ---
 *         // Set cancelled property of the task to true
 *         // so that state of the task will be
 *         // ManagedAsyncTask.STATE_CANCELLED_PARENT_DESTROYED_XXXXX
 *         //
 *         if (task!=null) task.cancel(true);
 *         ---
 *     }
 * ---
 *     // Inner class seems to be safe to use
 *     // since class ManagedAsyncTask will not refer
 *     // to it directly.
 *     private class TaskToConvertToBitmap extends ManagedAsyncTask<String, Void, Bitmap> {
 * ---
 *         public TaskToConvertToBitmap(Activity act) {
 *             // Pass 'this' to Activity that is
 *             // extended class ManagedAsyncTask
 *             //
 *             super(act);
 *         }
 * ---
 *         @Override
 *         protected Bitmap doInBackground(String... arg0) {
 *             Bitmap bmp = null;
 * ---
 *             // Convert string to URL
 *             // and then convert URL to bitmap
 *             // with, for example, an Http get request.
 *             //
 *             try {
 *                 bmp = convertThatUrlToBitmap(arg0[0]);
 *             }
 *             catch (Exception e) {
 *                 e.printStackTrace();
 *             }
 *             return bmp;
 *         }
 * ---
 *         @Override
 *         protected void postExecute(Bitmap result) {
 * ---
 *             // Update a ImageView with the result
 *             mImageView.setBitmap(result);
 *         }
 * ---
 *     };
 * ---
 *
 *     // AsyncTask must be called from UI thread
 *     public void performLongAsyncTask() {
 * ---
 *         // Execute a task within a thread that has a flag called 'cancelled'
 *         task = new TaskToConvertToBitmap(this);
 *         task.execute(imageUrl);
 * ---
 *     }
 * }
 * --------------------------------------------------------------------------------------------------------------------
 *
 */
@SuppressWarnings({"unchecked", "unused"})
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    final static String TAG = "ManagedAsyncTask";

    //
    // States
    //
    public final static int STATE_WAITING_FOR_EXEC = 1;
    public final static int STATE_CANCELLED_PARENT_DESTROYED_BEFORE_EXEC = 2;
    public final static int STATE_CANCELLED_PARENT_DESTROYED_WHILE_WAITING_FOR_EXEC = 3;
    public final static int STATE_CANCELLED_PARENT_DESTROYED_WHILE_POSTING_EXEC = 4;
    // These values are plain tags compared by equality; their numeric order does not follow the
    // order a task passes through them.
    public final static int STATE_NOT_STARTED = 0;
    public final static int STATE_POSTED_EXEC = 5;
    public final static int STATE_DO_IN_BACKGROUND = 6;

    //
    // Property member variables
    //
    private int state = STATE_NOT_STARTED;

    //
    // Internal member variables
    //
    private WThread thread;
    // Held weakly so a pending task does not keep the component reachable. It stays null when the
    // constructor gets null, which turns off every visibility check below.
    WeakReference<UIComponent> ref;

    /**
     * Default and only constructor you should use. We need to pass a activity object to check its
     * 'finishing' and 'paused' states each time onPostExecute is called.
     */
    @SuppressWarnings("WeakerAccess")
    public ManagedAsyncTask(UIComponent ref) {
        //
        // When ref=null, we do nothing. So postExecute will be called as usual.
        //
        if (ref!=null) this.ref = new WeakReference<>(ref);
    }

    // The hash code serves only as an id tying log lines and the posting thread's name to one task
    // instance.
    private int getHashCodeId() {
        return hashCode();
    }

    private static class WThread extends Thread {
        @Override
        public void run() {
            super.run();
        }
    }

    protected void onExecutionPosted(Result result) {
    }

    // A throwing postExecute is logged and swallowed. The finally block makes sure
    // onExecutionPosted still runs after a failed delivery.
    private void firePostExecute(Result result) {
        try {
            postExecute(result);
        } catch (Exception e) {
            Log.e(TAG, "Error posting execute! " + getHashCodeId());
            e.printStackTrace();
        } finally {
            fireExecutionPosted(result);
        }
    }

    // Every branch of onPostExecute ends here, whether the result was delivered or dropped.
    // Exceptions from the hook are discarded so they cannot escape a UI-thread callback.
    private void fireExecutionPosted(Result result) {
        //
        // Notify when exec is posted
        //
        try {
            onExecutionPosted(result);
        } catch (Exception ignored) {
        }
    }

    //region Properties
    public int getState() {
        return state;
    }
    //endregion

    @Override
    final protected void onPreExecute() {
        //
        // The actual time exec is made will be different from time exec is called
        // when the array exec thread is full.
        //
        super.onPreExecute();
        // Set on the UI thread just before doInBackground starts. It is set even when preExecute
        // is skipped below.
        state = STATE_DO_IN_BACKGROUND;

        //
        // Call 'before' method
        //
        if (ref == null) {
            // With no reference the hook always runs. With one, it is skipped once the component
            // is collected, destroyed or finishing, but the background work still runs.
            preExecute();
        } else if (ref.get() != null && (!ref.get().isComponentDestroyed() && !ref.get().isFinishing())) {
            preExecute();
        }
    }

    //
    // Define a onPreExecute method as usual except here
    //
    protected void preExecute() {
    }

    // Runs on the UI thread and has three outcomes: deliver now, deliver later once the component
    // stops being paused, or drop. A dropped result still reaches onExecutionPosted.
    @Override
    final protected void onPostExecute(final Result result) {
        //
        // If ref is not supplied, just post when onPostExecute is called
        // as usual.
        //
        if (ref == null) {
            //
            // This means that the caller will deal with activity isPaused and isFinishing states themselves
            // So we just call postExecute as usual
            //
            state = STATE_POSTED_EXEC;
            Log.d(TAG, "UIComponent is not implemented. So post execute. " + getHashCodeId());
            firePostExecute(result);
        }
        else if (ref.get() != null && !isCancelled() && !ref.get().isComponentDestroyed()) {
            UIComponent act = ref.get();
            if (act != null && !act.isComponentPaused() && !act.isComponentDestroyed() && !isCancelled()) {
                //
                // If the activity is not paused either is not destroyed.
                // So, just "carry on".
                //
                state = STATE_POSTED_EXEC;
                Log.d(TAG, "Screen is visible now. Deliver onPostExecute without creating thread. " + getHashCodeId());
                firePostExecute(result);
            } else {
                //
                // We create a thread that will wait until the activity is visible.
                // Keep in mind that only the UI thread can deliver results to UI components.
                //
                final Handler handler = new Handler();
                // The Handler above is created here on the UI thread, so results posted from the
                // waiting thread run back on the UI thread. The thread itself only waits and
                // checks state.
                thread = new WThread() {
                    @Override
                    public void run() {
                        //
                        // When thread is started, check again if the activity has been finished.
                        //
                        if (ref.get() == null || isCancelled() || ref.get().isComponentDestroyed()) {
                            //
                            // isFinished state has been changed after onPostExecute has been called
                            // So we don't deliver result.
                            //
                            state = STATE_CANCELLED_PARENT_DESTROYED_BEFORE_EXEC;
                            Log.d(TAG, "Screen is stopped or the task is cancelled. Exit now. " + getHashCodeId());
                            fireExecutionPosted(result);
                            return;
                        }

                        Log.w(TAG, "Posting thread is started. " + getHashCodeId());
                        final UIComponent act = ref.get();

                        //
                        // Wait for the activity to be resumed.
                        //
                        synchronized (act) {
                            // Waits on the component object as a monitor, so whatever resumes or
                            // destroys the component must call notifyAll on that same object to
                            // wake this loop. The condition is re-tested after each wake, and an
                            // interrupt falls through to the checks below.
                            while (act != null && act.isComponentPaused() && !act.isComponentDestroyed()) {
                                try {
                                    state = STATE_WAITING_FOR_EXEC;
                                    Log.w(TAG, "Screen is not visible. Wait... " + getHashCodeId());
                                    //
                                    // Let the thread wait here. We will wake up when
                                    // the activity is resumed or when isFinishing.
                                    //
                                    act.wait();
                                } catch (InterruptedException e) {
                                    Log.w(TAG, "Wating thread has been interrupted. " + getHashCodeId());
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }


                        //
                        // When this point is reached, the activity may not be paused anymore
                        // Or it has been finished.
                        //
                        if (act != null && (!act.isComponentDestroyed()) && (!isCancelled())) {

                            //
                            // Run postExecution code now
                            //
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the component can be destroyed, or the
                                    // task cancelled, between posting and this Runnable running.
                                    UIComponent act = ref.get();
                                    if (act == null || act.isComponentDestroyed() || isCancelled()) {
                                        //
                                        // When the activity has been finished, we don't deliver result to the activity.
                                        // Just do nothing or log extra info.
                                        //
                                        state = STATE_CANCELLED_PARENT_DESTROYED_WHILE_POSTING_EXEC;
                                        Log.d(TAG, "Screen is stopped. Exit now. " + getHashCodeId());
                                        fireExecutionPosted(result);
                                    } else {
                                        state = STATE_POSTED_EXEC;
                                        Log.d(TAG, "Screen is visible now. Deliver onPostExecute. " + getHashCodeId());
                                        firePostExecute(result);
                                    }
                                }
                            });
                        } else {
                            //
                            // When the activity has been finished, we don't deliver result to the activity.
                            // Just do nothing or log extra info.
                            //
                            state = STATE_CANCELLED_PARENT_DESTROYED_WHILE_WAITING_FOR_EXEC;
                            Log.d(TAG, "Screen is stopped. Exit now. " + getHashCodeId());
                            fireExecutionPosted(result);
                        }

                    }
                };
                // The name carries the same id as the log lines, so the thread can be matched to
                // its task.
                thread.setName("ManagedAsyncTaskPostThread:" + getHashCodeId());
                thread.start();
            }
        } else {
            //
            // When the activity has been finished, we don't deliver result to the activity.
            // Just do nothing or log extra info.
            //
            state = STATE_CANCELLED_PARENT_DESTROYED_BEFORE_EXEC;
            // Reached when the reference was collected, the task was cancelled, or the component
            // was destroyed before onPostExecute ran.
            Log.d(TAG, "onPostExecute: Stopped. Exit now.");
            fireExecutionPosted(result);
        }
    }

    //region Getter Setters
    public Thread getThread() {
        // Null unless some result had to wait for the component to leave the paused state.
        return thread;
    }
    //endregion

    //
    // Define a onPostExecute method as usual except here
    //
    @SuppressWarnings("SameReturnValue")
    protected void postExecute(Result result) {
    }
}
