/*
 * Drives in-app purchase flows for one activity: each public request is wrapped in a Task on a
 * TaskQueue, and the task's run() calls into a BaseBillingService. The service answers through the
 * listener methods implemented here. Each listener method that ends an operation calls
 * notifyCurrentTaskDone, so a queued task is reported finished from its callback rather than when
 * run() returns. A non-cancelable loading dialog is shown for purchases and hidden in every
 * purchase outcome callback, and failures are dispatched on their response code to AlertDialogs
 * built from overridable DialogInfo factories. Subclasses plug in through the protected no-op
 * hooks and the define* methods.
 */
package ait.com.webapplib.iab;

import ait.com.webapplib.BaseActivity;
import ait.com.webapplib.multithreadinghelpers.Task;
import ait.com.webapplib.multithreadinghelpers.TaskQueue;
import ait.com.webapplib.multithreadinghelpers.TaskQueueCallback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

/**
 * Acts as the listener for four roles at once: purchase outcomes, unfinished-purchase restoration,
 * inventory queries and consumption, so a single instance can be passed to every billing service
 * call.
 */
public class IABHandler implements BillingServiceListener, BillingService.HandleUnfinishedPurchaseResult, IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener {

    private static final String TAG = "IABHandler";
    /**
     * Activity used as the Context for every dialog; onPurchaseFailed returns early when it is
     * null.
     */
    BaseActivity mAct;
    BaseBillingService mBillingService;
    /**
     * Serialises billing requests; each task stays current until one of the callbacks below calls
     * notifyCurrentTaskDone.
     */
    TaskQueue mQueue;

    /**
     * Created lazily by showLoadingDialog and reused for every later purchase.
     */
    private LoadingDialog mLoadingDialog;

