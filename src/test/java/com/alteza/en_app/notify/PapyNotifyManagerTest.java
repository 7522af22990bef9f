/*
 * Starting the splash screen as the launcher does must create both notification channels, whose
 * ids come from string resources; only their existence is checked.
 */
package com.alteza.en_app.notify;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PapyNotifyManagerTest {
    @Test
    public void bothChannelsExistAfterSplash() {
        // The launcher's action and category make the splash follow its normal start path.
        Robolectric.buildActivity(MainSplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.notification_id_renta_info)));
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.notification_id_renta_zokkan)));
    }
}
