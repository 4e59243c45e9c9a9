package com.zenravan.heat;

import android.app.AlertDialog;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full version through the store's PurchaseHandler: Samsung's (the billing stand-in) or Amazon's. */
public class FullVersionTest extends HeatTestBase {
    private static final String SKU = "hlDA4b12BVk49R6x";

    /** The user leaves the app at the task root and starts it again. */
    private PageOSC restart(PageOSC page) {
        page.onBackPressed();
        return start(PageOSC.class);
    }

    private static void assertUnlocked(PageOSC page) {
        assertFalse(AppController.getInstance().isDemoLocked());
        assertEquals(0, engine().getDemoMode());
        shadowOf(page).clickMenuItem(R.id.mnSave);
        // unlocked: not the restricted dialog but the save path (login prompt, then the save dialog)
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.storeonline_loginneeded), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SavePresetDialog);
    }

    @Test
    public void saveIsRestrictedAndTheRefusedPurchaseIsShownUntilTheStoreReportsTheItemOwned() {
        PageOSC page = start(PageOSC.class);
        assertTrue(AppController.getInstance().isDemoLocked());
        assertEquals(1, engine().getDemoMode());

        shadowOf(page).clickMenuItem(R.id.mnSave);
        AlertDialog restricted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.restrictedFeature), shadowOf(restricted).getMessage().toString());
        restricted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(page.getString(R.string.purchaseFailed)));
        assertTrue(AppController.getInstance().isDemoLocked());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SavePresetDialog);

        SamsungIapHelper.addOwnedItemForTest(SKU);
        assertUnlocked(restart(page));
    }

    @Test
    public void anOwnedPurchaseIsRememberedAtTheNextStart() {
        SamsungIapHelper.addOwnedItemForTest(SKU);
        PageOSC page = start(PageOSC.class);
        assertFalse(AppController.getInstance().isDemoLocked());
        // the store can't be reached now: the stored signature of the completed purchase unlocks
        SamsungIapHelper.resetForTest();
        assertUnlocked(restart(page));
    }

    @Test
    public void installedByTheAmazonAppstoreTheAppStartsDemoLockedAndBuyGoesToAmazon() {
        Context app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        PageOSC page = start(PageOSC.class);
        assertTrue(AppController.getInstance().isDemoLocked());

        shadowOf(page).clickMenuItem(R.id.mnSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppController.getInstance().isDemoLocked());
        assertEquals(1, engine().getDemoMode());
    }
}
