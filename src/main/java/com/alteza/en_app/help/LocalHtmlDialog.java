/*
 * Shows help HTML in a full-screen AlertDialog built around a WebView from the caller's layout,
 * loading the com_help_url string with the anchor text appended. The anchor and webView fields are
 * shared by startLocalHtmlDialog, the WebViewClient callbacks and loadUrl. When a page finishes, a
 * non-empty anchor is applied by setting location.hash through JavaScript, and then the anchor is
 * cleared. When a URL with a fragment fails to load, loadUrl splits the fragment off into anchor
 * and loads the bare URL, so the hash is set once that page finishes.
 */
package com.alteza.en_app.help;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;

import org.json.JSONObject;

public class LocalHtmlDialog {

    private static final String TAG = LocalHtmlDialog.class.getSimpleName();
    /**
     * Fragment to jump to after the next page finishes; empty means no jump. local_anchor must not
     * be null, since onPageFinished calls equals on it.
     */
    private String anchor = "";
    private WebView webView;

    public void startLocalHtmlDialog( Context context, View dialogview, String url, String local_anchor )
    {
        // Stored before loading starts, so onPageFinished sees it for the first page.
        anchor = local_anchor;
        // 本文表示用
        webView = (WebView)dialogview.findViewById( R.id.HelpDialog_webview_main );
        webView.requestFocus();

        // ユーザーエージェントを設定

        String userAgentNew = webView.getSettings().getUserAgentString() + " "+ PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName( context );
        webView.getSettings().setUserAgentString( userAgentNew );

        // 設定を行い、別ページの読み込みを開始する
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setSaveFormData(false);
        // ユーザパスワード、ログイン情報のsaveは無効
        settings.setSavePassword(false);
        // pinch-で拡大・縮小出来きるようにする
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // viewportの設定
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // for file read
        settings.setAllowFileAccess( false );
        // File access is off; pages under file:///android_asset, as com_help_url is, still load.
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                if( !anchor.equals("") ) {
                    // quote the anchor so it is passed as a plain JS string literal
                    String anchor_url = "javascript:location.hash="+JSONObject.quote(anchor);
                    view.evaluateJavascript(anchor_url,null);
                    Log.d( TAG, "anchor=" + anchor);
                }
                else {
                    Log.d( TAG, "anchor is not set=" + anchor);
                }
                // Cleared after every finish, so later pages loaded in the same WebView do not
                // jump to the old fragment.
                anchor="";
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Reloads a failing URL that has a fragment with the fragment removed and keeps the
                // fragment for onPageFinished. For example, ".../help.html#pay" loads ".../help.html"
                // and then sets the hash to "pay". A URL without one is not loaded again.
                if( failingUrl.indexOf( "#" ) != -1 ) loadUrl(failingUrl);
            }
        });
        // The anchor is appended as given, with no "#" added.
        url = context.getString(R.string.com_help_url) + anchor;
        webView.loadUrl( url ); // ここにURLを入れる

        // ダイアログの作成
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogview)
                .create();

        // フルスクリーン
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The fullscreen flag is set on the window before the dialog is shown.
        dialog.show();

        // 閉じるボタン
        Button close_button = (Button)dialogview.findViewById( R.id.HelpDialog_close );
        // The listener captures the local dialog, so each close button dismisses only the dialog
        // it was shown with.
        close_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    private void loadUrl( String url )
    {
        // For "faq.html#top", idx is 8, so anchor becomes "top" and "faq.html" is loaded. A URL
        // with no "#" clears anchor and is loaded unchanged.
        int idx = url.indexOf( "#" );
        if( idx == -1 ) {
            anchor = "";
        }
        else {
            anchor = url.substring(idx + 1);
            Log.d(TAG, "anchor set=" + anchor);
            url = url.substring(0, idx);
        }
        webView.loadUrl(url); // ここにURLを入れる
    }
}
