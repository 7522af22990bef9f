/*
 * Runs on the IntentService worker thread. onHandleIntent reads the push state through
 * PapyNotifyDataManager and returns early when there is no token, no usc, or nothing due.
 * Otherwise sendPushData makes one GET of the account page with the user agent, the USC1 cookie
 * and the notify headers. Only an HTTP 200 clears both send flags, so a failed attempt stays due
 * for a later run.
 */
package com.alteza.en_app.notify;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the stored push token for the signed-in user (usc as the USC1 cookie) to the account
 * page, with the same headers that WebViewerPapyless puts on account pages. Sends only when the
 * token is not sent yet or is due for a new login, unless the extra "resend" is true.
 */
public class PapySendPushDataIntentService extends IntentService {
    private static final String TAG = PapySendPushDataIntentService.class.getSimpleName();

    public static final String INTENT_KEY_RESEND = "resend";

    private static final String PATH_ACCOUNT = "/renta/sc/ssl/account.cgi";

    public PapySendPushDataIntentService() {
        super("PapySendPushDataIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        // A null intent counts as no resend.
        boolean resend = (intent != null) && intent.getBooleanExtra(INTENT_KEY_RESEND, false);
        PapyNotifyData data = PapyNotifyDataManager.getNotifyData(ctx);

        String dev_token = data.getDevToken();
        String usc = data.getUsc();
        if (dev_token.length() < 1 || usc.length() < 1) {
            Log.d(TAG, "no token or not signed in");
            return;
        }
        // After a successful send both flags are false, so a plain start returns here. A new usc
        // sets the first-login flag again through saveUscData, and resend true forces the send.
        if (!resend && !data.getFlgNotSend() && !data.getFlgFirstLoginSend()) {
            Log.d(TAG, "nothing to send");
            return;
        }

        // Any other status, or an IOException, leaves both flags set for a later try.
        if (sendPushData(ctx, data, usc)) {
            PapyNotifyDataManager.saveNotSendFlg(ctx, false);
            PapyNotifyDataManager.saveFirstLoginSendFlg(ctx, false);
        }
    }

    private boolean sendPushData(Context ctx, PapyNotifyData data, String usc) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(ctx.getString(R.string.papy_server) + PATH_ACCOUNT);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", PapylessCommClass.getAppBrowserUA(ctx));
            con.setRequestProperty("Cookie", "USC1=" + usc);
            for (Map.Entry<String, String> header : WebViewerPapyless.getNotifyExtraHeaders(ctx, data).entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }

            // getResponseCode performs the request; the body is never read.
            int stat_code = con.getResponseCode();
            Log.d(TAG, "send push data:" + stat_code);
            return (stat_code == HttpURLConnection.HTTP_OK);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after the return value is chosen, on success and on exception alike.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
