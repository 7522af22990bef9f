/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken compares a new token with the stored
 * PapyNotifyData and, when the token is new or different, saves it with the not-sent flag set.
 * When the stored data was already marked not sent, it passes the token to Adjust and starts
 * PapySendPushDataIntentService. onMessageReceived reads the data payload (title, id, notify_type,
 * body, url, image, large_icon), picks a channel, downloads images and posts a notification whose
 * tap opens WebViewerPapyless on the link URL. Messages without a body are logged and not shown.
 */
package com.alteza.en_app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyFirebaseCommDef;
import com.alteza.en_app.webviewer.WebViewerPapyless;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PapyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = PapyFirebaseMessagingService.class.getSimpleName();

    /**
     * 新しいトークンが生成された時に
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        // アプリがRemoteFCMからトークンを取得できた場合に、自動的に呼び出される
        Log.d(TAG, "onTokenRefresh");
        PapyNotifyManager.setNotificationChannel(getApplicationContext());
        // Get updated InstanceID token.
        System.out.println("token:" +  token);

        if( token != null ) {
            // 既に保存ているdev-tokenを取得する
            PapyNotifyData notifyData = PapyNotifyDataManager.getNotifyData( getApplicationContext() );
            // サーバーへ登録すべきかの判定を行う
            boolean flgSendToken = false;
            // A send is needed when nothing is stored yet or the stored token differs; an equal
            // token leaves storage untouched.
            if( notifyData == null ) {
                flgSendToken = true;
            } else if (!notifyData.getDevToken().equals(token)) {
                flgSendToken = true;
            }

            if (flgSendToken) {
                // dev_token は保存する
                PapyNotifyDataManager.saveDevTokenData(getApplicationContext(), token);

                // 送信フラグをON
                PapyNotifyDataManager.saveNotSendFlg( getApplicationContext(), true );
            }

            // This checks notifyData as it was read before the save above, so a changed token whose
            // predecessor was already sent starts no send here, even though the flag has just been set.
            if( notifyData != null && notifyData.getFlgNotSend() )
            {
                // token が有効になったとして、送信を行う
                Adjust.setPushToken( token, getApplicationContext() );
                // The intent carries no extras.
                Intent service_intent = new Intent(  getApplicationContext(), PapySendPushDataIntentService.class);
                try {
                    startService( service_intent );
                } catch (IllegalStateException e) {
                    // Android 8+ refuses a start from the background: the token stays marked unsent,
                    // and the store screen sends it when it next opens.
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        // Only logs. FCM calls this when pending messages were dropped, and nothing is recovered
        // here.
        Log.d(TAG, "onDeletedMessages:" );
    }

    /**
     * PUSH通知受信時の動作
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived");

        // 親クラスの処理を実行する
        super.onMessageReceived(remoteMessage);

        // NotificationChannelの作成
        PapyNotifyManager.setNotificationChannel(getApplicationContext());

        // データペイロード
        Map<String, String> data = remoteMessage.getData();

        // タイトルが無い場合は既定の名前を使う
        String title = getString(R.string.notification_name_renta_info);
        // Default title used when the payload has no title key; an empty title value still
        // replaces it.
        if (data.containsKey("title")) {
            title = data.get("title");
        }

        int id;
        if( data.containsKey( "id" ) )
        {
            // The id value must be a decimal integer string. Integer.parseInt throws
            // NumberFormatException for anything else, and this method does not catch it.
            id = Integer.parseInt( data.get( "id" ) );
        }
        else {
            // 通知をグループ化して表示させるためにユニークなIDを取得する
            Calendar calendar = Calendar.getInstance();
            // Without an id, a message gets month*100 + day, with MONTH counting from 0: on 15
            // March, MONTH is 2, so id = 200 + 15 = 215. All such messages on one day share an id,
            // so each one replaces the previous one when posted.
            int month = calendar.get(Calendar.MONTH) * 100;
            id = month + calendar.get(Calendar.DAY_OF_MONTH);
        }
        //--- request_code は Pending Intent に与える
        // 通知をタップした時の対応を含め、ページ単位のIntentが必要。
        // その際の、requestCode は同一であるため、インテントを区別するためのCodeがいる
        int request_code = id;

        // Defaults to "campaign"; the notify type is used only to pick the channel below.
        String notify_type = "campaign";
        if( data.containsKey( "notify_type" ) )
        {
            notify_type = data.get( "notify_type" );
        }

        String channel_id = getString(R.string.notification_id_renta_info);
        // Only "zokkan", in any letter case, selects the zokkan channel; every other type,
        // including the default, uses the info channel.
        if( notify_type.equalsIgnoreCase( "zokkan" ))
        {
            channel_id = getString(R.string.notification_id_renta_zokkan);
        }

        // body is required: without it no notification is built and only an error is logged.
        if( data.containsKey( "body" ) )
        {
            String body = data.get( "body" );
            String view_style = "image";
            if( data.containsKey( "view_style" ) )
            {
                view_style = data.get( "view_style" );
            }
            // Fallback link used when url is missing or empty.
            String link_url = "https://www.shop.example/";
            if( data.containsKey( "url" ) && !StringUtils.isEmpty( data.get( "url" ) ) )
            {
                link_url = data.get( "url" );
            }

            Bitmap sakiyomi_bitmap = null;
            // The preview image is fetched only for a non-empty image value. A null result from
            // the download means the plain notification below is used.
            if( data.containsKey( "image" ) )
            {
                String sakiyomi_image = data.get( "image" );
                if( !StringUtils.isEmpty( sakiyomi_image ) ) {
                    sakiyomi_bitmap = PapyGetPushImage.getBitmapFromURL(sakiyomi_image);
                }
            }

            Bitmap magazine_bitmap = null;
            if( data.containsKey( "large_icon" ) )
            {
                String icon_image_url = data.get( "large_icon" );
                magazine_bitmap = PapyGetPushImage.getBitmapFromURL( icon_image_url );
            }
            // Firebase ロギング
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Logs the receive event with no parameters, once for each message that has a body.
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(PapyFirebaseCommDef.FBKEY_NOTIFY_RECEIVE, bundle);

            Intent tap_intent = new Intent(this, WebViewerPapyless.class);
            // タップ時に link_url を WebView で開く
            tap_intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET );
            tap_intent.putExtra("SET_URL", link_url );
            // INTENT_FROM marks the viewer launch as coming from a notification.
            tap_intent.putExtra("INTENT_FROM", "from_notify" );

            // request_code is the notification id, so each notification shown has its own
            // PendingIntent; one that replaces a notification of the same id also updates its
            // extras. FLAG_IMMUTABLE is required when targeting API 31 or higher.
            PendingIntent intent = PendingIntent.getActivity(this, request_code, tap_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );

            // Android 8.0以上（API level 26)の場合 チャンネルの標準機能を使用してプッシュ通知を表示する
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = null;
            // scs becomes true only when a big-picture notification was built; while it is false,
            // the plain branch below builds one.
            Boolean scs = false;

            if( sakiyomi_bitmap != null ) {
                // On Android 8.0 (API 26) and later the builder gets channel_id; below that the
                // channel-less constructor is used, since channels do not exist there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext(), channel_id );
                    builder
                            .setContentTitle(title != null ? title : "")
                            .setContentText(body != null ? body : "")
                            .setSmallIcon(R.drawable.renta_mono)
                            .setColor( ContextCompat.getColor( this,R.color.renta_primary ) )
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentIntent(intent);

                    // 通知の上部左に拡張ならこれだろう
                    if( magazine_bitmap != null ) {
                        builder.setLargeIcon( magazine_bitmap );
                    } else {
                        // Falls back to the app icon resource when large_icon is absent or its
                        // download gave nothing.
                        builder.setLargeIcon( BitmapFactory.decodeResource( getApplication().getResources(), R.drawable.renta_icon ) );
                    }

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
                    style.bigText(title != null ? title : "");
                    style.setBigContentTitle( body != null ? body:"" );
                    // The expanded notification shows sakiyomi_bitmap through BigPictureStyle, and
                    // build() on the style returns the builder's finished notification.
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                    bigPictureStyle.bigPicture(sakiyomi_bitmap);
                    notif = bigPictureStyle.build();
                    scs = true;
                } else {
                    // Same notification as above for releases before Android 8.0, built without a
                    // channel id.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    builder
                            .setContentTitle(title != null ? title : "")
                            .setContentText(body != null ? body : "")
                            .setSmallIcon(R.drawable.renta_mono)
                            .setColor( ContextCompat.getColor( this, R.color.renta_primary ) )
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentIntent(intent);

                    // 通知の上部左に拡張ならこれだろう
                    if( magazine_bitmap != null ) {
                        builder.setLargeIcon( magazine_bitmap );
                    } else {
                        builder.setLargeIcon( BitmapFactory.decodeResource( getApplication().getResources(), R.drawable.renta_icon ) );
                    }

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
                    style.bigText(title != null ? title : "");
                    style.setBigContentTitle( body != null ? body:"" );

                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                    bigPictureStyle.bigPicture(sakiyomi_bitmap);
                    notif = bigPictureStyle.build();
                    scs = true;
                }
            }

            // Plain notification with title, body and large icon, used when no preview image was
            // obtained.
            if( !scs ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channel_id);
                    builder
                            .setContentTitle(title != null ? title : "")
                            .setContentText(body != null ? body : "")
                            .setSmallIcon(R.drawable.renta_mono)
                            .setColor( ContextCompat.getColor( this, R.color.renta_primary ) )
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentIntent(intent);

                    // 通知の上部左に拡張ならこれだろう
                    if( magazine_bitmap != null ) {
                        builder.setLargeIcon( magazine_bitmap );
                    } else {
                        builder.setLargeIcon( BitmapFactory.decodeResource( getApplication().getResources(), R.drawable.renta_icon ) );
                    }
                    notif = builder.build();

                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    builder
                            .setContentTitle(title != null ? title : "")
                            .setContentText(body != null ? body : "")
                            .setSmallIcon(R.drawable.renta_mono)
                            .setColor( ContextCompat.getColor( this, R.color.renta_primary ) )
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentIntent(intent);

                    // 通知の上部左に拡張ならこれだろう
                    if( magazine_bitmap != null ) {
                        builder.setLargeIcon( magazine_bitmap );
                    } else {
                        builder.setLargeIcon( BitmapFactory.decodeResource( getApplication().getResources(), R.drawable.renta_icon ) );
                    }
                    notif = builder.build();

                }
            }

            // Posting with an id already on screen replaces that notification instead of adding a
            // new one.
            notificationManager.notify( id , notif);

        }
        else {
            Log.e(TAG, "body is empty" );
        }

    }
}
