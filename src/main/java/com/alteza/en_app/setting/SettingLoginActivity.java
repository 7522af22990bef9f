/*
 * Shows a sign-in screen that posts the entered ID and password over HTTPS and, on success, opens
 * the in-app web viewer with the returned cookies and a return URL. onCreate works out that return
 * URL either from an intent extra or from papy_ret and renta_ser values inside a cookie string
 * passed in the intent, and keeps each name=value pair of that string for later. Stored login
 * settings are read from the database and decrypted into the form, then written back encrypted in
 * onPause. The AsyncLogin task runs the request off the main thread, counts a non-empty USC1
 * cookie other than "off" as success, starts the push-sending service when checkUsc reports a new
 * or changed value, and adds the intent cookies to the list handed to startWebView.
 */
package com.alteza.en_app.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.encrypt.PapyEncryptor;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.sqlite.PapyDBManager;
import com.alteza.en_app.notify.PapyNotifyData;
import com.alteza.en_app.notify.PapyNotifyDataManager;
import com.alteza.en_app.notify.PapySendPushDataIntentService;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SettingLoginActivity extends PapyBaseActivity{

	private static final String TAG = "SettingLoginActivity";

	/**
	 * These defaults are replaced from string resources at the start of onCreate, before the
	 * cookie parsing uses them to build return URLs.
	 */
	private String LOGIN_RET_READ = "https://secure.shop.example/store/sc/read.cgi";
	private String LOGIN_RET_READSET = "https://secure.shop.example/store/sc/read_set.cgi";
	private String LOGIN_RET_RENT = "http://www.shop.example/store/sc/rent";

	private EditText edit_text_mail, edit_text_pass;

	private Button button_back, button_login, button_join, button_unknown_pass;

	private CheckBox check_box_mail, check_box_pass;

	/**
	 * Codes passed to alertLoginFailer to choose the dialog message; 1 and 2 come from empty form
	 * fields, 4 and 5 from the network check, and 3 from a failed login request.
	 */
	private static final	int		LOGIN_ERR_INPUT_ID			=	1;
	private static final	int		LOGIN_ERR_INPUT_PASS		=	2;
	private static final	int		LOGIN_ERR_FAILER			=	3;
	private static final	int		LOGIN_ERR_NO_CONNECT_SERVICE	=	4;
	private static final	int		LOGIN_ERR_NO_CONNECTED			=	5;

	/**
	 * Loaded in onCreate and shared by setViewSetting, onPause, getEncryption and getDecryption;
	 * those two return "" while its key is null.
	 */
	private LoginSetting login_setting;

	/**
	 * Filled by setCookie from the login response and sent to the web viewer as the SET_COOKIE
	 * extra.
	 */
	String cookiestr = "";

	/**
	 * Set to "" when the extra is missing, so later code can call length() and equals() on it.
	 */
	private String back_url = "";

	private String userAgentString;

	/** 自動ログイン用TO書籍url戻先保存　：　キー */
	public static final String KEY_BACK_URL = "back_url";
	/** 自動ログイン用TOクッキー：　キー */
	public static final String KEY_LOGIN_COOKIE = "login_cookie";
	/** 自動ログイン用TOクッキー：　Preferenceのキー名 */
	public static final String LOGIN_COOKIE_PREF_NAME = "papyLoginCookie";
	private String login_cookie = "";

	/**
	 * Holds trimmed name=value pairs from the intent cookie; only pairs that split into at least
	 * two parts are added, so AsyncLogin can read index 1 of each split.
	 */
	private ArrayList<String> arr_intent_cookie = new ArrayList<String>();

	/**
	 * Holds whichever dialog was shown last, from either the browser confirmation or the error
	 * alert.
	 */
	private AlertDialog login_alertDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the cookie parsing below, which builds back_url from LOGIN_RET_READ and
		// LOGIN_RET_READSET.
		LOGIN_RET_READ = getString(R.string.url_login_ret_read);
		LOGIN_RET_READSET = getString(R.string.url_login_ret_readset);
		LOGIN_RET_RENT = getString(R.string.url_login_ret_rent);

		userAgentString = PapylessCommClass.getAppBrowserUA(this.getApplicationContext());
		Intent intent = this.getIntent();
		arr_intent_cookie = new ArrayList<String>();
		back_url = intent.getStringExtra(KEY_BACK_URL);
		if(back_url == null) back_url = "";
		else {
			Log.d(TAG, "back_url_i=" + back_url);
		}
		// The extra is a semicolon-separated cookie string; besides collecting pairs, the loop
		// picks out papy_ret and renta_ser as possible sources of the return URL.
		login_cookie = intent.getStringExtra(KEY_LOGIN_COOKIE);
if(login_cookie == null) login_cookie = "";
else {
	Log.d(TAG, "cookie received");
	String[] s1 = login_cookie.split(";");
	String papy_ret = "";
	String renta_ser = "";
	for(String s : s1){
		if(s != null){
			if(!s.isEmpty()){
				s = s.trim();
				if(s.indexOf("=") != -1){
					// split("=") cuts at every '=', so a value that contains '=' keeps only the
					// text before its next '='; the pair stored later is still the whole trimmed
					// segment s.
					String[] s2 = s.split("=");
					if(s2.length >= 2){
						s2[0] = s2[0].trim();
						s2[1] = s2[1].trim();
						if(s2.length > 1){
							if(!s2[1].equals("")){
								s2[1] = s2[1].trim();
							}
						}

						if(s2.length > 1){
							if(s2[0].equals("papy_ret")){
								// Values of one character or less are ignored.
								if(s2[1].length() > 1){
									papy_ret = s2[1];
									String sDec = "";
	                    			try {
	                    				Log.d(TAG, "back_url_c_1=" + papy_ret);
	                    				// Decoded twice so a doubly percent-encoded value ends up
	                    				// plain, e.g. "%253A" becomes "%3A" and then ":"; older
	                    				// host prefixes are then rewritten to the current host.
	                    				sDec = URLDecoder.decode(papy_ret, "UTF-8");
	    								papy_ret = URLDecoder.decode(sDec, "UTF-8");
	    								if(papy_ret.indexOf("http://legacy.shop.example") != -1){
	    									papy_ret = papy_ret.replaceAll("http://legacy.shop.example", "http://www.shop.example");
	    								}
	    								else if(papy_ret.indexOf("http://legacy-en.shop.example") != -1){
	    									papy_ret = papy_ret.replaceAll("http://legacy-en.shop.example", "http://www.shop.example");
	    								}
	    								Log.d(TAG, "back_url_c=" + papy_ret);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							}
						}

						if(s2.length > 1){
							if(s2[0].equals("renta_ser")){
								if(s2[1].length() > 1){
                    				try {
    									renta_ser = URLDecoder.decode(s2[1], "UTF-8");
    								} catch (UnsupportedEncodingException e) {
    									e.printStackTrace();
    								}
								}
							}
						}

						// Only segments with a name and a value reach this point, whether or not
						// they were papy_ret or renta_ser.
						arr_intent_cookie.add(s);

					}
				}
			}
		}

	}

	Log.d(TAG, "renta_ser=" + renta_ser + ",papy_ret=" + papy_ret);

	// Cookie values are used only when the intent gave no back_url.
	if(back_url.length() < 1) {
	if(renta_ser.length() > 0) {
		// A leading 's' or 'p' selects series_id or pack_id and the rest is the id, e.g. "s123"
		// gives LOGIN_RET_READSET + "?series_id=123".
		String ser = renta_ser.substring(0, 1);
		if (ser.equals("s") || ser.equals("p")) {
			String ser_val = renta_ser.substring(1);
			String read_id = "";
			if (ser.equals("s")) {
				read_id = "series_id";
			}
			else {
				read_id = "pack_id";
			}
			back_url = LOGIN_RET_READSET + "?" + read_id + "=" + ser_val;
		}
		else {
			// Any other value is parsed as an integer; from 1 to 999999998 it becomes a product
			// URL, e.g. "42" gives LOGIN_RET_READ + "?prd_tid=9-42".
			if (Integer.parseInt(renta_ser) > 0 && Integer.parseInt(renta_ser) < 999999999) {
				back_url = LOGIN_RET_READ + "?" + "prd_tid=9-" + renta_ser;
			}
		}
	}

	// papy_ret is the fallback when renta_ser gave no URL.
	if((back_url.length() < 1) && (papy_ret.length() > 0)) { back_url = papy_ret; }
	Log.d(TAG, "back_url=" + back_url);
	}
}

		if(back_url.equals(LOGIN_RET_RENT)){
			back_url = LOGIN_RET_RENT;
		}

		//自動ログイン用TO書籍url戻先の既定値
		if(back_url.equals("")) { back_url = getString(R.string.papy_server) + getString(R.string.path_top); }

		// The no-title window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_login);

		// setViews has to run first because setListeners attaches to the views it finds.
		setViews();
		setListeners();

		//ログイン設定読み込み
		PapyDBAdapter adapter = new PapyDBAdapter(this.getApplicationContext());
		adapter.open();
		// The cursor is closed before the adapter, and setViewSetting below depends on
		// login_setting being loaded here.
		Cursor cursor = adapter.getUserData();
		login_setting = PapyDBManager.convertCursorToLoginSetting(this, cursor);
		cursor.close();

		adapter.close();

		setViewSetting();
	}


	/**
	 * Viewの取得
	 */
	private void setViews(){
		edit_text_mail = (EditText) findViewById(R.id.SettingLoginEdtiView_mail);
		edit_text_pass = (EditText) findViewById(R.id.SettingLoginEdtiView_pass);

		button_back = (Button) findViewById(R.id.SettingLoginButton_back);
		button_login = (Button) findViewById(R.id.SettingLoginButton_login);
		button_join = (Button) findViewById(R.id.SettingLoginButton_join);
		button_unknown_pass = (Button) findViewById(R.id.SettingLoginButton_unknown_pass);

		check_box_mail = (CheckBox) findViewById(R.id.SettingLoginCheckBox_mail);
		check_box_pass = (CheckBox) findViewById(R.id.SettingLoginCheckBox_pass);
	}

	/**
	 * 各Viewのリスナーの取得&設定
	 */
	private void setListeners(){
		button_back.setOnClickListener(new SettingButtonClickListener());
		button_login.setOnClickListener(new SettingButtonClickListener());
		button_join.setOnClickListener(new SettingButtonClickListener());
		button_unknown_pass.setOnClickListener(new SettingButtonClickListener());

		// The keyboard's done action on the password field starts the same login as the button;
		// returning true consumes every editor action, including ones other than done.
		edit_text_pass.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					doLogin();
				}
				return true;
			}
		});
	}

	/**
	 * Buttonのリスナークラス
	 *
	 */
	private class SettingButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// One listener class serves all four buttons and dispatches on the clicked view's id.
			if(v.getId() == R.id.SettingLoginButton_back){
				finish();
			}else if(v.getId() == R.id.SettingLoginButton_login){
				doLogin();
			}
			else if(v.getId() == R.id.SettingLoginButton_join){
				// Sign-up and forgotten-password pages open in the web viewer only after the user
				// confirms in startWebviewCheckDialog.
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET, getString(R.string.url_join_ent));
			}
			else if(v.getId() == R.id.SettingLoginButton_unknown_pass){
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET, getString(R.string.url_forget));
			}
		}

	}

	/**
	 * 画面への設定値の反映
	 */
	private void setViewSetting(){
		check_box_mail.setChecked(login_setting.getSaveId());
		check_box_pass.setChecked(login_setting.getSavePass());

		// Each field is left empty when the stored value is empty, the key is null, or decryption
		// fails.
		edit_text_mail.setText(getDecryption(login_setting.getIdEnc()));
		edit_text_pass.setText(getDecryption(login_setting.getPassEnc()));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The checkbox states are saved first; setNewKey then runs before both values are
		// encrypted, so the ID and password are stored under the same key before the whole setting
		// is written to the database.
		login_setting.setSaveId(check_box_mail.isChecked());
		login_setting.setSavePass(check_box_pass.isChecked());

		PapyLoginSettingManager.setNewKey(login_setting);

		login_setting.setIdEnc(getEncryption(edit_text_mail.getText().toString()));
		login_setting.setPassEnc(getEncryption(edit_text_pass.getText().toString()));

		PapyLoginSettingManager.setSettingDataDB(this.getApplicationContext(), login_setting);
	}

	/**
	 * ISO-8859-1 maps each byte to one char and back, so cipher bytes survive the round trip
	 * through String; returns "" when there is no key or encryption throws.
	 */
	private String getEncryption(String input){
		Key key = login_setting.getKey();
		if(key == null) return "";
		String result = "";
        try {
        	byte[] enc = PapyEncryptor.encrypt(input.getBytes("iso-8859-1"), login_setting.getKey());
        	result = new String(enc, "iso-8859-1");
        } catch (GeneralSecurityException e) {
        	e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
		return result;
	}

	private String getDecryption(String input){
		// Empty input returns "" before the key is checked.
		int len = input.length();
		if(len < 1) return "";
		if(login_setting.getKey() == null) return "";
		String result = "";
        try {
            byte[] dec = PapyEncryptor.decrypt(input.getBytes("iso-8859-1"), login_setting.getKey());
            result = new String(dec, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (GeneralSecurityException e) {
        	e.printStackTrace();
        }
		return result;
	}

	/**
	 * With the SET code the page is the server top page; any other code passes an empty URL, which
	 * the dialog does not send.
	 */
	private void startWebviewCheckDialog(int url_code){
		String set_url = "";
		if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){
			set_url = getString(R.string.papy_server) + getString(R.string.path_top);
		}
		startWebviewCheckDialog(url_code, set_url);
	}

	/**
	 * The positive button opens WebViewerPapyless, adding SET_URL only for the SET code; the
	 * negative button just closes the dialog.
	 */
	private void startWebviewCheckDialog(final int url_code, final String set_url) {
		String msg = getString(R.string.com_msg_st_browser);

		AlertDialog.Builder bld = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		bld.setTitle(getString(R.string.pg_dialog_confirm));
		bld.setMessage(msg);

		bld.setPositiveButton(getString(R.string.pg_webview_start_blowser), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){
					Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
					intent.putExtra("SET_URL", set_url);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", url_code);
					startActivity(intent);
				}
			}
		});

		bld.setNegativeButton(getString(R.string.pg_webview_stblow_back), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface which, int whichButton) {
			}
		});
		bld.setCancelable(true);
		login_alertDlg = bld.create();
		login_alertDlg.show();

		// "titleDivider" is looked up among platform ids and may be absent, so it is recolored
		// only when found.
		Resources rs = this.getResources();
		int IDivierId = rs.getIdentifier("titleDivider", "id", "android");
		View title_divier = login_alertDlg.findViewById(IDivierId);
		if (title_divier != null) {
			title_divier.setBackgroundColor(rs.getColor(R.color.renta_primary));
		}
	}

	/**
	 *
	 * @return false:入力エラーまたはネットワークエラー
	 */
	private boolean doLogin(){

		String mail = edit_text_mail.getText().toString();
		String pass = edit_text_pass.getText().toString();

		//ネットワークのチェック
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	if(activeNetwork == null){
    		Log.d(TAG, "no network:");
    		alertLoginFailer(LOGIN_ERR_NO_CONNECT_SERVICE);
    		return false;
    	}
    	else if((activeNetwork.getState() != NetworkInfo.State.CONNECTED) && (activeNetwork.getState() != NetworkInfo.State.UNKNOWN)){
    		Log.d(TAG, "not connected:");
    		alertLoginFailer(LOGIN_ERR_NO_CONNECTED);
    		return false;
    	}

		// The ID is checked before the password, so at most one input alert is shown; true is
		// returned only when the task has been started.
		if(mail.length() < 1){
			alertLoginFailer(LOGIN_ERR_INPUT_ID);
		}
		else if(pass.length() < 1){
			alertLoginFailer(LOGIN_ERR_INPUT_PASS);
		}
		else{
			AsyncLogin async = new AsyncLogin(SettingLoginActivity.this);
			async.execute(mail, pass);
			return true;
		}

		return false;
	}

	/**
	 * ログイン時の入力エラーまたはネットワークエラーのアラートダイアログの表示
	 * @param code エラーコード
	 */
	private void alertLoginFailer(int code){
		// A code outside the five listed shows the title with no message.
		AlertDialog.Builder ald = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		ald.setTitle(getString(R.string.pg_login_err_dlg_title));

		if(code == LOGIN_ERR_INPUT_ID){
			ald.setMessage(getString(R.string.pg_login_err_input_id));
		}else if(code == LOGIN_ERR_INPUT_PASS){
			ald.setMessage(getString(R.string.pg_login_err_input_pass));
		}else if(code == LOGIN_ERR_NO_CONNECT_SERVICE){
			ald.setMessage(getString(R.string.pg_login_err_network1));
		}else if(code == LOGIN_ERR_NO_CONNECTED){
			ald.setMessage(getString(R.string.pg_login_err_network2));
		}else if(code == LOGIN_ERR_FAILER){
			ald.setMessage(getString(R.string.pg_login_err_def));
		}

		ald.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		login_alertDlg = ald.create();
		login_alertDlg.show();

		Resources rs = this.getResources();
		int IDivierId = rs.getIdentifier("titleDivider", "id", "android");
		View title_divier = login_alertDlg.findViewById(IDivierId);
		if (title_divier != null) {
			title_divier.setBackgroundColor(rs.getColor(R.color.renta_primary));
		}
	}

	/**
	 * Joins the Set-Cookie lines with a newline after each; an empty list leaves cookiestr "".
	 */
	private void setCookie(List<String> cookies){
		cookiestr = "";

		for(String cookie : cookies){
			cookiestr += cookie + "\n";
		}

	}

	/**
	 * CLEAR_TOP drops activities above an existing viewer, and finish closes this screen so back
	 * does not return to it.
	 */
	private void startWebView(){
		Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SET_COOKIE", cookiestr);
		if(back_url.length() > 0){
			intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
			intent.putExtra("SET_URL", back_url);
		}
		startActivity(intent);

		finish();
	}

