/*
 * An abstract in-app billing layer built on IabHelper. It runs a purchase, checks its signature,
 * passes it to a subclass to deliver, consumes consumable items and retries purchases that did not
 * finish. requestPurchase sets up the helper and builds the payload on a worker thread. It then
 * launches the Play purchase flow on the Handler's thread, and a successful result moves to
 * handlingItem, which does verify, deliver and consume on another worker thread. Every outcome
 * goes through the listener methods this class implements. Those methods end the helper's async
 * flag and repost the call to mListener on the Handler's thread. A persistent unfinished mark
 * (Inventory.markUnfinishedPurchase) is set before handling and cleared only on success paths, and
 * the handleUnfinishedPurchases methods use the current inventory to redeliver.
 */
package ait.com.webapplib.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply deliverItem, isItemDelivered and isConsumable, and may override the key,
 * payload and restore rules. The class is its own BillingServiceListener, so internal results pass
 * through these overrides before they reach the registered listener.
 */
public abstract class BillingService implements BillingServiceListener {
    private final static String TAG = "BillingService";
    /**
     * Set once in the constructor and nulled by dispose(). Several methods copy it to a local
     * first, so a flow already under way keeps the helper it started with.
     */
    private IabHelper mHelper;

    /**
     * Optional. Each posted runnable reads this field when it runs, not when it is posted, so a
     * listener set or cleared in between takes effect for calls already queued.
     */
    private BillingServiceListener mListener;
    /**
     * new Handler() binds to the Looper of the thread that builds this object. All listener
     * callbacks run on that thread, so the object has to be constructed on a thread with a Looper,
     * normally the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Used for the persisted item info and unfinished marks, for the package name, and cast to
     * Activity when the purchase flow launches. requestPurchase therefore needs an Activity here.
     */
    private Context mContext;

    /**
     * When true, handleUnfinishedPurchases redelivers items even if isSkuDelivered reports them as
     * already delivered.
     */
    protected boolean alwaysTryToRestorePurchases() {
        return false;
    }

    /**
     * With this default and the default getDeveloperPayload returning an empty string,
     * requestPurchase ends in MISSING_REQUIRED_DEVELOPER_PAYLOAD unless a subclass overrides one
     * of the two.
     */
    protected boolean requireDeveloperPayload() {
        return true;
    }

    public BillingService(Context context) {
        mContext = context;
        // getBase64PublicKey is a virtual call made during construction. An override runs before
        // the subclass's own field initializers, so any subclass field it reads still holds its
        // default value here.
        mHelper = new IabHelper(context, getBase64PublicKey());
    }

    public ArrayList<String> getListSku(){
        // Returns the helper's own list field, not a new list, and returns null once dispose() has
        // run.
        return mHelper != null ? mHelper.mListSku : null;
    }

    /**
     * Called on a worker thread after verification succeeds. Returning false reports
     * DELIVER_ITEM_FAIL_ERROR_CODE (purchase flow) or onFailed (retry flow). The same purchase can
     * reach this method more than once, because consumables are always redelivered by the
     * unfinished-purchase handlers.
     */
    protected abstract boolean deliverItem(Purchase p);

    /**
     * Combined with the purchase's own delivered flag in isSkuDelivered. On its own it only drives
     * a log branch in handleUnfinishedPurchase.
     */
    protected abstract boolean isItemDelivered(Purchase p);

    /**
     * Return the base64 Google Play public key
     * Or null if you skip verify the client
     */
    protected String getBase64PublicKey() {
        // Returning null makes verifyPurchase accept every purchase without a signature check.
        return null;
    }

    /**
     * Consulted on worker threads, and it overrides whatever consumable flag a Purchase already
     * carries. The subclass answer therefore wins over the flag passed to requestPurchase.
     */
    protected abstract boolean isConsumable(String productId);

    public void setBillingServiceListener(BillingServiceListener l) {
        // Plain field write with no synchronization. Posted callbacks read it later on the
        // Handler's thread.
        mListener = l;
    }

