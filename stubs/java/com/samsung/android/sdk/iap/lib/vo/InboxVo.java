// Stand-in for the Samsung IAP helper library's InboxVo: an item the user owns.
package com.samsung.android.sdk.iap.lib.vo;

public class InboxVo {
    private final String itemId;

    public InboxVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
