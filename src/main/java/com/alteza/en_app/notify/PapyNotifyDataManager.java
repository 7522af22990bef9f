package com.alteza.en_app.notify;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteza.en_app.common.PapylessCommClass;

/**
 * Stores the push registration state (PapyNotifyData) in the preferences papy_app_prefer_name.
 */
public class PapyNotifyDataManager {

    /** The cookie usc is empty, "off" (logged out) or the same as the stored one. */
    public static final int USC_CHK_RESULT_NOCHANGE = 0;
    /** No usc is stored yet and the cookie holds one. */
    public static final int USC_CHK_RESULT_NEWLOGIN = 1;
    /** The cookie holds another usc than the stored one (account switch). */
    public static final int USC_CHK_RESULT_IS_NOTMATCH = 2;

    /** USC1 value of a logged-out session. */
    private static final String USC_LOGOUT = "off";

    private static final String NotifyPreferKeyOldDevToken = "notify_data_old_token";
    private static final String NotifyPreferKeyOldUsc = "notify_data_old_usc";
    private static final String NotifyPreferKeyFirstLoginSend = "notify_data_first_login_send";

    private static SharedPreferences getPrefer(Context ctx) {
        return ctx.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
    }

    /**
     * The stored state; never null. Nothing stored gives "" values and both flags true.
     */
    public static PapyNotifyData getNotifyData(Context ctx) {
        SharedPreferences sp_data = getPrefer(ctx);
        PapyNotifyData data = new PapyNotifyData(
                sp_data.getString(PapylessCommClass.NotifyPreferKeyDevToken, ""),
                sp_data.getString(PapylessCommClass.NotifyPreferKeyUsc, ""),
                sp_data.getBoolean(PapylessCommClass.NotifyPreferKeySendFlg, true));
        data.setOldDev_token(sp_data.getString(NotifyPreferKeyOldDevToken, ""));
        data.setOldUsc(sp_data.getString(NotifyPreferKeyOldUsc, ""));
        data.setFlgFirstLoginSend(sp_data.getBoolean(NotifyPreferKeyFirstLoginSend, true));
        return data;
    }

    /**
     * Saves a new device token; a different previous one becomes the old token.
     */
    public static void saveDevTokenData(Context ctx, String token) {
        SharedPreferences sp_data = getPrefer(ctx);
        String old_token = sp_data.getString(PapylessCommClass.NotifyPreferKeyDevToken, "");
        SharedPreferences.Editor editor = sp_data.edit();
        if (!old_token.equals(token)) {
            editor.putString(NotifyPreferKeyOldDevToken, old_token);
        }
        editor.putString(PapylessCommClass.NotifyPreferKeyDevToken, token);
        editor.commit();
    }

    /**
     * true: the token still has to be sent to the server.
     */
    public static void saveNotSendFlg(Context ctx, boolean flg_not_send) {
        SharedPreferences.Editor editor = getPrefer(ctx).edit();
        editor.putBoolean(PapylessCommClass.NotifyPreferKeySendFlg, flg_not_send);
        editor.commit();
    }

    /**
     * true: the token has to be sent for the account that logged in last.
     */
    public static void saveFirstLoginSendFlg(Context ctx, boolean flg_first_login_send) {
        SharedPreferences.Editor editor = getPrefer(ctx).edit();
        editor.putBoolean(NotifyPreferKeyFirstLoginSend, flg_first_login_send);
        editor.commit();
    }

    /**
     * Saves the usc of a login. A different previous one becomes the old usc, and the token is
     * then due to be sent for the new account.
     */
    public static void saveUscData(Context ctx, String usc) {
        SharedPreferences sp_data = getPrefer(ctx);
        String old_usc = sp_data.getString(PapylessCommClass.NotifyPreferKeyUsc, "");
        SharedPreferences.Editor editor = sp_data.edit();
        if (!old_usc.equals(usc)) {
            editor.putString(NotifyPreferKeyOldUsc, old_usc);
            editor.putBoolean(NotifyPreferKeyFirstLoginSend, true);
        }
        editor.putString(PapylessCommClass.NotifyPreferKeyUsc, usc);
        editor.commit();
    }

    /**
     * Compares the stored usc with the one from the USC1 cookie.
     */
    public static int checkUsc(String stored_usc, String cookie_usc) {
        if (cookie_usc.length() < 1 || cookie_usc.equals(USC_LOGOUT)) {
            return USC_CHK_RESULT_NOCHANGE;
        }
        if (stored_usc.length() < 1) {
            return USC_CHK_RESULT_NEWLOGIN;
        }
        if (stored_usc.equals(cookie_usc)) {
            return USC_CHK_RESULT_NOCHANGE;
        }
        return USC_CHK_RESULT_IS_NOTMATCH;
    }
}
