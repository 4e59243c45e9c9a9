// Stand-in for the Samsung IAP helper library's SamsungIapHelper (billing): answers on the main looper. The inbox
// holds no item unless a test's own call adds one; every payment fails (unpaid).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnGetInboxListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.InboxVo;

import java.util.ArrayList;
import java.util.List;

public class SamsungIapHelper {
    /** Error code of a payment that did not happen. */
    private static final int ERROR_PAYMENT_NOT_DONE = 1;

    private static final SamsungIapHelper instance = new SamsungIapHelper();
    private static final List<String> ownedItems = new ArrayList<String>();

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return instance;
    }

    /** For tests only: the user owns itemId from now on. */
    public static synchronized void addOwnedItemForTest(String itemId) {
        ownedItems.add(itemId);
    }

    /** For tests only: the user owns nothing. */
    public static synchronized void resetForTest() {
        ownedItems.clear();
    }

    public void getItemInboxList(int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
        final ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();
        synchronized (SamsungIapHelper.class) {
            for (String itemId : ownedItems)
                inbox.add(new InboxVo(itemId));
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onGetItemInbox(new ErrorVo(0), inbox));
    }

    public void startPayment(String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPayment(new ErrorVo(ERROR_PAYMENT_NOT_DONE), null));
    }
}
