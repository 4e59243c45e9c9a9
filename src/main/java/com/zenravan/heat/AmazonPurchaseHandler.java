/*
 * Connects the app's purchase flow to the Amazon in-app purchasing service and registers itself as
 * the listener at construction, so every reply arrives later through the on...Response callbacks.
 * startPurchase requests the full-version SKU. restore asks for product data and user data and,
 * unless the handler is already completed, the purchase history. User data fills userId and
 * marketplace, which recordReceipt sends with each receipt to the web server before calling the
 * base class complete. Replies come back in no fixed order, so a receipt recorded before
 * onUserDataResponse goes out with a null user and marketplace.
 */
package com.zenravan.heat;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenravan.webapi.WebInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class AmazonPurchaseHandler extends PurchaseHandler implements PurchasingListener {
    /**
     * Filled only by a successful onUserDataResponse; stays null until then, or for good if that
     * request fails or is not supported.
     */
    private String userId = null;
    private String marketplace = null;

    AmazonPurchaseHandler(PurchaseListener listener, Context context) {
        super(listener, context);
        // Registered before any request is made, so the service has a listener for every reply.
        PurchasingService.registerListener(context, this);
    }

    /**
     * A null receipt is allowed, as in the ALREADY_PURCHASED case: type, id and sku are then sent
     * as "-" and the date is the current time. The web call's result is ignored, and complete runs
     * whether or not the server is contacted.
     */
    private void recordReceipt(final Receipt receipt, final Boolean doCallWebserver, final Boolean isComplete) {
        Log.d("Apai", "nu " + ((receipt != null) ? "R" : "null") + " " + doCallWebserver + " " + isComplete);

        if (doCallWebserver) {
            String type = (receipt != null) ? receipt.getProductType().toString() : "-";
            String id = (receipt != null) ? receipt.getReceiptId() : "-";
            String sku = (receipt != null) ? receipt.getSku() : "-";
            String user = userId;
            String market = marketplace;

            // Formats in the device's default locale and time zone, e.g. "2015-03-01 14:05:09".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = format.format((receipt != null) ? receipt.getPurchaseDate() : new Date());

            WebInterface.getInstance().notifyAmazonPurchase(type, id, sku, user, market, date,
                    new WebInterface.Callback() {
                        @Override
                        public void onResult(WebInterface.RequestParams reqParams) {
                        }
                    }
            );
        }

        // isComplete becomes complete()'s changed flag; complete persists and notifies only the
        // first time, and later calls do nothing.
        complete(isComplete);
    }

    @Override
    public Boolean startPurchase() {
        final String SKU_FULL_GOOGLE_PLAY = "com.example.heat.amazon.full";

        // Only starts the request; the outcome arrives asynchronously in onPurchaseResponse.
        RequestId requestId = PurchasingService.purchase(SKU_FULL_GOOGLE_PLAY);
        // A null or empty request id counts as a failed start: finish clears the completed flag,
        // reports TransactionStartFailed and false goes back to the caller.
        if(requestId == null || requestId.toString() == null || requestId.toString().length() <= 0) {
            finish(PurchaseResult.TransactionStartFailed, true);
            Log.d("Apai", "u: false");
            return false;
        }
        Log.d("Apai", "u: true");
        return true;
    }

    @Override
    public void restore() {
        super.restore();

        Log.d("Apai", "nar");

        final String SKU_FULL_GOOGLE_PLAY = "com.example.heat.amazon.full";

        Set<String> productSkus = new HashSet<String>();
        productSkus.add(SKU_FULL_GOOGLE_PLAY);

        // These requests are independent, and their replies may arrive in any order.
        PurchasingService.getProductData(productSkus);
        PurchasingService.getUserData();
        // Only query purchase updates while not yet marked complete
        if(!isCompleted()) {
            // Passing true asks for the purchase history from its beginning; later pages are
            // fetched with false in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final String SKU_FULL_GOOGLE_PLAY = "com.example.heat.amazon.full";

        Log.d("Apai", "PDR: got response");

        // Only logs the outcome; nothing is stored and the purchase listener is not called.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Boolean valid = true;
                for(String sku:response.getUnavailableSkus()) {
                    Log.d("Apai", "PDR: N/A: '" + sku + "'");
                    // valid turns false once the full-version SKU is among the unavailable SKUs
                    // and stays false for the rest of the loop.
                    valid = valid && !sku.equals(SKU_FULL_GOOGLE_PLAY);
                }

                if (valid) {
                    Map<String, Product> products = response.getProductData();
                    for (Iterator<?> k = products.keySet().iterator(); k.hasNext();) {
                        final Product product = products.get((String) k.next());
                        Log.d("Apai", "PDR: A: '" + product.getSku() + "'");
                    }
                }
                break;
            case FAILED:
                Log.d("Apai", "PDR: failed");
                break;
            case NOT_SUPPORTED:
                Log.d("Apai", "PDR: N/S");
                break;
            default:
                Log.d("Apai", "PDR: Unknown");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final String SKU_FULL_GOOGLE_PLAY = "com.example.heat.amazon.full";

        switch(response.getRequestStatus()) {
            case SUCCESSFUL:
                Log.d("Apai", "PR: Success");
                final Receipt receipt = response.getReceipt();
                if(receipt == null) Log.d("Apai", "PR: Success, r=null");
                else Log.d("Apai", "PR: Success, s='" + receipt.getSku() + "', eq=" + receipt.getSku().equals(SKU_FULL_GOOGLE_PLAY));
                // The receipt may be null here; recordReceipt substitutes placeholders, and
                // completion is reported with changed set to true.
                recordReceipt(receipt, true, true);
                break;
            case ALREADY_PURCHASED:
                Log.d("Apai", "PR: ap");
                // This status carries no receipt, so the server gets "-" placeholders and the
                // current time, and the handler is still marked complete.
                recordReceipt(null, true, true);
                break;
            case FAILED:
                Log.d("Apai", "PR: failed");
                finish(PurchaseResult.GenericFail, true);
                break;
            case NOT_SUPPORTED:
                Log.d("Apai", "PR: N/S");
                finish(PurchaseResult.NotSupported, true);
                break;
            case INVALID_SKU:
                Log.d("Apai", "PR: invalid");
                finish(PurchaseResult.InvalidProduct, true);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final String SKU_FULL_GOOGLE_PLAY = "com.example.heat.amazon.full";

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Log.d("Apai", "PUR: Success");

                List<Receipt> receipts = response.getReceipts();
                for(Receipt receipt:receipts) {
                    Log.d("Apai", "PUR: c: " + receipt.isCanceled() + ", s='" + receipt.getSku() + "'");

                    if(!receipt.isCanceled() && receipt.getSku().equals(SKU_FULL_GOOGLE_PLAY)) {
                        // Both flags are read before the call. The first matching receipt sends,
                        // completes and reports changed as true, so any later match in the same
                        // page sends nothing and its complete call has no effect.
                        recordReceipt(receipt, !isCompleted(), !isCompleted());
                    }
                }

                Log.d("Apai", "PUR, u=" + isCompleted() + ", m:" + response.hasMore());

                // Fetches the next page only while no matching receipt has been found and the
                // service reports more; once completed, paging stops.
                if(!isCompleted() && response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
                Log.d("Apai", "PUR: fail");
                break;
            case NOT_SUPPORTED:
                Log.d("Apai", "PUR: N/S");
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch(status) {
            case SUCCESSFUL:
                // Stored for the recordReceipt calls that follow; a failed request leaves the
                // previous values in place.
                userId = response.getUserData().getUserId();
                marketplace = response.getUserData().getMarketplace();

                Log.d("Apai", "UDR: ok");
                break;
            case FAILED:
                Log.d("Apai", "UDR: failed");
                break;
            case NOT_SUPPORTED:
                Log.d("Apai", "UDR: N/S");
                break;
        }
    }

}