/***************************************************************************************************/
//	AsyncTaskのクラス
/***************************************************************************************************/

	public class AsyncLogin extends AsyncTask<String, Void, List<String>>implements DialogInterface.OnCancelListener {

        /**
         * Log tag separate from the activity's TAG.
         */
        private String TAG_PAPY = "__PapyApp__";

        private	ProgressDialog dialog;
        private Context context;
        private ArrayList<String> mLoginCookies;
        /**
         * Written in doInBackground and read in onPostExecute to choose between the error alert
         * and the web viewer.
         */
        private boolean flg_login_success = false;

        public AsyncLogin(Context context) {
        	this.context = context;
        }

        /**
         * ダイアログの表示を行う
         * メインスレッドから呼ばれる
         * Called before doInBackground()
         */
        @Override
        protected void onPreExecute() {
        	Log.d(TAG_PAPY, "onPreExecute" );
        	super.onPreExecute();

            // The dialog is cancelable; cancelling it calls onCancel, which cancels this task.
            dialog = new ProgressDialog(context);
            dialog.setTitle("Sign in");
            dialog.setMessage(SettingLoginActivity.this.getString(R.string.pg_now_logging));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this);
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.show();
        }

        /**
         * ログイン処理を別スレッドで行う
         * Called while doInBackground()
         */
        @Override
        protected List<String> doInBackground(String... param) {

        	// param[0] is the mail and param[1] the password, in the order given to execute() in
        	// the activity's doLogin.
        	if(doLogin(param[0], param[1])){
            	Log.d(TAG_PAPY, "login sccess" );
                dialog.setProgress(100);
                dialog.dismiss();
                flg_login_success = true;
        	}
        	else{
                flg_login_success = false;
        		Log.d(TAG_PAPY, "login error");
        	}
        	// The cookie list is returned even on failure, but onPostExecute only uses it on
        	// success.
        	return mLoginCookies;
        }

        /**
         * 非同期処理が終了したら呼ばれる
         * Called after doInBackground()
         */
        @Override
        protected void onPostExecute(List<String> result) {
        	super.onPostExecute(result);
            dialog.setProgress(100);
            dialog.dismiss();
            // Exceptions, a status other than 200 or 201, a missing USC1 and a USC1 of "off" all
            // end here as LOGIN_ERR_FAILER.
            if(!flg_login_success){
    			alertLoginFailer(LOGIN_ERR_FAILER);
            }
            else{
            	setCookie(result);
        		startWebView();
            }
        }

        /**
         * ログインリクエストを送信し、USC1クッキーを確認する
         * return true:成功
         * return false:エラー
         */
        private boolean doLogin(String mail, String pass){
        	boolean rslt;
        	int response_code;
            //USC1クッキーの値
           	String data_chk = null;
        	// Starts at the no-match result; it is replaced only when a USC1 cookie arrives.
        	int result_st = PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH;

        	rslt = false;
    		String urlString = context.getString(R.string.url_login);
    		String useragent = userAgentString;

    		// A new list on each attempt, so cookies from an earlier try are not resent.
    		mLoginCookies = new ArrayList<String>();

    	    HttpsURLConnection urlConn = null;
    		try {
    			// URLを設定
    			URL url = new URL(urlString);

    			// URLに接続
    			urlConn = (HttpsURLConnection) url.openConnection();

    			// 接続に使用するメソッドを設定(POST)
    			urlConn.setRequestMethod("POST");
    			urlConn.setDoOutput(true);
    			// The request starts with a fixed cookie set that includes USC1=off, so success
    			// depends on the response setting USC1 to another value.
    			urlConn.setRequestProperty("Cookie", "chk=0; USC1=off; rbc=1002;");
    			//付加的な情報（Httpヘッド情報）
    			urlConn.setRequestProperty("User-Agent", useragent);
    		    // POSTメソッドでデータを送る
    			String postData =   "mode=std&"
    							+	"id=" + URLEncoder.encode(mail, "UTF-8") + "&"
    							+	"pw=" + URLEncoder.encode(pass, "UTF-8");

    			// The body holds only URL-encoded ASCII text, so the writer's default charset does
    			// not change it.
    			OutputStreamWriter outStream = new OutputStreamWriter(urlConn.getOutputStream());
    			outStream.write(postData);
    			outStream.close();

    	    	//Httpレスポンスコード取得
    			response_code = urlConn.getResponseCode();

    	    	// ステータスコードが200または201の場合のみ処理する
    			if (response_code == 200 || response_code == 201) {

    				ArrayList<String> arr_cookie_login = new ArrayList<String>();

    		    	//Cookie確認
    				List<String> list;

    		    	// Every Set-Cookie header line is kept in mLoginCookies unchanged; the parsing
    		    	// below only extracts the name and value.
    		    	list = urlConn.getHeaderFields().get("Set-Cookie");
    		    	// 200 with no Set-Cookie: no USC1, so the login fails below
    		    	if(list == null) list = new ArrayList<String>();
    		    	String arr_elm[];

    		    	for(String strItem : list){
    		    		mLoginCookies.add(strItem);
    		    		String strReturn = strItem;
    		    		String strValue = "";

    		    		// The part before the first ';' is split at its first '=', e.g. "USC1=abc;
    		    		// path=/" gives name "USC1" and value "abc"; a line with no '=' keeps the
    		    		// whole part as the name and an empty value.
    		    		if(strReturn.contains(";")) {
    		    			arr_elm = strReturn.split(";");
    		    			strReturn = arr_elm[0];
    		    			if(strReturn.contains("=")){
			    				arr_elm = strReturn.split("=", 2);
			    				strReturn = arr_elm[0];
			    				strValue = arr_elm[1];
			    			}
		    			}
		    			else if(strReturn.contains("=")){
		    				arr_elm = strReturn.split("=", 2);
		    				strReturn = arr_elm[0];
		    				strValue = arr_elm[1];
		    			}

    		    		// クッキー名重複登録排除
    		    		if(!arr_cookie_login.contains(strReturn)) arr_cookie_login.add(strReturn);

		    			//保存済みUscと切り替わった場合にはプッシュ送信サービスを開始する
		    			if(strReturn.equalsIgnoreCase("USC1")){
		                	// The stored USC value is compared with the new one; a new login or a
		                	// mismatch saves the new value before the push service starts.
		                	PapyNotifyData notify_data = PapyNotifyDataManager.getNotifyData(SettingLoginActivity.this.getApplicationContext());
		                	result_st = PapyNotifyDataManager.checkUsc(notify_data.getUsc(), strValue);

		                	if((result_st == PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN)
		                		|| (result_st == PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH)){
		                		//USC値を保存
		                		PapyNotifyDataManager.saveUscData(SettingLoginActivity.this.getApplicationContext(), strValue);
		                		//send push
		            			Log.d(TAG,"SendPush:service_start");
		                		Intent sendPushService = new Intent(SettingLoginActivity.this.getApplicationContext(), PapySendPushDataIntentService.class);
		    	            	startService(sendPushService);
		                	}

		                	// If several USC1 headers arrive, the last one decides the result.
		                	data_chk = strValue;
		    			}

    		    	}

    		    	// Intent cookies whose names the server did not set, other than USC1, are
    		    	// appended as cookie strings with a root path and a fixed domain, e.g.
    		    	// "papy_ret=x" becomes "papy_ret=x;path=/;domain=...".
    		    	int listsize = arr_intent_cookie.size();
    		    	for(int i=0; i<listsize; i++){
    		    		String s = arr_intent_cookie.get(i);
    		    		String[] s2 = s.split("=", 2);
    		    		s2[0] = s2[0].trim();
    		    		s2[1] = s2[1].trim();
    		    		if(!arr_cookie_login.contains(s2[0])){
    		    			if(!s2[0].equals("USC1")){
	    						String strcookie = s2[0] + "=" + s2[1] + ";path=/;domain=" + ".alteza.com";
	    						mLoginCookies.add(strcookie);
    		    			}
    		    		}
    		    	}

    		    	// Success needs a non-empty USC1 value other than "off"; "off" means the
    		    	// server kept the logged-out state sent in the request.
    		    	if((data_chk != null) && (data_chk.length() >= 1)){
    		    		rslt = true;
    		    		if(data_chk.equals("off")){
    		    			rslt = false;
    		    			Log.d(TAG, "logout");
    		    		}
    		    	}else{
    		    		Log.d(TAG, "none USC1");
    		    	}

    			}

    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (ProtocolException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally{
    			// The connection is released in finally, whether the request succeeded or threw.
    			if(urlConn != null) urlConn.disconnect();
    		}
    		// Any exception leaves rslt false, so the caller shows the generic failure alert.
    		return rslt;
        }

        /**
         * After cancel() AsyncTask calls onCancelled instead of onPostExecute, so the progress
         * dialog is closed here.
         */
        @Override
        protected void onCancelled() {
        	Log.d(TAG_PAPY, "onCancelled" );
            dialog.dismiss();
        }

        protected void onPostExecute(Long result) {
        	Log.d(TAG_PAPY, "onPostExecute - " + result);
            dialog.dismiss();
        }

        /**
         * Runs when the user cancels the progress dialog; cancel(true) also interrupts the worker
         * thread if it is still in the request.
         */
        @Override
        public void onCancel(DialogInterface arg0) {
        	Log.d(TAG_PAPY, "Dialog onCancell... calling cancel(true)");
            AsyncLogin.this.cancel(true);
        }
    }

}
