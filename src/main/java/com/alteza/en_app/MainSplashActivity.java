/*
 * Splash activity that decides where the app opens. onCreate refreshes the stored user agent from
 * a WebView and creates the notification channel. onResume reads the launch intent (its data URI,
 * optional title/body/url extras and a "from" extra) and either shows a version-up dialog first or
 * calls go_app directly. go_app picks a start tab from the settings, sorts the URI into download,
 * web redirect or plain start, and after a short Handler delay launches the matching activity.
 * Child activities start with request code 123, and a RESULT_OK reply sets flg_app_stop and closes
 * the splash so onResume does not route again.
 */
package com.alteza.en_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyAppDataManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.common.PapyStartProcess;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.download.DLStartActivity;
import com.alteza.en_app.notify.PapyNotifyManager;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import java.util.Locale;

/**
 * スプラッシュ画面、初期起動時に利用
 */
public class MainSplashActivity extends Activity {
    private static final String TAG = MainSplashActivity.class.getSimpleName();
    /**
     * Extra key used when handing a download URI to DLStartActivity, where go_app sets it to
     * "top"; onResume reads the same key by its literal.
     */
    public static final String KEY_FROM    = "from";

    /**
     * Int extra read in onCreate: the value 1 closes the splash, while any other value or a
     * missing one (default -1) leaves it running.
     */
    public static final String END_FLAG_KEY = "flg_end";
    // View
    private ImageView  image_splash;

