/*
 * Robolectric tests of the image viewer's settings screen. They click its radio buttons, check
 * boxes and toggles, answer its confirmation dialogs, and check what it saves. Each click idles
 * the main looper so that dialogs and posted work settle before the next step, and answer acts on
 * whichever dialog opened last. The first test checks the values that the back button leaves in
 * the shared preferences file, then opens a new screen to check that it restores the same checked
 * state. The second test checks that cancelling a confirmation leaves both the screen and the
 * stored value unchanged.
 */
package com.alteza.en_app.viewer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewerImageSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ViewerImageSettingsActivity open() {
        // A plain intent with no extras, so the screen shows only what is stored.
        return Robolectric.buildActivity(ViewerImageSettingsActivity.class,
                new Intent(app, ViewerImageSettingsActivity.class)).setup().get();
    }

    private static void click(Activity act, int id) {
        act.findViewById(id).performClick();
        // Idling lets a confirmation dialog appear, or a posted change apply, before the caller
        // looks.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the confirmation that the last click opened, checking its message. */
    private void answer(int message, int button) {
        // Whichever dialog opened last is used, so answer must follow the click that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Activity act, int id) {
        // CompoundButton covers the radio buttons, check boxes and toggles alike.
        return ((CompoundButton) act.findViewById(id)).isChecked();
    }

    @Test
    public void settingsSavedAreReadBack() {
        ViewerImageSettingsActivity settings = open();
        click(settings, R.id.ViewerImageSettings_RadioButton_spread_on);
        // Turning spread on needs a positive answer to its confirmation.
        answer(R.string.pg_img_viewer_sett_spread, DialogInterface.BUTTON_POSITIVE);
        click(settings, R.id.ViewerImageSettings_RadioButton_fit_off);
        click(settings, R.id.ViewerImageSettings_CheckBox_image_q_auto);
        // Unchecking automatic quality also asks for confirmation; confirming it switches to
        // manual quality.
        answer(R.string.pg_img_viewer_sett_imgquo, DialogInterface.BUTTON_POSITIVE);
        // The spread quality choices appear only once quality is no longer automatic.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_spread).getVisibility());
        click(settings, R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height);
        click(settings, R.id.ViewerImageSettings_RadioButton_single_radiobutton_normal);
        click(settings, R.id.ViewerImageSettings_ToggleButton_imageq);
        click(settings, R.id.ViewerImageSettings_ToggleButton_limit);
        click(settings, R.id.ViewerImageSettings_RadioButton_top_off);
        click(settings, R.id.ViewerImageSettings_Button_back);
        // Back finishes the screen with RESULT_OK and restart set to true, which the image viewer
        // acts on.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("restart", false));

        // What the image viewer reads, under the keys it reads them by.
        SharedPreferences prefs = app.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, 0);
        // Each stored value matches a click above: spread_on gives 1, fit_off gives 2, the height
        // choice gives 1, the normal choice gives 2 and top_off gives 2. Each toggle was flipped
        // from its earlier state.
        assertEquals(1, prefs.getInt(PapylessCommClass.ImageViewPreferKeySpread, -1));
        assertEquals(2, prefs.getInt(PapylessCommClass.ImageViewPreferKeyFit, -1));
        assertFalse(prefs.getBoolean(PapylessCommClass.ImageViewPreferKeyQuaAuto, true));
        assertEquals(1, prefs.getInt(PapylessCommClass.ImageViewPreferKeySpreadQua, -1));
        assertEquals(2, prefs.getInt(PapylessCommClass.ImageViewPreferKeySingleQua, -1));
        assertFalse(prefs.getBoolean(PapylessCommClass.ImageViewPreferKeyShowImageQToast, true));
        assertTrue(prefs.getBoolean(PapylessCommClass.ImageViewPreferKeyShowLimitToast, false));
        assertEquals(2, prefs.getInt(PapylessCommClass.ImageViewPreferKeyShowTop, -1));

        // A new screen has only the stored preferences to read, so this checks that they are
        // restored.
        ViewerImageSettingsActivity again = open();
        int[] on = {R.id.ViewerImageSettings_RadioButton_spread_on, R.id.ViewerImageSettings_RadioButton_fit_off,
                R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height,
                R.id.ViewerImageSettings_RadioButton_single_radiobutton_normal,
                R.id.ViewerImageSettings_ToggleButton_limit, R.id.ViewerImageSettings_RadioButton_top_off};
        for (int id : on) {
            assertTrue(again.getResources().getResourceEntryName(id), checked(again, id));
        }
        // Automatic quality was confirmed off, and the quality toast toggle was switched off.
        assertFalse(checked(again, R.id.ViewerImageSettings_CheckBox_image_q_auto));
        assertFalse(checked(again, R.id.ViewerImageSettings_ToggleButton_imageq));
    }

    @Test
    public void cancellingTheQualityConfirmationKeepsItAutomatic() {
        ViewerImageSettingsActivity settings = open();
        click(settings, R.id.ViewerImageSettings_CheckBox_image_q_auto);
        // The negative button cancels the change.
        answer(R.string.pg_img_viewer_sett_imgquo, DialogInterface.BUTTON_NEGATIVE);
        // The check box goes back to checked, and the spread quality choices stay hidden.
        assertTrue(checked(settings, R.id.ViewerImageSettings_CheckBox_image_q_auto));
        assertEquals(View.GONE, settings.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_spread).getVisibility());
        // The default here is false, so the assertion passes only if true is actually stored.
        assertTrue(app.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, 0)
                .getBoolean(PapylessCommClass.ImageViewPreferKeyQuaAuto, false));
    }
}
