/*
 * Shows a help screen with back, web-help and support buttons. Back closes the activity; the other
 * two show a confirmation dialog whose accept button opens WebViewerPapyless, passing a URL code
 * in the "URL_CODE" extra (help or mail). The one-argument startWebviewCheckDialog builds a URL
 * from the server and path string resources, but only for WEB_VIEW_URL_CODE_SET. It then hands the
 * code and URL to the two-argument form, which builds and shows the dialog and keeps it in
 * help_alertDlg. startLocalHtmlDialog inflates the help dialog layout and passes it to
 * LocalHtmlDialog.
 */
package com.alteza.en_app.help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.webviewer.WebViewerPapyless;

public class HelpActivity extends PapyBaseActivity {
    private static final String TAG = "HelpActivity";

    private String versionName = "ver:";
    /**
     * Holds the most recently shown confirmation dialog; each call to the two-argument
     * startWebviewCheckDialog replaces it.
     */
    AlertDialog help_alertDlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must run before setContentView, because Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        versionName = PapylessCommClass.getAppVersionName(this);
        setContentView(R.layout.activity_help_html);
        // Runs after setContentView, since the buttons are looked up in the inflated layout and
        // findViewById would return null before it.
        setListener();
    }

    private void setListener()
    {
        Button back_button = (Button)findViewById(R.id.HelpHtml_Button_back);
        // Each button gets its own HelpClickListener, and the listener dispatches on the clicked
        // view's id, so one class serves all three buttons.
        back_button.setOnClickListener(new HelpClickListener());
        Button web_button = (Button)findViewById(R.id.HelpHtml_Button_go_web_help);
        web_button.setOnClickListener(new HelpClickListener());
        Button support_button = (Button)findViewById(R.id.HelpHtml_Button_support);
        support_button.setOnClickListener(new HelpClickListener());
    }

    private class HelpClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // A view with any other id falls through all branches, and nothing happens.
            if( v.getId() == R.id.HelpHtml_Button_back )
            {
                finish();
            }
            else if( v.getId() == R.id.HelpHtml_Button_go_web_help )
            {
                startWebviewCheckDialog( WebViewerPapyless.WEB_VIEW_URL_CODE_HELP );
            }
            else if( v.getId() == R.id.HelpHtml_Button_support )
            {
                startWebviewCheckDialog( WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL );
            }
        }
    }

    private void startLocalHtmlDialog( String url, String anchor )
    {
        // start local html dialog
        LayoutInflater inflater = LayoutInflater.from(HelpActivity.this);
        View dialogview  = inflater.inflate( R.layout.dialog_help_html, (ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main) );
        WebView webView = (WebView)dialogview.findViewById(R.id.HelpDialog_webview_main);

        LocalHtmlDialog dialog = new LocalHtmlDialog();
        dialog.startLocalHtmlDialog( this, dialogview, url, anchor );
    }

    private void startWebviewCheckDialog( int code )
    {
        String set_url = "";
        // For the help and mail codes set_url stays empty, and the two-argument form does not put
        // it in the intent.
        if( code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET )
        {
            set_url = getString( R.string.papy_server ) + getString( R.string.path_top );
        }
        startWebviewCheckDialog( code, set_url );
    }

    private void startWebviewCheckDialog( int url_code, String set_url )
    {
        String confirm= getString( R.string.com_msg_st_browser );

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle( getString(R.string.pg_dialog_confirm) );
        builder.setMessage(confirm);
        // "ブラウザ起動"
        String btn1 = getString(R.string.pg_webview_start_blowser);
        String btn2 = getString(R.string.pg_webview_stblow_back);

        // Add the buttons
        builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the SET code carries a SET_URL extra; every other code sends URL_CODE
                // alone.
                if( url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET )
                {
                    Intent intent;
                    intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
                    intent.putExtra("SET_URL", set_url);
                    startActivity( intent );
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", url_code);
                    startActivity(intent);
                }
            }
        });

        // AlertDialog dismisses itself when a button is pressed, so the cancel listener needs no
        // body.
        builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Set other dialog properties
        builder.setCancelable(true);

        // Create AlertDialog
        help_alertDlg = builder.create();
        // The divider lookup below comes after show, once the dialog's views exist.
        help_alertDlg.show();

        // change title divider color
        Resources resources = getResources();
        // getIdentifier returns 0 when the platform has no titleDivider id; findViewById then
        // finds nothing, which the null check on divider covers.
        int dividerId = resources.getIdentifier("titleDivider", "id", "android");
        View divider = help_alertDlg.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(resources.getColor(R.color.renta_primary));
    }
}