    public IABHandler(BaseActivity act, BaseBillingService billingService) {
        this.mAct = act;
        this.mBillingService = billingService;
        // Registered before the queue starts, so outcomes of the first queued task already reach
        // this handler.
        this.mBillingService.setBillingServiceListener(this);
        this.mQueue = new TaskQueue(act, true, false);
        // The queue callback does nothing; progress is tracked only through notifyCurrentTaskDone
        // calls in the listener methods.
        this.mQueue.setCallback(new TaskQueueCallback() {
            @Override
            public void onTaskStart(String taskName) {
            }

            @Override
            public void onTaskDone(String taskName) {
            }

            @Override
            public void onTaskQueueStopped(TaskQueue queue) {
            }
        });
        mQueue.start();
    }
    public final BaseActivity getActivity() {
        return mAct;
    }
    /**
     * Pending tasks are removed before the service is disposed, so no queued task is left to call
     * into a disposed service.
     */
    public final void release() {
        this.mQueue.removeAllTasks();
        this.mBillingService.dispose();
    }
    public final void restoreUnfinishedPurchases() {
        Log.d(TAG, "request restoreUnfinishedPurchases");
        // The task ends in onCompleteHandlingUnifinishedPurchases; onSucceed and onFailed only log
        // each item.
        mQueue.doTask(new Task("restoreUnfinishedPurchases", true, false) {
            @Override
            public void run() {
                mBillingService.handleUnfinishedPurchases(IABHandler.this);
            }
        });
    }
    /**
     * The loader shown here is hidden by onPurchaseSucceed, onPurchaseFailed, onPurchaseCancelled
     * or onGoogleInAppBillingSetupFailed, and each of these also ends the queued task.
     */
    public final void requestPurchase(final String itemId, final boolean consumable) {
        Log.d(TAG, "-------------------------------");
        Log.d(TAG, "request requestPurchase: " + itemId + "; consumable: " + consumable);

        // Shown before queueing, so the user sees the loader even while an earlier task is still
        // current.
        showLoadingDialog();
        // Only this request method restarts a queue that is not started; the others queue their
        // task as is.
        if (!mQueue.isStarted()) {
            mQueue.start();
        }
        mQueue.doTask(new Task("requestPurchase " + itemId, true, false) {
            @Override
            public void run() {
                mBillingService.requestPurchase(itemId, consumable);
            }
        });
    }
    /**
     * Calls the service directly instead of queueing; the retry buttons in onPurchaseFailed use
     * it, and onStartHandlingPurchase brings the loader back.
     */
    public final void retryHandlingPurchase(Purchase p) {
        Log.d(TAG, "request retryHandlingPurchase: " + p);
        mBillingService.retryHandlingItem(p);
    }
    public final void getInventory() {
        Log.d(TAG, "request getInventory");
        // Finished in onQueryInventoryFinished, which passes the result on to onInventoryLoaded.
        mQueue.doTask(new Task("getInventory", true, false) {
            @Override
            public void run() {
                mBillingService.getInventory(IABHandler.this);
            }
        });
    }
    public final void consume(final String itemId) {
        Log.d(TAG, "request consume: " + itemId);
        // Finished in onConsumeFinished whatever the consume result; unlike requestPurchase, the
        // task name omits the item id.
        mQueue.doTask(new Task("consume", true, false) {
            @Override
            public void run() {
                mBillingService.consumeItem(itemId, IABHandler.this);
            }
        });
    }
    /**
     * Returns the service's answer unchanged; the log line is the only work added here.
     */
    public final boolean handleActivityResult(Intent data) {
        boolean ret = this.mBillingService.handleOnActivityResult(data);

        Log.d(TAG, "handleActivityResult: " + ret + "; intent=" + data);

        return ret;
    }
    private void showLoadingDialog() {
        // A single dialog instance is kept so that repeated show calls reuse it instead of
        // stacking new dialogs.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(mAct);
            mLoadingDialog.setCancelable(false);
        }
        // Guards against a second show when onStartHandlingPurchase fires while requestPurchase's
        // loader is still up.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }
    private void hideLoadingDialog() {
        // Any exception from dismiss is ignored, so the outcome callbacks that call this still go
        // on to show their dialogs and run their hooks.
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStartHandlingPurchase(Purchase p) {
        // Does not touch the queue; the task still ends only through an outcome callback.
        showLoadingDialog();
    }

    @Override
    public final void onPurchaseSucceed(Purchase purchase) {
        // The task ends and the loader is hidden before any dialog is shown, so the success dialog
        // is never covered by the loader.
        mQueue.notifyCurrentTaskDone();
        hideLoadingDialog();

        // The default definePurchaseSuccessDialog returns null, which takes the else branch and
        // refreshes the UI at once.
        final DialogInfo dialogInfo = definePurchaseSuccessDialog();
        if (dialogInfo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
            final AlertDialog dlg = builder.create();
            dlg.setMessage(dialogInfo.message);
            dlg.setTitle(dialogInfo.title);

            dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With a dialog, refreshUI runs only on the positive button; dismissing it
                    // with back skips the refresh.
                    refreshUI();
                }
            });


            dlg.setCancelable(true);
            // Back dismisses the dialog but a touch outside it does not; the same pair of settings
            // is used for most dialogs below.
            dlg.setCanceledOnTouchOutside(false);

