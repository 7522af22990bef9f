/*
 * Robolectric tests for the settings screens. Each settings button starts its screen, and quitting
 * asks first, then restarts the splash with CLEAR_TOP. The chosen start page is used on the next
 * launch and shown again. The about screen shows the version.
 */
package com.alteza.en_app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.help.HelpActivity;
import com.alteza.en_app.viewer.image.ViewerImageSettingsActivity;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen from an explicit intent and runs it through setup to resumed.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Clicks, runs the main looper so that posted work and starts happen, then returns the next
     * started activity, or null if none was started.
     */
    private static Intent click(Activity act, int button) {
        act.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        SettingActivity settings = open(SettingActivity.class);
        // Parallel arrays: the button at index i must start the screen at index i.
        int[] buttons = {R.id.Setting_Button_main_settings, R.id.setting_button_login, R.id.Setting_Button_help,
                R.id.Setting_Button_viewer, R.id.Setting_Button_about_app};
        Class<?>[] screens = {SettingMainActivity.class, SettingLoginActivity.class, HelpActivity.class,
                ViewerImageSettingsActivity.class, AboutAppActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i].getName(), click(settings, buttons[i]).getComponent().getClassName());
        }
        // The notification button opens the system app-details settings for this package, not a
        // screen of the app.
        Intent notification = click(settings, R.id.Setting_Button_notification);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", notification.getAction());
        assertEquals("package:" + app.getPackageName(), notification.getDataString());
        assertFalse(settings.isFinishing());
        click(settings, R.id.setting_back_button);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void quitEndsTheAppAfterConfirming() {
        SettingActivity settings = open(SettingActivity.class);
        // Quitting only shows a dialog at first and starts nothing.
        assertEquals(null, click(settings, R.id.Setting_Button_end_app));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pg_dialog_finish_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent end = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainSplashActivity.class.getName(), end.getComponent().getClassName());
        // CLEAR_TOP must be set so the activities above the splash are removed.
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // CLEAR_TOP makes the splash, the app's root, anew; it closes as it is created.
        assertTrue(Robolectric.buildActivity(MainSplashActivity.class, end).create().get().isFinishing());
    }

    @Test
    public void theStartPageChosenIsOpenedOnTheNextStart() {
        SettingMainActivity setting = open(SettingMainActivity.class);
        RadioGroup pages = setting.findViewById(R.id.SettingMainLayout);
        assertTrue(((RadioButton) pages.getChildAt(1)).isChecked()); // the store, by default
        // The radio group's children are ordered so that child 1 is the default store page and
        // child 2 is the one picked here.
        pages.getChildAt(2).performClick(); // my books
        click(setting, R.id.SettingMainButton_back);
        assertTrue(setting.isFinishing());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
        // The splash hands over after a delay, so the looper clock is advanced by one second to
        // run it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        // With child 2 chosen, the splash opens the viewer with URL_CODE 2.
        assertEquals(2, next.getIntExtra("URL_CODE", 0));
        // Reopening the screen shows the stored choice checked, not the default.
        RadioGroup again = open(SettingMainActivity.class).findViewById(R.id.SettingMainLayout);
        assertTrue(((RadioButton) again.getChildAt(2)).isChecked());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutAppActivity about = open(AboutAppActivity.class);
        assertEquals("Version:3.2.1", ((TextView) about.findViewById(R.id.AboutApp_Text_version)).getText().toString());
        click(about, R.id.AboutApp_Button_ok);
        assertTrue(about.isFinishing());
    }
}
