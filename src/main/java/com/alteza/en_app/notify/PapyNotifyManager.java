/*
 * Registers the app's two notification channels at default importance. Each channel is built from
 * an id, a name and a description string resource.
 */
package com.alteza.en_app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alteza.en_app.R;

/**
 * Notification channels of the app.
 */
public class PapyNotifyManager {

    /**
     * Creates the "info" and "zokkan" channels (API 26 and up). Creating an existing channel
     * again changes nothing.
     */
    public static void setNotificationChannel(Context ctx) {
        // NotificationChannel exists only from Android 8.0 (API 26), so earlier versions skip the
        // whole setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(makeChannel(ctx, R.string.notification_id_renta_info,
                R.string.notification_name_renta_info, R.string.notification_desc_renta_info));
        manager.createNotificationChannel(makeChannel(ctx, R.string.notification_id_renta_zokkan,
                R.string.notification_name_renta_zokkan, R.string.notification_desc_renta_zokkan));
    }

    private static NotificationChannel makeChannel(Context ctx, int id_res, int name_res, int desc_res) {
        // The resolved id string is the channel id that notifications must name to appear in this
        // channel. The name and description are what the user sees in the system settings.
        NotificationChannel channel = new NotificationChannel(ctx.getString(id_res), ctx.getString(name_res),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(ctx.getString(desc_res));
        return channel;
    }
}