            dlg.show();
        } else {
            refreshUI();
        }
        // The subclass hook runs right after show returns, without waiting for the user to close
        // the dialog.
        onPurchaseSucceed(mAct, purchase);
    }

    @Override
    public final void onPurchaseFailed(final IabResult result, final Purchase purchase) {
        mQueue.notifyCurrentTaskDone();
        hideLoadingDialog();
        final Context context = mAct;
        // A null activity returns before any dialog and also before the onPurchaseFailed hook, but
        // only after the task has ended and the loader is hidden.
        if (context == null) {
            return;
        }
        // Captured up front so the payload retry button can reuse it; a null purchase gives a null
        // sku.
        final String sku = purchase != null ? purchase.getSku() : null;

        Log.e(TAG, "onPurchaseFailed: " + result + "; p=" + purchase);

        int error = result.getResponse();
        // The response code picks one branch; codes matching none of them show nothing and only
        // reach the hook at the end.
        if (error == IabResult.DELIVER_ITEM_FAIL_ERROR_CODE) {
            //Delivering the item to the user failed
            Log.e(TAG, "onPurchaseFailed: Deliver item failed: " + purchase);

            // Used without a null check, so an override of defineErrorDeliverItemDialog must
            // return a DialogInfo.
            final DialogInfo dialogInfo = defineErrorDeliverItemDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dlg = builder.create();
            dlg.setMessage(dialogInfo.message);
            dlg.setTitle(dialogInfo.title);

            dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "onPurchaseFailed: User clicked on Retry");
                    // Retries delivery of the same purchase through the service, bypassing the
                    // queue.
                    retryHandlingPurchase(purchase);
                }
            });

            // The negative button is added only when the DialogInfo has one; its null listener
            // means a tap just closes the dialog.
            if (dialogInfo.negativeButton != null)
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, dialogInfo.negativeButton, (DialogInterface.OnClickListener) null);

            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);

            dlg.show();
        } else if (error == IabResult.ITEM_DELIVERED_BUT_CONSUME_FAIL) {
            Log.e(TAG, "onPurchaseFailed: Deliver item ok, but consumtion failed: " + purchase);

            final DialogInfo dialogInfo = defineErrorConsumingItemDialog();

            // Unlike the delivery-failure dialog, this one may be suppressed by returning null
            // from defineErrorConsumingItemDialog.
            if (dialogInfo != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog dlg = builder.create();
                dlg.setMessage(dialogInfo.message);
                dlg.setTitle(dialogInfo.title);

                dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "onPurchaseFailed: Deliver item ok, but consumtion failed: User clicked on Retry consumtion");
                        retryHandlingPurchase(purchase);
                    }
                });

                if (dialogInfo.negativeButton != null)
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, dialogInfo.negativeButton, (DialogInterface.OnClickListener) null);

                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(false);

                dlg.show();
            }

            // Runs whether or not the dialog was shown, because the item was already delivered and
            // the UI should reflect it.
            refreshUI();
        } else if (error == IabResult.ITEM_ALREADY_OWNED_ERROR_CODE) {
            // A null purchase with this code shows nothing.
            if (purchase != null) {
                if (purchase.isConsumable()) {
                    //The item is consumable but not consumed: try to re-handle it
                    Log.d(TAG, "onPurchaseFailed: Item owned. Consumable. " +
                            "Consumable items should never be in inventory. Since we found it here, we surely have a problem somewhere, " +
                            "so try to re-handle the item now.");


                    // The loader is shown again because the recovery below runs directly on the
                    // service, not as a queued task.
                    showLoadingDialog();
                    mBillingService.handleUnfinishedPurchase(purchase.getSku(), purchase.getItemType(), purchase.isConsumable(), new BillingService.HandleUnfinishedPurchaseResult() {

                        // Holds the outcome of the last onSucceed or onFailed call; for example
                        // onSucceed followed by onFailed leaves it false and the failure path
                        // runs.
                        boolean _succeed = false;

                        @Override
                        public void onStartHandlingUnfinishedPurchases() {

                        }

                        @Override
                        public void onSucceed(Purchase p) {
                            _succeed = true;
                            Log.d(TAG, "onPurchaseFailed: Item owned. Consumable. Automatically recover items: Succeed: " + p);
                        }

                        @Override
                        public void onFailed(Purchase p) {
                            _succeed = false;
                            Log.e(TAG, "onPurchaseFailed: Item owned. Consumable. Automatically recover items: FAILED: " + p);
                        }

                        @Override
                        public void onCompleteHandlingUnifinishedPurchases() {
                            Log.d(TAG, "onPurchaseFailed: Item owned. Automatically recover items: Done.");

                            hideLoadingDialog();
                            // One Runnable serves both paths, so a later successful retry ends in
                            // the same "buy more" dialog as an immediate success.
                            Runnable onSuccess = new Runnable() {
                                @Override
                                public void run() {
                                    handleRecoverItemBeforeNewPurchaseSucceed(purchase.getSku(), purchase.isConsumable());
                                }
                            };

                            // On success the user is offered a new purchase; on failure
                            // handleRecoverItemBeforeNewPurchaseFailed asks whether to retry the
                            // recovery.
                            if (_succeed) {
                                onSuccess.run();
                            } else {
                                //Request user to restore item
                                handleRecoverItemBeforeNewPurchaseFailed(purchase.getSku(), purchase.getItemType(), purchase.isConsumable(), onSuccess);
                            }

                        }

                    });
                } else {
                    //The item is not consumable and already owned, so just tell the user
                    Log.w(TAG, "onPurchaseFailed: Item owned. Non-consumable, so tell user then do nothing.");

                    // Only a dialog is shown; its empty listener makes OK just close it, and a
                    // null DialogInfo is not handled here.
                    final DialogInfo dialogInfo = defineItemAlreadyOwnedErrorDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AlertDialog dlg = builder.create();
                    dlg.setMessage(dialogInfo.message);
                    dlg.setTitle(dialogInfo.title);
                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dlg.setCancelable(true);
                    dlg.setCanceledOnTouchOutside(false);

                    dlg.show();
                }
            }
        } else if (error == IabResult.ILLEGAL_ERROR_CODE) {
            //We already tried to purchase an item while another purchase process is running

            Log.e(TAG, "onPurchaseFailed: IllegalException. More than one process is running. Tell user then do nothing.");

            // An informational dialog with no retry; the user has to start the purchase again
            // later.
            final DialogInfo dialogInfo = defineIllegaActionErrorDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dlg = builder.create();
            dlg.setMessage(dialogInfo.message);
            dlg.setTitle(dialogInfo.title);

            dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);

            dlg.show();
        } else if (error == IabResult.VERIFY_ITEM_FAIL_ERROR_CODE) {
            //Since we verify purchase sfrom server, this implementation is no needed, do nothing.
            Log.e(TAG, "onPurchaseFailed: Verification failed. Since we verify purchase sfrom server, this implementation is no needed, so do nothing.");
        } else if (error == IabResult.MISSING_REQUIRED_DEVELOPER_PAYLOAD) {
            // The dialog below sets its negative button without checking negativeButton, unlike
            // the delivery and consume dialogs.
            Log.e(TAG, "onPurchaseFailed: Error getting payload.");

            final DialogInfo dialogInfo = defineErrorGettingPayloadDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dlg = builder.create();
            dlg.setMessage(dialogInfo.message);
            dlg.setTitle(dialogInfo.title);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Log.d(TAG, "onPurchaseFailed: Error getting payload. User click on retry button.");

                    // Starts a completely new purchase with the captured sku; with a null purchase
                    // the Retry button just closes the dialog.
                    if (purchase != null) {
                        requestPurchase(sku, purchase.isConsumable());
                    }
                }
            });

            // Cancelling with back has no side effect beyond closing the dialog.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, dialogInfo.negativeButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);

            dlg.show();

        } else if (error == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
            //Billing unavailable
            onGoogleInAppBillingSetupFailed(result);
        }
        // Reached by every branch, including the billing-unavailable path and codes matching no
        // branch, so the hook sees every failure that has an activity.
        onPurchaseFailed(mAct, result, purchase);
    }

    /**
     * Forms a retry loop: Retry runs the recovery again and, if it fails, calls this method again
     * for a new dialog. The loop ends only when recovery succeeds (onSuccess runs) or the user
     * picks Cancel or presses back.
     */
    private void handleRecoverItemBeforeNewPurchaseFailed(final String sku, final String itemType, final boolean consumable, final Runnable onSuccess) {
        final DialogInfo dialogInfo = defineRestorePurchasesConfirmationDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        final AlertDialog dlg = builder.create();
        dlg.setMessage(dialogInfo.message);
        dlg.setTitle(dialogInfo.title);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loader covers the recovery and is hidden again in
                // onCompleteHandlingUnifinishedPurchases before the next dialog appears.
                showLoadingDialog();
                mBillingService.handleUnfinishedPurchase(sku, itemType, consumable, new BillingService.HandleUnfinishedPurchaseResult() {

                    // A fresh flag for each attempt, so a failure from an earlier attempt cannot
                    // leak into this one.
                    boolean _succeed = false;

                    @Override
                    public void onStartHandlingUnfinishedPurchases() {

                    }

                    @Override
                    public void onSucceed(Purchase p) {
                        _succeed = true;
                        Log.d(TAG, "onPurchaseFailed: ItemOwned. Consumable. Retry Recover items: Succeed: " + p);
                    }

                    @Override
                    public void onFailed(Purchase p) {
                        _succeed = false;
                        Log.e(TAG, "onPurchaseFailed: ItemOwned. Consumable. Retry Recover items: FAILED: " + p);
                    }

                    @Override
                    public void onCompleteHandlingUnifinishedPurchases() {
                        Log.d(TAG, "onPurchaseFailed: ItemOwned. Consumable. Retry Recover items: Done.");

                        hideLoadingDialog();
                        if (_succeed) {
                            onSuccess.run();
                        } else {
                            //Request user to restore item
                            handleRecoverItemBeforeNewPurchaseFailed(sku, itemType, consumable, onSuccess);
                        }

                    }

                });
            }
        });
        // Cancel closes the dialog and leaves the item unrecovered, with no further callback.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, dialogInfo.negativeButton, (DialogInterface.OnClickListener) null);

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        dlg.show();
    }

    /**
     * Reached only after a successful recovery of an owned consumable. It offers to buy the same
     * item again and refreshes the UI straight away.
     */
    private void handleRecoverItemBeforeNewPurchaseSucceed(final String sku, final boolean consumable) {
        final DialogInfo dialogInfo = defineRestorePurchaseSuccessDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        final AlertDialog dlg = builder.create();
        dlg.setMessage(dialogInfo.message);
        dlg.setTitle(dialogInfo.title);

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes queues a fresh purchase with the same sku and consumable flag, which shows
                // the loader again.
                requestPurchase(sku, consumable);
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, dialogInfo.negativeButton, (DialogInterface.OnClickListener) null);

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        dlg.show();

        // Runs as soon as the dialog is shown, not on a button, since the recovered item is
        // already delivered.
        refreshUI();
    }

    /**
     * Cancellation ends the task and hides the loader only; no dialog is shown and no subclass
     * hook is called.
     */
    @Override
    public final void onPurchaseCancelled(IabResult result) {
        mQueue.notifyCurrentTaskDone();
        hideLoadingDialog();
    }

    /**
     * Also reached from onPurchaseFailed on BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, so on
     * that path the task-done and hide steps run a second time.
     */
    @Override
    public final void onGoogleInAppBillingSetupFailed(IabResult result) {
        Log.e(TAG, "onGoogleInAppBillingSetupFailed: " + result);
        mQueue.notifyCurrentTaskDone();
        hideLoadingDialog();

        // Dereferenced without a null check, so defineBillingNotSupportedDialog must return a
        // DialogInfo.
        final DialogInfo dialogInfo = defineBillingNotSupportedDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        final AlertDialog dlg = builder.create();
        dlg.setMessage(dialogInfo.message);
        dlg.setTitle(dialogInfo.title);

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, dialogInfo.positiveButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // No cancel settings are applied, so this dialog keeps the AlertDialog defaults for back
        // and outside touches.
        dlg.show();
    }
    /**
     * The queued getInventory task ends here, and the result is reduced to isSuccess before
     * reaching onInventoryLoaded; inv is passed on as received.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.d(TAG, "onQueryInventoryFinished: result=" + result + "; inv=" + inv);
        mQueue.notifyCurrentTaskDone();
        onInventoryLoaded(result.isSuccess(), inv);
    }

    /**
     * The next four methods serve restoreUnfinishedPurchases; per-item outcomes are only logged.
     */
    @Override
    public void onStartHandlingUnfinishedPurchases() {

    }

    @Override
    public void onSucceed(Purchase p) {
        Log.i(TAG, "handleUnfinishedPurchase: Succeed: " + p);

    }

    @Override
    public void onFailed(Purchase p) {
        Log.e(TAG, "handleUnfinishedPurchase: Failed: " + p);
    }

    /**
     * The single point where the restore task ends, after all items are handled.
     */
    @Override
    public void onCompleteHandlingUnifinishedPurchases() {
        Log.d(TAG, "handleUnfinishedPurchase: Done.");

        mQueue.notifyCurrentTaskDone();
    }

    /**
     * Ends the consume task for success and failure alike; the result is only logged.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "onConsumeFinished: Done: " + result);

        mQueue.notifyCurrentTaskDone();
    }



    /**
     * Called after the success dialog is shown or refreshUI has run.
     */
    protected void onPurchaseSucceed(BaseActivity activity, Purchase purchase) {

    }
    /**
     * Not called when the activity is null; otherwise called for every failure code.
     */
    protected void onPurchaseFailed(BaseActivity activity, IabResult result, Purchase p) {

    }
    protected void onInventoryLoaded(boolean succeed, Inventory inventory) {

    }
    /**
     * Called after successful purchases, recovered items and delivered-but-unconsumed items.
     */
    protected void refreshUI() {

    }

    /**
     * Text for an AlertDialog; the default factories leave title null, so those dialogs show only
     * the message.
     */
    public static class DialogInfo {
        public String title;
        public String message;
        public String positiveButton;
        public String negativeButton;

        public DialogInfo(String title, String mess, String pButton, String nButton) {
            this.title = title;
            this.message = mess;
            this.positiveButton = pButton;
            this.negativeButton = nButton;
        }
        /**
         * Leaves negativeButton null, which makes the delivery and consume dialogs skip their
         * negative button.
         */
        public DialogInfo(String title, String mess, String pButton) {
            this.title = title;
            this.message = mess;
            this.positiveButton = pButton;
        }
    }
    /**
     * Positive button retries delivery of the same purchase; negative only closes.
     */
    protected DialogInfo defineErrorDeliverItemDialog() {
        return new DialogInfo(null
                , "Error delivering item! Please check your internet connection then try again!"
                , "Retry", "Later");
    }
    protected DialogInfo defineUnknownErrorDialog() {
        return new DialogInfo(null
                , "Unknown base_default_error! Please check your internet connection then try again!"
                , "Retry", "Later");
    }
    /**
     * Returning null from an override shows no dialog, but refreshUI still runs.
     */
    protected DialogInfo defineErrorConsumingItemDialog() {
        return new DialogInfo(null
                , "Your item has been delivered successfully, But we cannot contact to Google to complete the purchase."
                , "Try complete the purchase", "Later");
    }
    protected DialogInfo defineItemAlreadyOwnedErrorDialog() {
        return new DialogInfo(null
                , "You already owned the item. No need to buy more."
                , "OK");
    }
    /**
     * Positive button starts a new purchase of the same sku.
     */
    protected DialogInfo defineErrorGettingPayloadDialog() {
        return new DialogInfo(null
                , "Error retrieving Payload from server! We need the payload to initialize your purchase. Please check your internet connection then try again!"
                , "Retry", "Cancel");
    }
    /**
     * Shown after a failed recovery; Retry runs the recovery again.
     */
    protected DialogInfo defineRestorePurchasesConfirmationDialog() {
        return new DialogInfo(null
                , "Cannot connect to server. Please check your internet connection then try again"
                , "Retry", "Cancel");
    }
    /**
     * Yes starts a new purchase of the recovered item.
     */
    protected DialogInfo defineRestorePurchaseSuccessDialog() {
        return new DialogInfo(null
                , "Your item has been successfully delivered. Do you want to buy more now?"
                , "Yes", "No");
    }
    protected DialogInfo defineIllegaActionErrorDialog() {
        return new DialogInfo(null
                , "Sorry, Purchase system is now busy. Please wait for a few minutes then try again."
                , "OK");
    }
    /**
     * The null default means no success dialog is shown and refreshUI runs at once; override to
     * show one.
     */
    protected DialogInfo definePurchaseSuccessDialog() {
       return null;
    }
    protected DialogInfo defineBillingNotSupportedDialog() {
        return new DialogInfo(null
                , "Sorry, Your device does not support In App Billing. Do you have Google Play Store installed?"
                , "OK");
    }
    protected LoadingDialog defineLoadingDialog(BaseActivity activity) {
        return LoadingDialog.createAndShow(activity);
    }
}