    /**
     * Value of the "from" extra that, together with a URI accepted by isRentaUri, sends that URI
     * straight to the web viewer.
     */
    final private String START_FROM_APPSFLYER_DEEPLINK = "af_dp";
    /**
     * Set to true only in onActivityResult after a child returns RESULT_OK, and then onResume
     * skips all routing; onCreate resets it to false.
     */
    private boolean  flg_app_stop   = false;
    private AlertDialog main_alertDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトルバーを消すように指定する
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash); // スプラッシュ画像のレイアウト
        Log.d(TAG, "splash create");

        // 各Widgetの取得
        getViews();

        int flg_tmp = getIntent().getIntExtra(END_FLAG_KEY,-1);
        // finish() only requests the close, so the rest of onCreate still runs.
        if(flg_tmp==1){
            finish();
        }

        flg_app_stop = false;


        String ua_tmp  = PapyAppDataManager.getUA(getApplicationContext());
        // A WebView is created here only to read its default user agent string.
        WebView wview  = new WebView(getApplicationContext());
        String   ua_chk = wview.getSettings().getUserAgentString();

        // The stored user agent is refreshed when it is missing, empty or different from the
        // WebView's. If the WebView string is shorter than 5 characters, the system http.agent
        // property is used instead, and the result is saved only when it is longer than 5
        // characters.
        if(ua_tmp==null || ua_tmp.length()<1 || !ua_tmp.equals(ua_chk)){
            if(ua_chk.length()< 5){
                ua_tmp = System.getProperty("http.agent");
            }else{
                ua_tmp = ua_chk;
            }
            if(ua_tmp.length()>5){
                PapyAppDataManager.setUA(getApplicationContext(),ua_tmp);
            }
        }
        //通知センターを作成
        PapyNotifyManager.setNotificationChannel(getApplicationContext());

    }

    @Override
     protected void onResume() {
        super.onResume();
        if(!flg_app_stop){
            Intent intent_tmp = getIntent();
            Uri intent_uri  = getIntent().getData();
            String title = intent_tmp.getStringExtra("title");
            String msg   = intent_tmp.getStringExtra("body");
            String url   = intent_tmp.getStringExtra("url");

            // When the title, body and url extras are all present, the url extra replaces the
            // intent's data URI as the target to route.
            if(title!=null && msg!=null && url!=null){
                intent_uri  = Uri.parse(url);
            }

            String flg_from = getIntent().getStringExtra("from");
            // A missing "from" becomes empty, so the later equals checks always run on a non-null
            // string.
            if(flg_from==null){
                flg_from="";
            }

            String msg_tmp = PapyStartProcess.get_versionup_msg(getApplicationContext());
            int wait_time = 250;
            // A non-empty version-up message goes through the dialog, whose OK button calls go_app
            // with a 10 ms delay; otherwise go_app runs now with 250 ms.
            if(msg_tmp.length()>0) {
                showVersionUp(intent_uri, msg_tmp,flg_from);
            }else {
                go_app(intent_uri,wait_time,flg_from);
            }
       }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void go_app(final Uri uri, int delay, final String flg_from) {
        int last_tab = PapylessCommClass.TAB_ID_STORE;

        // Maps the start-tab setting (ST_ ids) to a tab id (TAB_ ids). AUTO reuses the tab saved
        // at the last exit, and any unknown value falls back to the store tab.
        int flg_begin_tab = PapyDataManager.getStartTabSetting(getApplicationContext());
        if(flg_begin_tab==PapylessCommClass.ST_TAB_ID_AUTO){ //前回終了時のページ
            last_tab = PapyDataManager.getLastTabID(getApplicationContext());
            Log.d(TAG, "last_tab="+last_tab);
        }else if(flg_begin_tab==PapylessCommClass.ST_TAB_ID_STORE){
            last_tab = PapylessCommClass.TAB_ID_STORE;
        }else if(flg_begin_tab==PapylessCommClass.ST_TAB_ID_MYBOOKS){
            last_tab = PapylessCommClass.TAB_ID_MYBOOKS;
        }else if(flg_begin_tab==PapylessCommClass.ST_TAB_ID_DOWNLOAD){
            last_tab = PapylessCommClass.TAB_ID_DOWNLOAD;
        }else if(flg_begin_tab==PapylessCommClass.ST_TAB_ID_MYPAGE){
            last_tab = PapylessCommClass.TAB_ID_MYPAGE;
        }else{
            last_tab = PapylessCommClass.TAB_ID_STORE;
        }

        // A URI from the deep-link source that passes isRentaUri opens the web viewer at once,
        // without the delay, and the splash finishes immediately.
        if( (flg_from!=null) && flg_from.equals(START_FROM_APPSFLYER_DEEPLINK) && isRentaUri(uri) ){ // 広告から
            Intent  intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
            intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
            intent.putExtra("SET_URL", uri.toString());
            startActivityForResult(intent, 123);
            finish();
            return;
        }
        final int flg_tmp_tab = last_tab;

        // The Handler is created on the thread running onResume, so the Runnable runs on the main
        // thread after delay ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // flg_type 0 means no special URI, 1 means open url_tmp in the web viewer, and 2
                // means hand the URI to the download screen.
                String url_tmp = "";
                int    flg_type = 0;
                String host_tmp = "";
                if (uri != null) {
                    String uri_str =  uri.toString();
                    String qry_str = uri.getQuery();
                    String pth_str = uri.getPath();
                    host_tmp = uri.getHost();

                    if(uri_str.startsWith("alteza://")){
                        // The ssl prefix must be tested before the general renta prefix, which
                        // also matches these URIs.
                        if(uri_str.startsWith("alteza://renta/sc/ssl/")){
                            url_tmp = "https://secure.alteza.com" + uri_str.substring(8); // "alteza:/"、パス先頭の "/" を残す
                            flg_type = 1;
                        }else if(uri_str.startsWith("alteza://renta/") || uri_str.startsWith("alteza://cnt/")){
                            url_tmp = "https://alteza.com" + uri_str.substring(8); // "alteza:/"、パス先頭の "/" を残す
                            flg_type = 1;
                        }else{
                            // Any other URI with the custom scheme opens the site's top page.
                            url_tmp = "https://alteza.com";
                            flg_type = 1;
                        }
                    }else {
                        // URIs without the custom scheme are matched by host and path only; the
                        // scheme itself is not checked here.
                        Log.d(TAG, "host=" + host_tmp + ",qry=" + qry_str + ",path=" + pth_str);
                        // Download links are a site host containing "dcs" with the csrv.cgi path,
                        // or one containing "dre" or "viewer" with either android cgi path.
                        if (isRentaHost(host_tmp) && (host_tmp.indexOf("dcs") != -1) && (pth_str.indexOf("/sc/dc/csrv.cgi") != -1)) { //ダウンロード
                            Log.d(TAG, "get contents");
                            flg_type = 2;
                        } else if (isRentaHost(host_tmp) && ((host_tmp.indexOf("dre") != -1)||(host_tmp.indexOf("viewer")!= -1)) && (pth_str.indexOf("/sc/android.cgi")!=-1 || (pth_str.indexOf("/sc/android_en.cgi")!=-1) ) ) { //ダウンロード
                            Log.d(TAG, "get contents");
                            flg_type = 2;
                        }  else if (isRentaHost(host_tmp) && (pth_str.equals("/renta/sc/ssl/join_relay_en.cgi"))) {
                            Log.d(TAG, "join_relay");
                            flg_type = 1;
                            // The join relay page is opened with the URI unchanged.
                            url_tmp = uri_str;
                        }
                    }
                }

                if (flg_type == 2) { // ダウンロード
                    // The download screen gets the original URI, not url_tmp, and the splash
                    // finishes without waiting for a result.
                    Intent  intent = new Intent(MainSplashActivity.this, DLStartActivity.class);
                    intent.setData(uri);
                    intent.putExtra(KEY_FROM, "top");
                    startActivity(intent);
                    finish();
                }else if (flg_type == 1) { // リダイレクト
                    // The redirect case leaves the splash open, so onActivityResult can close it
                    // when the viewer returns RESULT_OK.
                    Intent  intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
                    intent.putExtra("SET_URL", url_tmp);
                    startActivityForResult(intent, 123);
                }else if( (flg_from!=null) && flg_from.equals(START_FROM_APPSFLYER_DEEPLINK) && isRentaUri(uri) ){ // 広告から
                    Intent  intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
                    intent.putExtra("SET_URL", uri.toString());
                    startActivityForResult(intent, 123);
                }

                else {
                    // Arriving with "from" set to "dl_start" opens the bookshelf with sort_no 0
                    // and ignores the start tab.
                    if( (flg_from!=null) && flg_from.equals("dl_start") ){// ダウンロード情報から来た
                        Intent  intent = new Intent( getBaseContext(), BookshelfActivity.class );
                        intent.putExtra("sort_no", 0);
                        startActivityForResult(intent, 123);
                    }
                    else {
                        // Otherwise the start tab picks the screen. The download tab opens the
                        // bookshelf, the my-books and my-page tabs open their matching web viewer
                        // pages, and every other tab opens the web top page.
                        if(flg_tmp_tab==PapylessCommClass.TAB_ID_DOWNLOAD){
                            Intent  intent = new Intent( MainSplashActivity.this, BookshelfActivity.class );
                            startActivityForResult(intent, 123);
                        }else {
                            Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                            if (flg_tmp_tab == PapylessCommClass.TAB_ID_MYBOOKS) {
                                intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
                            } else if (flg_tmp_tab == PapylessCommClass.TAB_ID_MYPAGE) {
                                intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_MYPAGE);
                            } else {
                                intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
                            }
                            startActivityForResult(intent, 123);
                        }
                    }
                }
            }
        }, delay);

    }

    private static boolean isRentaUri(Uri uri) {
        // A URI with the custom scheme passes whatever its host. An http or https URI (either
        // case) needs a host accepted by isRentaHost, and null or any other scheme gives false.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("alteza".equals(scheme)) {
            return true;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        return isRentaHost(uri.getHost());
    }

    private static boolean isRentaHost(String host) {
        if (host == null) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps the check independent of the device language. Only
        // the exact domain or a subdomain matches: "shop.alteza.com" passes, while "xalteza.com"
        // fails because it lacks the dot before the domain.
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("alteza.com") || h.endsWith(".alteza.com");
    }

    private void getViews() {
        Log.d(TAG, "getViews");
        // The view is only stored here; nothing else in this class reads image_splash.
        image_splash = (ImageView)findViewById(R.id.Splash_Image_main);
    }

    private void showVersionUp(final Uri uri, String msg, final String flg_from){
        Log.d(TAG, "showVersionUp");
        // The dialog is built only for messages longer than one character, so a one-character
        // message shows nothing and go_app is not called from here.
        if(msg.length()>1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            builder.setTitle(getString(R.string.versionup_title));
            builder.setMessage(msg);

            // The dialog cannot be cancelled, so OK is the only way on to go_app.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    go_app(uri, 10,flg_from);
                }
            });

            main_alertDlg = builder.create();
            main_alertDlg.show();
            // タイトル区切り線の色を変更
            Resources resources = getResources();
            // The divider id is looked up at runtime from the framework and can be missing on some
            // themes, hence the null check. The lookup comes after show() because the dialog's
            // views exist only from then on.
            int divierId = resources.getIdentifier("titleDivider", "id", "android");
            View titleDivider = main_alertDlg.findViewById(divierId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(resources.getColor(R.color.renta_primary));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "onActivityResult:"+requestCode);
        // All child launches share request code 123. RESULT_OK sets flg_app_stop and closes the
        // splash, while RESULT_CANCELED only logs, so the next onResume routes again.
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK) {
                    flg_app_stop    = true;
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    Log.e(TAG, "NG");
                }
                break;
            default:
                break;
        }
    }

}
