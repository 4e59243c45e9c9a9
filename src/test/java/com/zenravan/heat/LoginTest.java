package com.zenravan.heat;

import android.view.Menu;
import android.widget.TextView;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;
import com.zenravan.webapi.WebInterface;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login / logout against the preset server, automatic login at start. */
public class LoginTest extends PresetTestBase {
    /**
     * Both fields are filled before OK is clicked, so the click submits this user and password.
     */
    private static void submit(LoginDialog dialog, String user, String password) {
        ((TextView) dialog.findViewById(R.id.edLoginUser)).setText(user);
        ((TextView) dialog.findViewById(R.id.edLoginPassword)).setText(password);
        dialog.findViewById(R.id.btOK).performClick();
        idle();
    }

    @Test
    public void loginDialogRefusesEmptyUserAndWrongPasswordThenLogsInAndOut() throws Exception {
        PageOSC page = start(PageOSC.class);
        shadowOf(page).clickMenuItem(R.id.mnLogin);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();

        // A user name of only a space counts as empty and is refused before anything is sent.
        submit(dialog, " ", "pw");
        assertEquals(page.getString(R.string.pleaseEnterUsername), ShadowToast.getTextOfLatestToast());

        submit(dialog, "kim", "wrong");
        // The server answers a wrong password later, so the test polls for its toast. The dialog
        // stays open for another try.
        waitFor(() -> "ERROR: wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppController.getInstance().isLoggedIn());
        assertTrue(dialog.isShowing());

        submit(dialog, "kim", "pw");
        waitFor(() -> AppController.getInstance().isLoggedIn());
        assertFalse(dialog.isShowing());
        assertEquals("kim", AppController.getInstance().getUsername());
        Menu menu = shadowOf(page).getOptionsMenu();
        assertTrue(menu.findItem(R.id.mnLogout).isVisible());
        assertFalse(menu.findItem(R.id.mnLogin).isVisible());

        shadowOf(page).clickMenuItem(R.id.mnLogout);
        assertFalse(AppController.getInstance().isLoggedIn());
        assertTrue(menu.findItem(R.id.mnLogin).isVisible());
        // Logging out clears the stored password.
        assertEquals("", Settings.getStringOption(Settings.SettingKey.LoginPass, ""));
    }

    @Test
    public void storedCredentialsLogInAtStartOnlyWithAutomaticLogin() throws Exception {
        // The "synth" preferences with these keys are what the app reads at start. AutoLogin 0
        // means no login at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("synth", 0).edit()
                .putString("LoginUser", "kim").putString("LoginPass", "pw").putInt("AutoLogin", 0).commit();
        start(PageOSC.class).onBackPressed();
        // requests run in order: once a later one is answered, a login from the start would have been too
        final boolean[] answered = {false};
        WebInterface.getInstance().post(new ArrayList<>(), "presets_get.php", r -> answered[0] = true);
        waitFor(() -> answered[0]);
        assertNull(WebInterface.getInstance().getUsername());

        // The same stored credentials, now with AutoLogin 1, log in on the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("synth", 0).edit().putInt("AutoLogin", 1).commit();
        start(PageOSC.class);
        waitFor(() -> AppController.getInstance().isLoggedIn());
        assertEquals("kim", AppController.getInstance().getUsername());
    }
}
