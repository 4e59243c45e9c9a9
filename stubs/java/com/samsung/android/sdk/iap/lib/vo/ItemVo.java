// Stand-in for the Samsung IAP helper library's ItemVo: an item on sale (the app reads nothing from it).
package com.samsung.android.sdk.iap.lib.vo;

public class ItemVo {
}
