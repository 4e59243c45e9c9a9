// Stand-in for the Samsung IAP helper library's PurchaseVo: a completed purchase (the stand-in helper completes none).
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private String purchaseId;

    public String getPurchaseId() {
        return purchaseId;
    }
}