    /**
     * A purchase counts as delivered only when both flags agree. For example, p1 true with p2
     * false gives false, so the retry handlers treat the item as undelivered and deliver it again.
     */
    private boolean isSkuDelivered(Purchase purchase) {
        String itemId = purchase.getSku();
        boolean p1 = purchase.isDelivered();
        boolean p2 = isItemDelivered(purchase);
        Log.d(TAG, "isItemDelivered: itemId=" + itemId + "; p1=" + p1 + "; p2=" + p2);
        return p1 && p2;
    }

    @Override
    public void onStartHandlingPurchase(final Purchase purchase) {
        // Invoked from the handlingItem worker thread. The null check happens at call time, so
        // nothing is queued if no listener is registered yet.
        if (mListener != null) {
            Log.d(TAG, "onStartHandlingPurchase: " + purchase);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStartHandlingPurchase(purchase);
                }
            });
        }
    }

    /**
     * The same code is passed to launchPurchaseFlow and to handleActivityResult, so the helper can
     * match the returned activity result to the flow started here.
     */
    private final static int REQUEST_CODE = 1583;

    /**
     * Queries a fresh inventory, then on a new thread consumes the first owned purchase whose sku
     * equals itemId. With no listener the consume runs synchronously on that thread. With a
     * listener, consumeAsync is posted to the Handler's thread so its callback lands there. The
     * try only covers the synchronous consume and the act of posting; work inside the posted
     * runnable runs later and outside it.
     */
    public final void consumeItem(final String itemId, final IabHelper.OnConsumeFinishedListener listener) {
        Log.d(TAG, "consumeItem: itemId=" + itemId);
        getInventory(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
                if (result.isSuccess()) {
                    new Thread() {
                        @Override
                        public void run() {
                            boolean hasPurchase = false;
                            // inv is only used on the success branch, where the query produced an
                            // inventory.
                            List<Purchase> purchases = inv.getAllPurchases();
                            for (Purchase p : purchases) {
                                if (p.getSku().equals(itemId)) {
                                    hasPurchase = true; //yeah, the item is in the inventory
                                    try {
                                        Log.d(TAG, "consumeItem: itemId=" + itemId + ". Found in inventory. Cosume now.");
                                        if (listener == null) {
                                            mHelper.consume(p);
                                        } else {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mHelper.consumeAsync(p, listener);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "consumeItem: itemId=" + itemId + ". Consume exception: " + e.getMessage());
                                        if (listener != null) {
                                            listener.onConsumeFinished(p, new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, "Exception while consuming item"));
                                        }
                                    }
                                    // Stops after the first match, so at most one purchase is
                                    // consumed per call even if several share the sku.
                                    break;
                                }
                            } //end for loop
                            if (!hasPurchase) {
                                if (listener != null) {
                                    // No owned purchase matched itemId. The listener receives a
                                    // null purchase together with a result carrying code -1010.
                                    listener.onConsumeFinished(null, new IabResult(-1010, "The item is not owned by user, so no need to be consummed."));
                                }
                            } else {
                                Log.w(TAG, "consumeItem: itemId=" + itemId + "; Item not found in the inventory!");
                            }
                        }
                    }.start();
                } else {
                    //get Inventory failed
                    Log.e(TAG, "consumeItem: itemId=" + itemId + "; FAILED TO LOAD INVENTORY!");
                    if (listener != null) {
                        // The inventory query's own failure result is passed through unchanged,
                        // with no purchase.
                        listener.onConsumeFinished(null, result);
                    }
                }
            }
        });
    }

    public final void consumeItem(Purchase p, IabHelper.OnConsumeFinishedListener listener) {
        // Only the sku is used. The purchase actually consumed is the matching one from a fresh
        // inventory query, not this object.
        consumeItem(p.getSku(), listener);
    }

    /**
     * Runs verification, delivery and (for consumables) consumption
     * again for the given purchase.
     */
    public final void retryHandlingItem(final Purchase info) {
        Log.d(TAG, "retryHandlingItem: purchase=" + info);
        // The fresh result object is what handlingItem rewrites in place if verification or
        // delivery fails, and that rewritten object is what onPurchaseFailed receives.
        handlingItem(info, new IabResult(200, "Success"));
    }

    private void handlingItem(final Purchase info, final IabResult result) {
        // The mark is set before any work, so a crash or failure mid-way leaves the purchase
        // counted by getUnfinishedPurchaseCount. Only the two success paths below clear it.
        Inventory.markUnfinishedPurchase(mContext, info, true);
        // Recomputed from the subclass. For example, requestPurchase(sku, true) where
        // isConsumable(sku) returns false is handled as non-consumable, so it is never consumed.
        info.mIsConsumable = isConsumable(info.getSku());

        // Verification, subclass delivery and the synchronous consume all run off the caller's
        // thread. The caller here can be the purchase-finished callback.
        new Thread() {
            @Override
            public void run() {
                onStartHandlingPurchase(info);
                if (verifyPurchase(info)) {
                    //++deliver item to user
                    Log.d(TAG, "handlingItem: delivering item " + info.mSku);
                    boolean isDelivered = deliverItem(info);
                    if (isDelivered) {
                        Log.d(TAG, "handlingItem: Successfully delivered item: " + info.mSku);

                        //determine if the product is consumable or not.
                        //if YES --> use consume() to consume it
                        //if NO --> onPurchaseSucceed!
                        if (info.mIsConsumable) {
                            try {
                                Log.d(TAG, "handlingItem: Delivered item: " + info.mSku + "; consumable, so consume it now.");
                                // Blocks this worker thread until the helper finishes consuming.
                                // Any exception skips the mark removal, so the item stays
                                // unfinished and is picked up again by handleUnfinishedPurchases.
                                mHelper.consume(info); //if consume SUC --> Purchase SUC
                                Log.d(TAG, "handlingItem: Delivered item: " + info.mSku + "; Consumed successfully.");
                                //Success handling, remove the failure mark
                                Inventory.markUnfinishedPurchase(mContext, info, false);
                                Log.d(TAG, "handlingItem: Delivered item: " + info.mSku + "; Consumed successfully. removed failure mark.");
                                //ready!
                                onPurchaseSucceed(info);
                            } catch (Exception e) {
                                Log.d(TAG, "handlingItem: Delivered item: " + info.mSku + "; Consuming exception: " + e.getMessage());
                                e.printStackTrace();
                                //WARNING: The item is delivered, but we can't consume the item!
                                final IabResult consumeResult = new IabResult(IabResult.ITEM_DELIVERED_BUT_CONSUME_FAIL, "Error: Item has delivered successfully to user, but we cannot consume the item! Exception: " + e.getMessage());
                                onPurchaseFailed(consumeResult, info);
                            }
                        } else {
                            //this item is NON-Consumable,
                            //we've handled the purchase, so do nothing here for consuming.
                            Inventory.markUnfinishedPurchase(mContext, info, false);
                            Log.d(TAG, "handlingItem: Delivered item: " + info.mSku + "; Non-consumable, So done now.");
                            onPurchaseSucceed(info);
                        }
                    } else {
                        Log.e(TAG, "handlingItem: Error Delivering item: " + info.mSku + "; result=" + String.valueOf(result));
                        //error when delivering to user
                        result.mResponse = IabResult.DELIVER_ITEM_FAIL_ERROR_CODE;
                        result.mMessage = "Error deliver item to user";
                        onPurchaseFailed(result, info); //this is our internal error, NOT a Play error
                    }
                } else {
                    //cannot verify purchase locally
                    Log.e(TAG, "handlingItem: Error verify item (locally): " + info.mSku + "; result=" + String.valueOf(result));
                    // Local signature check failed, so deliverItem is never called and the
                    // unfinished mark stays set.
                    result.mResponse = IabResult.VERIFY_ITEM_FAIL_ERROR_CODE;
                    result.mMessage = "Error verify item";
                    onPurchaseFailed(result, info);
                }
            }
        }.start();
    }

    /**
     * Checks the purchase's original JSON against its Base64 signature using SHA1withRSA and the
     * key from getBase64PublicKey. The JSON is encoded with the platform default charset via
     * getBytes(). A null key returns true without checking. The four caught exceptions leave the
     * result false, and other runtime exceptions propagate to the caller's thread.
     */
    protected boolean verifyPurchase(Purchase p) {
        boolean ret = true;
        String b64 = getBase64PublicKey();
        if (b64 != null) {
            try {
                // Reset before any step that can throw, so a caught exception means rejection
                // rather than the earlier default of true.
                ret = false;
                Signature sig = Signature.getInstance("SHA1withRSA");
                PublicKey pubKey = Security.generatePublicKey(b64);
                sig.initVerify(pubKey);
                sig.update(p.getOriginalJson().getBytes());
                if (sig.verify(Base64.decode(p.getSignature()))) {
                    ret = true;
                }
            } catch (NoSuchAlgorithmException nsa) {
                nsa.printStackTrace();
            } catch (InvalidKeyException ik) {
                ik.printStackTrace();
            } catch (SignatureException se) {
                se.printStackTrace();
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    protected String getDeveloperPayload(String productId) {
        Log.w(TAG, "getDeveloperPayload: Default implementation! Value is blank!");
        // An empty payload fails requestPurchase while requireDeveloperPayload() returns true.
        return "";
    }

    public void requestPurchase(String sku, String itemType) {
        // Passes consumable = true. The item is only treated as consumable if itemType is
        // ITEM_TYPE_INAPP and isConsumable(sku) later agrees.
        requestPurchase(sku, itemType, true);//default of consumable is TRUE
    }

    public void requestPurchase(String sku, boolean consumable) {
        requestPurchase(sku, IabHelper.ITEM_TYPE_INAPP, consumable);
    }

    /**
     * Starts a purchase in three hops: setup callback, worker thread for the payload, then the
     * Handler's thread for the Play flow. An empty sku or a disposed helper returns silently with
     * no callback at all.
     */
    void requestPurchase(final String sku, final String itemType, final boolean consumable) {
        Log.d(TAG, "requestPurchase: " + sku);
        if (sku == null || sku.length() <= 0) {
            return;
        }
        if (mHelper == null) {
            return;
        }

        //save product info
        Inventory.saveItemInfo(mContext, sku, itemType, consumable);

        // Captured locally so the setup callback and the purchase launch keep using this helper
        // even if dispose() nulls the field in between.
        final IabHelper helper = mHelper;
        // startSetup is called on every request. setupIAB instead checks mSetupDone first.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // getDeveloperPayload is called off the setup callback's thread, so an
                    // override may block.
                    new Thread() {
                        @Override
                        public void run() {
                            String payload = getDeveloperPayload(sku);
                            Log.d(TAG, "requestPurchase: " + sku + "; payload=" + payload);
                            if (requireDeveloperPayload()) {
                                if (payload == null || payload.length() == 0) {
                                    Log.w(TAG, "requestPurchase: " + sku + "; FAILED! Missing payload!");
                                    //missing payload
                                    final IabResult r = new IabResult(IabResult.MISSING_REQUIRED_DEVELOPER_PAYLOAD, "Developer payload is missing. If you plan to implement In app billing not using payload, override requireDeveloperPayload() and return false.");
                                    //return
                                    Purchase p = new Purchase();
                                    p.mSku = sku;
                                    p.mItemType = itemType;
                                    p.mIsConsumable = consumable;
                                    onPurchaseFailed(r, p);
                                    return;
                                }
                            }
                            // launchPurchaseFlow runs on the Handler's thread and needs mContext
                            // to be an Activity.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d(TAG, "requestPurchase: " + sku + "; Calling PlayStore Buying confirmation dialog");
                                        helper.launchPurchaseFlow((Activity) mContext, sku, itemType,
                                                REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                                                    @Override
                                                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                        if (result.isSuccess()) {
                                                            // Consumable only if requested as consumable and
                                                            // bought as ITEM_TYPE_INAPP. handlingItem then
                                                            // replaces this with isConsumable(sku).
                                                            info.mIsConsumable = consumable && itemType.equals(IabHelper.ITEM_TYPE_INAPP);

                                                            handlingItem(info, result);
                                                        } else if (result.mResponse == IabHelper.IABHELPER_USER_CANCELLED || result.mResponse == IabResult.USER_CANCELLED_ERROR_CODE) {
                                                            Log.w(TAG, "requestPurchase: " + sku + "; onPurchaseCancelled");
                                                            //the use has cancelled the purchaseing
                                                            onPurchaseCancelled(result);
                                                        } else {
                                                            Log.e(TAG, "requestPurchase: " + sku + "; onPurchaseFailed. result = " + result + "; purchase=" + info);
                                                            Purchase p = info;
                                                            // The failure may arrive without a purchase. A
                                                            // placeholder with the sku, type, package name and a
                                                            // generated token is substituted so listeners always
                                                            // get a non-null purchase on this path.
                                                            if (p == null) {
                                                                p = new Purchase();
                                                                p.mSku = sku;
                                                                p.mItemType = itemType;
                                                                p.mPackageName = mContext.getPackageName();
                                                                p.makeToken();
                                                            }
                                                            p.mIsConsumable = (consumable && itemType.equals(IabHelper.ITEM_TYPE_INAPP));
                                                            onPurchaseFailed(result, p);
                                                        }
                                                    }
                                                }, payload);
                                    } catch (final IllegalStateException ise) {
                                        Log.e(TAG, "requestPurchase: " + sku + "; FAILED. IllegalStateException: " + ise.getMessage());

                                        final IabResult r = new IabResult(IabResult.ILLEGAL_ERROR_CODE, "IllegalStateException: Cannot start 2 purchases at the same time!");
                                        onPurchaseFailed(r, null);
                                    }
                                }
                            });
                        }
                    }.start();
                } else {
                    //in app billing setup failed
                    Log.e(TAG, "requestPurchase: " + sku + "; FAILED: GoogleInAppBillingSetup failed.");
                    onGoogleInAppBillingSetupFailed(result);
                }
            }
        });
    }

    /**
     * Redelivers owned purchases from a fresh inventory on a worker thread. Callbacks are all
     * posted to the same Handler in this order: start, then per item onSucceed or onFailed, then
     * complete. If the inventory query fails, only complete is posted. Items that fail
     * verification or fail to consume get no per-item callback, and their marks stay set.
     */
    public void handleUnfinishedPurchases(final HandleUnfinishedPurchaseResult listener) {
        Log.d(TAG, "handleUnfinishedPurchases");
        getInventory(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                if (result.isSuccess()) {
                    //do the task on background
                    new Thread() {
                        @Override
                        public void run() {
                            postOnStartHandlingUnifinishedItems(listener);

                            List<Purchase> items = inv.getAllPurchases();

                            for (Purchase item : items) {
			    			/*
			    			Managed product  -->  Consumable
			    			Subscription     -->  Non-consumable
			    			 */
                                item.mIsConsumable = isConsumable(item.getSku());

                                Log.d(TAG, "handleUnfinishedPurchases: item: " + item);
                                boolean handledItem = false;//for the final process, flag that we won't track it anymore (eg: non-consumable and finished)

                                //RULES:
                                // - if an item has been Delivered (and is non-consumable, not in always-restore mode) --> skip, continue to next item
                                // - else VERIFY + DELIVER that item
                                //              after-delivery: if its consumable --> consume
                                //              else: nothing --> done
                                final boolean _isSkuDelivered = isSkuDelivered(item);
                                boolean alwaysRestoreMode = alwaysTryToRestorePurchases();
                                // Example: a non-consumable with both delivered flags true and
                                // restore mode off is skipped, gets no callback and keeps its
                                // mark. A consumable always passes this test, so it is delivered
                                // again before the consume.
                                if (!_isSkuDelivered || alwaysRestoreMode || item.isConsumable()) {
                                    //only re-deliver the item NOT consumed yet
                                    if (verifyPurchase(item)) {
                                        boolean isDelivered = deliverItem(item);
                                        if (!isDelivered) {
                                            //invoke callback, hang up
                                            postOnRetryFailed(listener, item);
                                        } else {
                                            //the item is delivered to user
                                            Log.i(TAG, "handleUnfinishedPurchases: Delivered successfully item " + item);

                                            //determine if the product is consumable or not.
                                            if (item.isConsumable()) {
                                                try {
                                                    // Synchronous consume on this worker thread. Only
                                                    // IabException is caught, and it leaves handledItem
                                                    // false.
                                                    mHelper.consume(item); //if consume SUC --> Purchase SUC
                                                    handledItem = true;
                                                    Log.i(TAG, "handleUnfinishedPurchases: Delivered successfully item " + item + "; CONSUMABLE. Consumed successfully.");
                                                } catch (IabException e) {
                                                    Log.w(TAG, "handleUnfinishedPurchases: Delivered successfully item " + item + "; Consuming exception: " + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                //this item is NON-Consumable,
                                                //we've handled the purchase, so do nothing here for consuming.
                                                handledItem = true;
                                            }
                                        }
                                    } else {
                                        //cannot verify purchase
                                        Log.e(TAG, "handleUnfinishedPurchases: skip item: " + item + "; reason: Unable to verify locally!");
                                    }
                                }

                                // Only a successful delivery, plus a successful consume for
                                // consumables, clears the mark and reports success.
                                if (handledItem) {
                                    //remove the failure mark
                                    Log.d(TAG, "handleUnfinishedPurchases: item: " + item + "; DONE. Remove failure mark.");
                                    Inventory.markUnfinishedPurchase(mContext, item, false);
                                    postOnRetrySucceed(listener, item);
                                }
                            } //end for loop
                            // Posted after every item has been processed, so on the Handler's
                            // thread it runs after all per-item callbacks.
                            postOnCompleteHandlingUnifinishedItems(listener);
                        }
                    }.start();
                } else {
                    //get inventory failed
                    Log.e(TAG, "handleUnfinishedPurchases: FAILED. Unable to load Inventory! result=" + result);
                    postOnCompleteHandlingUnifinishedItems(listener);
                }
            }
        });
    }

    public void handleUnfinishedPurchases() {
        // Same processing with no callbacks delivered.
        handleUnfinishedPurchases(null);
    }

    /**
     * Loads the inventory and re-verifies, re-delivers and (for consumables)
     * consumes the owned purchases that match the given sku, item type and
     * consumable status.
     */
    public void handleUnfinishedPurchase(final String itemId, final String itemType, final boolean consumable,
                                         final HandleUnfinishedPurchaseResult listener) {
        // A purchase is handled only if its sku, item type and subclass-computed consumable flag
        // all match the arguments. If the inventory query fails, nothing is posted, not even the
        // complete callback.
        Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; consumable=" + consumable + "; type=" + itemType);
        getInventory(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                if (result.isSuccess()) {
                    //do the task on background
                    new Thread() {
                        @Override
                        public void run() {
                            postOnStartHandlingUnifinishedItems(listener);

                            List<Purchase> items = inv.getAllPurchases();

                            Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; getAllPurchasesFromInventory: items count=" + items.size());
                            for (Purchase item : items) {
			    			/*
			    			Managed product  -->  Consumable
			    			Subscription     -->  Non-consumable
			    			 */
                                item.mIsConsumable = isConsumable(item.getSku());
                                Log.d(TAG, "---> handleUnfinishedPurchases (single item): item: "
                                        + itemId + "; checking purchase: itemId=" + item.getSku()
                                        + "; type=" + item.getItemType()
                                        + "; consumable=" + item.isConsumable());
                                // Logs a sku match even if the type or consumable check below then
                                // rejects the item.
                                if (item.getSku().equals(itemId)) {
                                    Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Item found in the inventory.");
                                }
                                if (item.getSku().equals(itemId)
                                        && item.getItemType().equals(itemType)
                                        && item.isConsumable() == consumable) {
                                    //item found in the inventory, compare item type (IN_APP, MANAGE) and consumable status

                                    boolean handledItem = false;//for the final process, flag that we won't track it anymore (eg: non-consumable and finished)

                                    //RULES:
                                    // - if an item has been Delivered (and is non-consumable, not in always-restore mode) --> skip, continue to next item
                                    // - else VERIFY + DELIVER that item
                                    //              after-delivery: if its consumable --> consume
                                    //              else: nothing --> done
                                    final boolean alwaysRestoreMode = alwaysTryToRestorePurchases();
                                    Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Item match all conditions. AlwaysRestoreMode=" + alwaysRestoreMode);
                                    final boolean _isSkuDelivered = isSkuDelivered(item);
                                    // Here consumable equals item.isConsumable(), because the
                                    // match above required it. Consumable matches are therefore
                                    // always redelivered.
                                    if (!_isSkuDelivered || alwaysRestoreMode || consumable) {
                                        //only re-deliver the item NOT consumed yet
                                        if (verifyPurchase(item)) {
                                            boolean isDelivered = deliverItem(item);
                                            if (!isDelivered) {
                                                Log.e(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: FAILED!");

                                                //invoke callback, hang up
                                                postOnRetryFailed(listener, item);
                                            } else {
                                                //the item is delivered to user

                                                //determine if the product is consumable or not.
                                                if (item.isConsumable()) {
                                                    Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: OK. Consumable. So consume now.");
                                                    try {
                                                        // Synchronous consume. An IabException leaves the
                                                        // mark set and posts no per-item callback.
                                                        mHelper.consume(item); //if consume SUC --> Purchase SUC
                                                        handledItem = true;
                                                        Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: OK. Consumable. Consumed.");
                                                    } catch (IabException e) {
                                                        Log.w(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: OK. Consumable. ERROR CONSUMING: " + e.getMessage());
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    //this item is NON-Consumable,
                                                    //we've handled the purchase, so do nothing here for consuming.
                                                    Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: OK. Non-consumable. So do nothing.");
                                                }
                                            }
                                        } else {
                                            //cannot verify purchase
                                            Log.e(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Cannot verify locally this item!");
                                        }
                                    } else if (isItemDelivered(item)) {
                                        Log.d(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; This item is already marked as delivered. So skip to next");
                                    }

                                    // Only the consumable path sets handledItem, so only that path
                                    // clears the mark and posts onSucceed.
                                    if (handledItem) {
                                        //remove the failure mark
                                        Log.i(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; Redeliver: OK. Remove failure mark now");
                                        Inventory.markUnfinishedPurchase(mContext, item, false);
                                        postOnRetrySucceed(listener, item);
                                    }
                                }
                            } //end for loop
                            // Posted after the loop, following any per-item callbacks queued
                            // above.
                            postOnCompleteHandlingUnifinishedItems(listener);
                        }
                    }.start();
                } else {
                    //get inventory failed
                    Log.e(TAG, "handleUnfinishedPurchases (single item): item: " + itemId + "; FAILED! Unable to load Inventory! result=" + result);
                }
            }
        });
    }

    public int getUnfinishedPurchaseCount() {
        // Counts the persisted unfinished marks, not the current inventory.
        return Inventory.getUnfinishedPurchaseCount(mContext);
    }

    /**
     * Why we need async laucher?
     * After we finish handling purchases, we need to invoke callback
     * from background to main thread
     */
    void postOnStartHandlingUnifinishedItems(final HandleUnfinishedPurchaseResult listener) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartHandlingUnfinishedPurchases();
                }
            });
        }
    }

    void postOnCompleteHandlingUnifinishedItems(final HandleUnfinishedPurchaseResult listener) {
        // Posted last by the unfinished-purchase handlers, so it follows every earlier post from
        // the same run.
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleteHandlingUnifinishedPurchases();
                }
            });
        }
    }

    void postOnRetryFailed(final HandleUnfinishedPurchaseResult listener, final Purchase p) {
        // Posted only when deliverItem returns false during a retry.
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(p);
                }
            });

        }
    }

    void postOnRetrySucceed(final HandleUnfinishedPurchaseResult listener, final Purchase p) {
        // Posted after the unfinished mark has already been cleared for the purchase.
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucceed(p);
                }
            });
        }
    }

    /**
     * parts of handleUnfinishedPurchases()
     */
    public void getInventory(final IabHelper.QueryInventoryFinishedListener listener) {
        // Failure paths call the listener directly on the current thread with a null inventory.
        // The success path hands the listener to queryInventoryAsync, which reports later.
        Log.d(TAG, "getInventory");
        final IabHelper helper = mHelper;
        // A disposed service reports an unknown-error result instead of starting setup.
        if (helper == null) {
            Log.e(TAG, "getInventory: FAILED. helper is null. Is it disposed?");
            //handle error
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, "mHelper is null! Cannot do anything!"), null);
            }
            return;
        }
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // An IllegalStateException from the async query is turned into an
                        // unknown-error result for the listener.
                        mHelper.queryInventoryAsync(listener);
                        Log.d(TAG, "getInventory: Done.");
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, "getInventory: FAILED. Exception: " + ise.getMessage());
                        //helper is disposed
                        if (listener != null) {
                            IabResult r = new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, "Billing service has been dispose off by another thread!");
                            listener.onQueryInventoryFinished(r, null);
                        }
                    }
                } else {
                    Log.e(TAG, "getInventory: FAILED. GoogleInAppBillingSetup failed!");
                    if (listener != null) {
                        // Wraps the setup failure's response code and message into a new
                        // unknown-error result.
                        IabResult r = new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, "Error setting up IAB: base_default_error code=" + result.getResponse() + "; err mess=" + result.getMessage());
                        listener.onQueryInventoryFinished(r, null);
                    }
                }
            }
        });
    }

    public void setupIAB(final IabHelper.OnIabSetupFinishedListener listener) {
        // When setup has already completed, the listener is called synchronously with response
        // code 0 instead of running setup again.
        if (mHelper.mSetupDone) {
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful"));//already success
            }
        } else {
            mHelper.startSetup(listener);
        }
    }

    /**
     * Handle activity result from in app billing
     *
     * @return true if this is billing activity and result is been consumed
     */
    public boolean handleOnActivityResult(Intent data) {
        Log.d(TAG, "handleOnActivityResult");
        // Forwards the intent under this class's request code, always passing Activity.RESULT_OK
        // as the result code. The returned value is the helper's answer about whether it handled
        // the result.
        return mHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
    }

    @Override
    public void onPurchaseSucceed(final Purchase purchase) {
        // Usually called on the handlingItem worker thread. The flag is cleared there, before the
        // listener runs on the Handler's thread.
        if (mHelper != null)
            mHelper.flagEndAsync(); //avoid "Can't start async operation (launchPurchaseFlow) during another async operation (queryInventory). IllegalStateException"
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchaseSucceed(purchase);
                }
            }
        });
    }

    @Override
    public void onPurchaseFailed(final IabResult result, final Purchase purchase) {
        // Copied to a local so the null check and the flagEndAsync call use the same reference.
        IabHelper helper = mHelper;
        if (helper == null) {
            Log.d(TAG, "onPurchaseFailed: mHelper is null. Disposed?");
        } else {
            helper.flagEndAsync();
        }
        // Can be called with a null purchase, for example after the IllegalStateException in
        // requestPurchase, and the null is passed through as is.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchaseFailed(result, purchase);
                }
            }
        });
    }

    @Override
    public void onPurchaseCancelled(final IabResult result) {
        // Called from the purchase-finished callback, and it uses the field directly, not a local
        // copy.
        mHelper.flagEndAsync(); //avoid "Can't start async operation (launchPurchaseFlow) during another async operation (queryInventory). IllegalStateException"
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchaseCancelled(result);
                }
            }
        });
    }

    @Override
    public void onGoogleInAppBillingSetupFailed(final IabResult result) {
        // Only reposts. Unlike the purchase outcomes, it does not touch the helper's async flag.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGoogleInAppBillingSetupFailed(result);
                }
            }
        });
    }

    public void dispose() {
        // After this, requestPurchase returns silently, getInventory reports an error result and
        // getListSku returns null.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    public Inventory getInventorySynchronously() {
        Inventory inv = null;
        try {
            // Blocks the calling thread for the whole query and returns null if it throws
            // IabException.
            inv = mHelper.queryInventory(false, null);
        } catch (IabException e) {
            e.printStackTrace();
        }
        return inv;
    }

    /**
     * Every method here is invoked through the service's Handler, so implementations run on the
     * thread that constructed the service.
     */
    public interface HandleUnfinishedPurchaseResult {
        void onStartHandlingUnfinishedPurchases();

        void onSucceed(Purchase purchase);

        void onFailed(Purchase purchase);

        void onCompleteHandlingUnifinishedPurchases();
    }
}
