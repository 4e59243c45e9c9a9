package com.zenravan.heat;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetInboxListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetItemListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.InboxVo;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.zenravan.webapi.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class SamsungPurchaseHandler extends PurchaseHandler implements OnGetInboxListener, OnGetItemListener, OnPaymentListener {
    /**
     * Kept here because the base class field is private.
     */
    private final Context context;

    public SamsungPurchaseHandler(PurchaseListener listener, Context context) {
        super(listener, context);
        this.context = context;

        // The inbox is only queried when no stored completion was found.
        if(!isCompleted())  {
            requestInbox();
        }
    }

    private void requestInbox() {
        SamsungIapHelper mHelper = SamsungIapHelper.getInstance(context, 0);

        // Get a list of owned items in the inbox for a date range up to today.
        // The results arrive in onGetItemInbox().
        Date now = new Date();
        // Only items 1 to 100 are requested, between the fixed start date and today, with both
        // dates as yyyyMMdd. Owned items beyond that range are not seen.
        mHelper.getItemInboxList(1, 100, "20140728", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now), this);
    }

    @Override
    public Boolean startPurchase() {
        SamsungIapHelper mHelper = SamsungIapHelper.getInstance(context, 0);

        String SKU_FULL_SAMSUNG = "hlDA4b12BVk49R6x";

        mHelper.startPayment(SKU_FULL_SAMSUNG, true, this);
        // Always returns true. The outcome only arrives through onPayment().
        return true;
    }

    /*
     * This function contains the list of items that Samsung returns when the client
     * (this app) asks for them.
     *
     * It is unused in this app, but required by the listener interface.
     */
    @Override
    public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList) {
    }

    /*
     * This function contains a list of items that the current user owns in the Samsung store.
     *
     * It is used in this app in order to check whether the user has purchased
     * the full version.
     */
    @Override
    public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList) {
        // Only an error-free answer (code 0) is scanned. A null errorVo is ignored.
        if (inboxList != null && errorVo != null && (errorVo.getErrorCode() == 0)) {
            final String SKU_FULL_SAMSUNG = "hlDA4b12BVk49R6x";

            for(InboxVo inbox:inboxList) {
                if(inbox != null && inbox.getItemId().equals(SKU_FULL_SAMSUNG)) {
                    // Already owned: mark complete without reporting a new purchase
                    complete(false);
                    break;
                }
            }
        }
    }

    /*
     * This is the function that is called when the user finishes a purchase on the Samsung store,
     * and the result is received back.
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        if (errorVo != null && (errorVo.getErrorCode() == 0)) {
            // Report the purchase to the web server
            WebInterface.getInstance().notifyPurchase(purchaseVo.getPurchaseId(), new WebInterface.Callback() {
                @Override
                public void onResult(WebInterface.RequestParams reqParams) {
                }
            });

            complete(true);
        } else if (errorVo == null) {
            finish(PurchaseResult.GenericFail, true);
            // The inbox is queried again after a failure so that an item the user already owns
            // still completes.
            requestInbox();
        } else {
            PurchaseResult result;

            // Codes without a case, and any code not listed, map to GenericFail.
            switch(errorVo.getErrorCode()) {
                case -1006:
                    result = PurchaseResult.GenericFail;
                    break;
                case -1005:
                    result = PurchaseResult.InvalidProduct;
                    break;
                case -1004:
                    result = PurchaseResult.GenericFail;
                    break;
                case -1003:
                    result = PurchaseResult.AlreadyPurchased;
                    break;
                case -1002:
                    result = PurchaseResult.GenericFail;
                    break;
                case -1001:
                    result = PurchaseResult.NotSupported;
                    break;
                case -1000:
                    result = PurchaseResult.GenericFail;
                    break;
                case 0:
                    result = PurchaseResult.Ok;
                    break;
                case 1:
                    result = PurchaseResult.GenericFail;
                    break;
                default:
                    result = PurchaseResult.GenericFail;
                    break;
            }

            finish(result, true);
            // For example, -1003 gives AlreadyPurchased. The inbox query that follows then finds
            // the item and calls complete(false).
            requestInbox();
        }
    }
}
