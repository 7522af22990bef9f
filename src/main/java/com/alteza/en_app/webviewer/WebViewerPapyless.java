/*
 * Hosts the service's web pages in a WebView, inside a screen with a top bar, a bottom tab bar and
 * a left drawer menu. onCreate picks the start URL, either from a custom-scheme deep link or from
 * the URL_CODE extra. onResume rebuilds views, listeners and the drawer on every pass, applies
 * cookies that were handed over, and creates and loads the WebView only on the first pass. The
 * WebViewClient sorts each navigation: billing, download and reader URLs go to other activities;
 * foreign schemes and listed external hosts go out of the app or to a dialog; login pages open the
 * app's login screen; and account pages are reloaded with notification headers. The static flag
 * flg_read, set by chk_flg_read, decides whether the menus hide for reading, and the static
 * bottom-bar layouts are shared with the nested PapyWebView.
 */
package com.alteza.en_app.webviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.adjust.sdk.AdjustBridge;
import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.billing.BillingActivity;
import com.alteza.en_app.billing.PapyBillingManager;
import com.alteza.en_app.bookshelf.BookListActivity;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyAppDataManager;
import com.alteza.en_app.common.PapyAppLogManager;
import com.alteza.en_app.common.PapyLog;
import com.alteza.en_app.common.PapyUserData;
import com.alteza.en_app.common.PapyUserDataManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.bookdata.BookDataManager;
import com.alteza.en_app.data.download.DLStartActivity;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.track.TrackLogManager;
import com.alteza.en_app.help.HelpActivity;
import com.alteza.en_app.notify.PapyNotifyData;
import com.alteza.en_app.notify.PapyNotifyDataManager;
import com.alteza.en_app.notify.PapySendPushDataIntentService;
import com.alteza.en_app.setting.AboutAppActivity;
import com.alteza.en_app.setting.SettingActivity;
import com.alteza.en_app.setting.SettingLoginActivity;
import com.alteza.en_app.setting.SettingMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewerPapyless extends PapyBaseActivity {

	static private final String TAG = WebViewerPapyless.class.getSimpleName();

	//menue item type
	/** 見出しバー */
	static private final int LMENUE_BAR1        = 0; 
	/** 画面遷移 */
	static private final int LMENUE_INTENT   = 1; 
	/** 機能 */
	static private final int LMENUE_FUNC     = 2;
	/** 本 */
	static private final int LMENUE_BOOK     = 3; 
	
	//menue item id
	/** 情報バー。 */
	static private final int LMENUE_ID_BAR          = 0; 
	/** ブックリスト */
	static private final int LMENUE_ID_BOOKLIST   = 1; 	
	/** 本棚 */
	static private final int LMENUE_ID_SHELFLIST     = 2; 
	/** ヘルプ */
	static private final int LMENUE_ID_SHOWHELP  = 3; 
	/** ストア */
	static private final int LMENUE_ID_SHOP  = 4; 
	/** レンタル */
	static private final int LMENUE_ID_RENT     = 5;    
	/** 無料作品 */
	static private final int LMENUE_ID_FREE = 6; 
	/** 本棚 */
	static private final int LMENUE_ID_SHELF     = 7; 

	/** 設定 */
	static private final int LMENUE_ID_SETTINGS     = 8; 
	/** アプリ終了 */    
	static private final int LMENUE_ID_END  = 9; 
	/** 本 */    
	static private final int LMENUE_ID_BOOK  = 10; 
	/** 本無し */    
	static private final int LMENUE_ID_BOOKNONE  = 11; 
	
	/** メニューリードクリア */       
	static private final int LMENUE_ID_READ_CLEAR  = 12; 
	/** ログイン */       
	static private final int LMENUE_ID_LOGIN  = 13; 
	/** 入会 */       
	static private final int LMENUE_ID_JOIN  = 14; 
	/** web help */    
	static private final int LMENUE_ID_WEBHELP  = 15; 
	/** support */    
	static private final int LMENUE_ID_SUPPORT  = 16; 
	/** about app */    
	static private final int LMENUE_ID_ABOUTAPP  = 17; 
	/** 設定TOP */       
	static private final int LMENUE_ID_SETTOP  = 19; 
	 /** ヘルプ */
	static private final int LMENUE_ID_INTHELP = 20; 
	/** マイページ */    
	static private final int LMENUE_ID_MYPAGE  = 21; 
	 /** ポイントヘルプ */
	static private final int LMENUE_ID_POINT_HELP = 22; 
	 /** ポイント購入 */
	static private final int LMENUE_ID_POINT_BUY = 23; 
	
	/**
	 * Static, so one value is shared by every instance and can be read by the static nested
	 * PapyWebView. chk_flg_read clears it and sets it true only for reader-host URLs. True hides
	 * the menus and stops touches from bringing the bottom bar back.
	 */
	static private boolean flg_read = false;

	/**
	 * Static, like the two bottom layouts: each getViews call overwrites these with the views of
	 * the instance being resumed, so webMenuwOn and bottomMenueVisible act on whichever screen
	 * last ran getViews.
	 */
	static private LinearLayout layout_top = null;
	/**
	 * Intent extra names. SET_COOKIE, SET_URL and URL_CODE are read in onCreate, and URL_CODE
	 * decides the start page when no deep link is given.
	 */
	public static final String WEB_VIEW_INTENT_FROM = "INTENT_FROM";
	public static final String WEB_VIEW_INTENT_FROM_VAL_NOTIFY = "from_notify";
	public static final String WEB_VIEW_SET_COOKIE_NAME = "SET_COOKIE";
	public static final String WEB_VIEW_URL_SET_NAME = "SET_URL";
	public static final String WEB_VIEW_URL_CODE_NAME = "URL_CODE";
	/**
	 * Values for the URL_CODE extra; they are not in numeric order. onCreate maps each one to a
	 * start URL. A code without a branch there, such as TOP or INFO, or a missing extra, loads the
	 * top page and writes the fallback track log. FREE maps to the url_buy_sel string resource.
	 */
	public static final int WEB_VIEW_URL_CODE_TOP = 1;//TOP
	public static final int WEB_VIEW_URL_CODE_LIBRARY = 2;//ライブラリ
	public static final int WEB_VIEW_URL_CODE_HELP = 3;//ヘルプ
	public static final int WEB_VIEW_URL_CODE_HELP_TOP = 7;//ヘルプ webhelp
	public static final int WEB_VIEW_URL_CODE_MAIL = 4;//お問い合わせ
	public static final int WEB_VIEW_URL_CODE_SET = 5;//指定URL
	public static final int WEB_VIEW_URL_CODE_MYPAGE = 8;//マイページ
	public static final int WEB_VIEW_URL_CODE_FREE = 6;//無料作品

	/** ポイントヘルプ */
	public static final int WEB_VIEW_URL_CODE_POINT_HELP = 10;//ポイント help
	/** ポイント購入 */
	public static final int WEB_VIEW_URL_CODE_POINT_BUY = 11;//ポイント購入

	public static final int WEB_VIEW_URL_CODE_INFO = 9;//お知らせ

	/**
	 * Commands for show_billing_repost_dialog. FIND_FLG starts the message with the
	 * unprocessed-payment text; any other value uses the manual-check text.
	 */
	private static final String REPOST_TYPE_FIND_FLG = "find_flg";
	private static final String REPOST_TYPE_MANUAL = "manual";
	
	static private LinearLayout bottom_layout = null;
	static private LinearLayout bottom_pull_layout = null;
	/**
	 * Created in the first onResume only. Later resumes find it non-null and only recompute the
	 * reading state, so the current page is not reloaded.
	 */
	private PapyWebView webView = null;
	private boolean mIsFailure = false;
	private ProgressBar reload_progress_bar;
	private Button back_button;
	private Button shop_button;
	private ImageView shop_button_image;
	private Button cloud_button;
	private ImageView cloud_button_image;
	private Button setting_button;
	private ImageView setting_button_image;
	private ImageButton pull_button;
	private Button forward_button;
	private Button reload_button;
    /**
     * Filled by setBookDataManager from the local database; onResume uses it only to see whether
     * any EPUB book exists.
     */
    private BookDataManager book_data_manager;
    private ArrayList<BookData> book_data_array;
    private ArrayList<String> book_data_array_epub;
    private String failure_url = "";
    
    private DrawerLayout mDrawer;
    private ListView mDrawerList;
    /**
     * Replaced by a new list in setLeftMenue. The drawer click listener reads this field by
     * position, so it must stay the same list that the current adapter shows.
     */
    private ArrayList<LeftMenueData> left_menue_items = new ArrayList<LeftMenueData>();  
    private LeftMenueAdaptor left_adaptor;

    /**
     * The initializer is always replaced in onCreate; the chosen URL is loaded once, when onResume
     * creates the WebView.
     */
    private String show_url = "https://www.alteza.com";
    private int set_url_code = WEB_VIEW_URL_CODE_TOP;
    /**
     * Newline-separated cookies from the SET_COOKIE extra. It stays null when the activity was
     * started through another component name, and onResume empties it after applying it.
     */
    private String cookie_str;
    /**
     * Set true when the client stops the WebView to hand a URL elsewhere, and reset at the start
     * of each shouldOverrideUrlLoading call that gets past the billing checks. While it is true,
     * the reading checks keep the menus shown.
     */
    private boolean flg_stop_webview_loading = false;
	/**
	 * Stays -1 until onPageStarted classifies a page; onResume saves it again only when it is
	 * positive.
	 */
	private int last_tab = -1;
	private String last_send_track = "";
	/**
	 * Cached notification data, read again from PapyNotifyDataManager before each use that needs
	 * current values; onPageFinished compares its stored USC with the USC1 cookie.
	 */
	private PapyNotifyData notify_data = new PapyNotifyData();
	/**
	 * Starts true when a USC is already stored; cookies handed over with SET_COOKIE clear it
	 * again. While it is true, the USC1 cookie check in onPageFinished is skipped.
	 */
	private boolean flg_checked_usc = false;

	/**
	 * Reads the extras and chooses the start URL. Views are only looked up in onResume, which runs
	 * after setContentView has been called here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
		// A stored USC means a login was seen before. With one, the push service is started again
		// when a send is pending and a device token exists, or when a first-login send is pending
		// whether or not a token exists. Without one, onPageFinished reads the USC1 cookie later.
		if(notify_data.getUsc().length() == 0){
			flg_checked_usc = false;
		}else{
			flg_checked_usc = true;
			if((notify_data.getFlgNotSend() && notify_data.getDevToken().length() > 0)
					|| notify_data.getFlgFirstLoginSend()
					|| (notify_data.getFlgFirstLoginSend() && notify_data.getDevToken().length() > 0)){
				Intent intent = new Intent(getApplicationContext(),
						PapySendPushDataIntentService.class);
				startService(intent);
			}
		}
		
		// Most page URLs are the papy_server resource plus a path resource. The point-buy,
		// point-retail and my-page values are taken whole from resources, and the help-top path is
		// fixed in code.
		String papy_server = getString(R.string.papy_server);
		String WEB_VIEW_URL_TOP = papy_server+getString(R.string.path_top); 
		String WEB_VIEW_URL_TOP_BROWSER = papy_server+getString(R.string.path_top_browser); 
		String WEB_VIEW_URL_LIBRARY = papy_server+getString(R.string.path_rent)+"?rct=2&rbc=1002";
		String WEB_VIEW_URL_HELP = papy_server+getString(R.string.path_help);
		String WEB_VIEW_URL_POINT_BUY = getString(R.string.url_buy_sel); 
		String WEB_VIEW_URL_MYPAGE = getString(R.string.url_mypage); 
		
		String WEB_VIEW_URL_MAIL = papy_server+getString(R.string.path_inquiry); 
		String WEB_VIEW_URL_INFO = papy_server+getString(R.string.path_list); 
		
		String WEB_VIEW_URL_POINT_HELP = papy_server+getString(R.string.path_point_help);
		String WEB_VIEW_URL_POINT_BUY_RETAIL = getString(R.string.path_point_buy); 
		String WEB_VIEW_URL_HELP_TOP = papy_server+"/renta/sc/frm/page/help/help.htm"; 
		
		show_url = WEB_VIEW_URL_TOP;
		
		Intent intent = getIntent();
		String intentURI_str = "";
		// Only the in-app-messaging scheme counts as a deep link. Any other scheme leaves
		// intentURI_str empty, and then the URL_CODE extra decides the page.
		String scheme = intent.getScheme();//scheme名
		String check_scheme = "alteza-in-app-messaging";
		if (scheme!=null&&scheme.equals(check_scheme)) {
			Uri uri = intent.getData();
		   if (uri != null) {
		   	String deep_link = uri.toString();
		   	// パス先頭の "/" を残して付け替える
		   	if(deep_link.startsWith(check_scheme+"://renta/sc/ssl/")){
			   // Cutting the scheme plus ":/" (25 characters) keeps the path's leading slash:
			   // "<scheme>://renta/sc/ssl/x" becomes "/renta/sc/ssl/x" and is joined to the secure
			   // host. Links under renta or cnt go to the main host. Links under any other path
			   // give no URL and fall back to URL_CODE.
			   intentURI_str = "https://secure.alteza.com"
					   			+ deep_link.substring((check_scheme+":/").length());
		   	}else if(deep_link.startsWith(check_scheme+"://renta/")
		   			|| deep_link.startsWith(check_scheme+"://cnt/")){
			   intentURI_str = "https://alteza.com"
					   			+ deep_link.substring((check_scheme+":/").length());
		   	}
		   }
		}
		
		// A missing extra gives the TOP code.
		set_url_code = intent.getIntExtra(WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_TOP);
		show_url = WEB_VIEW_URL_TOP;

		if (intentURI_str != null && ! intentURI_str.isEmpty()) {
			//intentURI_strを設定
			show_url = intentURI_str;
		}else{
			// A deep link takes priority over the code. Only the library, my-page and free
			// branches and the fallback branch write a track log, each with its own code; help,
			// mail, the point pages and SET write none.
			if (set_url_code == WEB_VIEW_URL_CODE_LIBRARY){
				show_url = WEB_VIEW_URL_LIBRARY;
				TrackLogManager.writeTrackLog(
						getApplicationContext(),
						9, 
						"");
			}else if (set_url_code == WEB_VIEW_URL_CODE_HELP){
				show_url = WEB_VIEW_URL_HELP;
			}else if(set_url_code == WEB_VIEW_URL_CODE_HELP_TOP){
				show_url = WEB_VIEW_URL_HELP_TOP;
			}else if(set_url_code == WEB_VIEW_URL_CODE_MYPAGE){
				show_url = WEB_VIEW_URL_MYPAGE;
				TrackLogManager.writeTrackLog(
						getApplicationContext(),
						11, 
						"");
			}else if(set_url_code == WEB_VIEW_URL_CODE_FREE){
				show_url = WEB_VIEW_URL_POINT_BUY;
				TrackLogManager.writeTrackLog(
						getApplicationContext(),
						10, 
						"");
			}else if(set_url_code == WEB_VIEW_URL_CODE_MAIL){
				show_url = WEB_VIEW_URL_MAIL;
			}else if(set_url_code == WEB_VIEW_URL_CODE_POINT_BUY){
				show_url = WEB_VIEW_URL_POINT_BUY_RETAIL;
			}else if(set_url_code == WEB_VIEW_URL_CODE_POINT_HELP){
				show_url = WEB_VIEW_URL_POINT_HELP;
			}else if(set_url_code == WEB_VIEW_URL_CODE_SET){
				// The SET_URL value is used only when isServiceUrl accepts it; a null or rejected
				// value leaves the top page in place.
				String temp_url = intent.getStringExtra(WEB_VIEW_URL_SET_NAME);
				if (temp_url!=null && isServiceUrl(temp_url)) {
					show_url = temp_url;
				}
			}else{
				TrackLogManager.writeTrackLog(
						getApplicationContext(),
						8, 
						"");
			}
				
		}

		TrackLogManager.startAsyncTrack(getApplicationContext());

		// Cookies come only from the app's own screens, not through the deep-link alias that other
		// apps can start.
		if (WebViewerPapyless.class.getName().equals(intent.getComponent().getClassName())) {
			cookie_str = intent.getStringExtra(WEB_VIEW_SET_COOKIE_NAME);
		}
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_webview); 
		// The sync manager must exist before onResume and onPause call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		// The check runs at every creation, before the first page loads. Confirming the dialog
		// opens BillingActivity with a repost request.
		if ( PapyBillingManager.is_exists_billing_flag(getApplicationContext()) ) {
			PapyLog.elog_debug(TAG, "biling flag is exists");
			// 決済画面を表示する場合は確認ダイアログを出さない
			if (! show_url.contains("/175/sc/")) {
				show_billing_repost_dialog(REPOST_TYPE_FIND_FLG);
			}
		}
	}


    @Override
    protected void onResume() {
        // Runs on every return to the screen. Views, listeners and the drawer adapter are rebuilt
        // each time, while the WebView is configured and loaded only on the first pass.
        super.onResume();
        
        Intent intent = new Intent();
        intent.putExtra("123", "123");
        // RESULT_OK with this extra is set on each resume, so a caller that started the screen for
        // a result gets OK unless a later setResult replaces it.
        setResult(RESULT_OK, intent);
        
    	// One-time check guarded by a stored flag. When the flag is 0, the database is read; if
    	// any EPUB book exists, the bookshelf opens and this activity finishes. The flag is saved
    	// as 1 in both cases, so later resumes skip the check.
    	if(PapyDataManager.getChkEpubExists(getApplicationContext()) == 0){
    		setBookDataManager();
    		if(book_data_manager.getEpubBookData().size() != 0){
    			Intent intent_start = new Intent(getApplicationContext(), BookshelfActivity.class);
    			startActivity(intent_start);
    			PapyDataManager.saveChkEpubExists(getApplicationContext(),1);
    			finish();
    		}
    		PapyDataManager.saveChkEpubExists(getApplicationContext(), 1);
    	}

        // getViews must run before setListners and webMenuwOn, which use the fields it fills.
        getViews();
        setListners();
        
        // setListViwListner needs mDrawerList, so the drawer lookups come first. setLeftMenue then
        // swaps in a filled list and a new adapter.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.left_menu_list);
        left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);         
        mDrawerList.setAdapter(left_adaptor);
     	setListViwListner();
        
        // Saves the tab of the page shown before the pause again, once a page has been classified.
        if (last_tab>0) {
			PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
		}
      	setLeftMenue();
      	
    	// The cookie extra holds newline-separated cookie strings, each set on the main www host.
    	// The check length > 1 skips null, empty and one-character values. Because this runs
    	// before the WebView block below, the first loadUrl already carries these cookies. The
    	// string is cleared so that later resumes do not apply it again, and the USC1 check of the
    	// next finished page reads the handed-over login. The sleep blocks the UI thread for one
    	// second.
    	if ( cookie_str != null && cookie_str.length() > 1){
			CookieManager.getInstance().setAcceptCookie(true);
			CookieSyncManager.getInstance().startSync();
			String[] item_array = cookie_str.split("\n");
			for(int i=0; i< item_array.length;i++){
				CookieManager.getInstance().setCookie("https://www.alteza.com", item_array[i]);
				CookieSyncManager.getInstance().sync();
			}			
			SystemClock.sleep(1000);

			cookie_str = "";
			flg_checked_usc = false;
		}

        if (webView == null ){
            webView = (PapyWebView)findViewById(R.id.Webview_PapyWebView_main);  
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(myWebViewClient);                        
            // Grants the whole request when it includes protected-media playback. Any other
            // request goes to the default handler, which denies it.
            webView.setWebChromeClient(new WebChromeClient() {
                //API_VERSION 21未満の場合このコードは無視されます
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    String[] requestResources = request.getResources();
                    for (int i= 0; i<requestResources.length; i++){
                        if ( PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(requestResources[i])){
                            request.grant( requestResources );
                            return;
                        }
                    }
                    super.onPermissionRequest(request);
                }
            });

            // The two JavaScript interfaces take effect from the next page load, so they are added
            // before the first loadUrl at the end of this block.
            AdjustBridge.setWebView(webView);
            webView.addJavascriptInterface(AdjustBridge.getDefaultInstance(), "AdjustBridge");

            webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
			
			// History is empty before the first load; onPageStarted and onPageFinished enable
			// these buttons later from canGoBack and canGoForward.
			back_button.setEnabled(false);			
			forward_button.setEnabled(false);			

	        webView.requestFocus();
            //WebViewでUserAgentを変更する。
	        String user_agent, user_agent_new;
            // The app client name and version are added to the default user agent. For example,
            // the default string becomes "<default> <client name><version>". The unchanged default
            // is stored only when none is stored yet and it is longer than 5 characters.
            user_agent = webView.getSettings().getUserAgentString();
            user_agent_new = user_agent + " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this);
            webView.getSettings().setUserAgentString(user_agent_new);
            String temp_user_agent = PapyAppDataManager.getUA(getApplicationContext());
            if(temp_user_agent == null || temp_user_agent.length() < 1){
	            // UAを保存
            	if (user_agent.length() > 5) {
            		PapyAppDataManager.setUA(getApplicationContext(), user_agent);
            	}
            }
			WebSettings webSettings = webView.getSettings();

			// Page scripts, including the two bridges, need JavaScript, and DOM storage lets pages
			// keep local data. File access is turned off for the WebView.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);

			webSettings.setAllowFileAccess(false);

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

            // Setting a chrome client replaces the one set earlier; this one grants protected
            // media in the same way.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    String[] requestResources = request.getResources();
                    for (int i= 0; i<requestResources.length; i++){
                        if ( PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(requestResources[i])){
                            request.grant( requestResources );
                            return;
                        }
                    }
                    super.onPermissionRequest(request);
                }
            });

            // ズームイン・ズームアウトを有効にする
            webSettings.setBuiltInZoomControls(true);
            // ズーム操作時に画面上に出るボタン画像を表示しない
            webSettings.setDisplayZoomControls(false);

            // This is the only load of show_url; later resumes keep whatever page is showing.
            webView.loadUrl(show_url);
        }else{
		      // On later resumes, the current URL is checked without a dialog and the menus are
		      // shown in the loaded state (spinner hidden, refresh icon), unless the page is a
		      // reader page.
		      chk_flg_read(webView.getUrl(), "", false);
		      
		      if (flg_read && ! flg_stop_webview_loading) {
		    	  //読書中
		    	  webMenuwOn(false, true);
		      }else{
		    	  //読書中ではない
		    	  webMenuwOn(true, true);
		      }
        }
    }
    /**
     * Used during navigation. flg_loaded is false, so showing the menus also shows the spinner and
     * the stop icon.
     */
    private void	webMenuwOn(boolean menu_flg){
        webMenuwOn(menu_flg,false);
    }
    /**
     * menu_flg true shows the top and bottom bars and unlocks the drawer; flg_loaded then picks
     * between loading (spinner plus stop icon) and loaded (refresh icon). The reload click reads
     * the spinner's visibility to choose stop or reload. menu_flg false hides both bars and the
     * pull tab and locks the drawer closed.
     */
    private void	webMenuwOn(boolean menu_flg, boolean flg_loaded){
        if (menu_flg) {
            layout_top.setVisibility(View.VISIBLE);
            bottomMenueVisible(true);
            if(!flg_loaded){
                reload_progress_bar.setVisibility(View.VISIBLE);
                reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_close_clear));
            }else{
                reload_progress_bar.setVisibility(View.GONE);
                reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));
            }
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }else{
            layout_top.setVisibility(View.GONE);
            bottomMenueVisible(false);
            bottom_pull_layout.setVisibility(View.GONE);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startSync in onResume's cookie block.
        CookieSyncManager.getInstance().stopSync();        
    }

    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
    }
  
    /**
     * Fills the view fields from activity_webview, with the spinner hidden and the full bottom bar
     * shown. The static layouts are overwritten here.
     */
    private void getViews() {    
    	layout_top = (LinearLayout) findViewById(R.id.linearLayoutTop);
		
        reload_progress_bar = (ProgressBar) findViewById(R.id.WebView_Progress_reload);
        reload_progress_bar.setVisibility(View.GONE);

		back_button = (Button) findViewById(R.id.back_button);
        forward_button = (Button) findViewById(R.id.forward_button);
        reload_button = (Button) findViewById(R.id.reload_button);
        shop_button = (Button) findViewById(R.id.menue_shop_button);
        cloud_button = (Button) findViewById(R.id.menue_cloud_button);
        setting_button = (Button) findViewById(R.id.menue_setting_button);
		shop_button_image = (ImageView) findViewById(R.id.menue_shop_button_image);
		cloud_button_image = (ImageView) findViewById(R.id.menue_cloud_button_image);
		setting_button_image = (ImageView) findViewById(R.id.menue_setting_button_image);
        
        pull_button = (ImageButton) findViewById(R.id.menue_pull_menue_button);
        bottom_layout = (LinearLayout)findViewById(R.id.menue_bottom_linearLayout);
        bottom_pull_layout = (LinearLayout)findViewById(R.id.menue_bottom_linearLayout_pull);
    	bottomMenueVisible(true);
        
    }    
    
    /**
     * Each button gets its own ButtonClickListener. These listeners hold no state and dispatch on
     * the clicked view's id; the plain left-menu button is wired but does nothing.
     */
    private void setListners() {
    	
    	back_button.setOnClickListener(new ButtonClickListener());
    	Button lmenue_b = ((Button)findViewById(R.id.WebviewButton_lmenue));
    	lmenue_b.setOnClickListener(new ButtonClickListener());
    	
    	Button lmenue_b_papy = ((Button)findViewById(R.id.WebviewButton_lmenue_papy));
    	lmenue_b_papy.setOnClickListener(new ButtonClickListener());
        forward_button.setOnClickListener(new ButtonClickListener());
        reload_button.setOnClickListener(new ButtonClickListener());
        shop_button.setOnClickListener(new ButtonClickListener());
        cloud_button.setOnClickListener(new ButtonClickListener());
        pull_button.setOnClickListener(new ButtonClickListener());
        Button setting_button = ((Button)findViewById(R.id.menue_setting_button));
		setting_button.setOnClickListener(new ButtonClickListener());
		Button shelf_button = ((Button)findViewById(R.id.menue_library_button));
		shelf_button.setOnClickListener(new ButtonClickListener());


    }

    /**
     * Builds 18 rows in display order: 4 header bars (show_type 0, not touchable), each followed
     * by touchable entries (show_type 2, drawn with the plain text view). No row has an image name
     * or the book type, so getView hides the image on every row.
     */
    private void	setLeftMenue(){

        left_menue_items = new ArrayList<LeftMenueData>();  
        
        	left_menue_items.add(new LeftMenueData(
        			LMENUE_BAR1, 
        			LMENUE_ID_BAR, 
        			"", 
        			getString(R.string.sidem_account),
        			"",
        			0,
        			false) 
        			);
            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_JOIN, 
            		"", 
            		getString(R.string.sidem_join),
        			"",
        			2,
        			true)
                    );  
            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_LOGIN, 
            		"", 
            		getString(R.string.sidem_sign_in),
        			"",
        			2,
        			true) 
        			);

        left_menue_items.add(new LeftMenueData(
        		LMENUE_BAR1, 
        		LMENUE_ID_BAR, 
        		"", 
        		getString(R.string.sidem_menue),
    			"",
    			0,
    			false) 
    			);
        
            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_SHOP, 
            		"", 
            		getString(R.string.sidem_m_shop),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_RENT, 
            		"", 
            		getString(R.string.sidem_m_rent),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_FREE, 
            		"", 
            		getString(R.string.sidem_m_free),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_SHELF, 
            		"", 
            		getString(R.string.sidem_m_shelf),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_MYPAGE, 
            		"", 
            		getString(R.string.sidem_m_mypage),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_INTHELP, 
            		"", 
            		getString(R.string.sidem_help),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_BAR1, 
            		LMENUE_ID_BAR, 
            		"", 
            		getString(R.string.sidem_info),
        			"",
        			0,
        			false) 
        			);
            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_WEBHELP, 
            		"", 
            		getString(R.string.sidem_webhelp),
        			"",
        			2,
        			true) 
        			);

            	left_menue_items.add(new LeftMenueData(
            			LMENUE_INTENT, 
                		LMENUE_ID_SUPPORT, 
                		"", 
                		getString(R.string.sidem_support),
            			"",
            			2,
            			true) 
            			);
            
            	left_menue_items.add(new LeftMenueData(
            			LMENUE_INTENT, 
                		LMENUE_ID_ABOUTAPP, 
                		"", 
                		getString(R.string.sidem_about_app),
            			"",
            			2,
            			true) 
            			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
                		LMENUE_ID_POINT_HELP, 
                		"", 
                		getString(R.string.sidem_point_help),
            			"",
            			2,
            			true) 
            			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_BAR1, 
            		LMENUE_ID_BAR, 
            		"", 
            		getString(R.string.sidem_other),
        			"",
        			0,
        			false) 
        			);
            left_menue_items.add(new LeftMenueData(
            		LMENUE_INTENT, 
            		LMENUE_ID_SETTINGS, 
            		"", 
            		getString(R.string.sidem_m_settings),
        			"",
        			2,
        			true) 
        			);

            left_menue_items.add(new LeftMenueData(
            		LMENUE_FUNC, 
            		LMENUE_ID_END, 
            		"", 
            		getString(R.string.sidem_finish),
        			"",
        			2,
        			true) 
        			);
        
        // A new adapter on the new list replaces the one set in onResume, so the positions the
        // click listener reads from left_menue_items match the rows shown.
        left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);              
        mDrawerList.setAdapter(left_adaptor);
    }
    
    /**
     * Returns false only when the drawer list was not found. Otherwise it installs one listener
     * that looks up the clicked row by position.
     */
    private boolean setListViwListner() {
	     
        Log.d(TAG, "setListViwListner");

		if (this.mDrawerList==null) {
			return false;
		}
		this.mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) {
				LeftMenueViewholder lmenue_viewholder = (LeftMenueViewholder) view.getTag();

				LeftMenueData item = left_menue_items.get(position);
				String menue_name = item.menue_name;
				if(item.type == LMENUE_BOOK){
					// 本の項目は何もしない
				}else if(item.type == LMENUE_INTENT){
					mDrawer.closeDrawer(Gravity.LEFT);
					switch(item.menue_id){
					case LMENUE_ID_BOOKLIST:
						Intent intent_bookList = new Intent(getApplicationContext(), BookListActivity.class);
						startActivity(intent_bookList);
						break;
					case LMENUE_ID_MYPAGE:
						Intent intent_mypage = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_mypage.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_MYPAGE);
						startActivity(intent_mypage);
						break;
						
					case LMENUE_ID_INTHELP:
						Intent intent_help = new Intent(getApplicationContext(), HelpActivity.class);
						startActivity(intent_help);
						break;
						
					case LMENUE_ID_SETTINGS:
						Intent intent_settings = new Intent(getApplicationContext(), SettingActivity.class);
						startActivity(intent_settings);
						break;
						
					case LMENUE_ID_SHOP:
						Intent intent_shop = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_shop.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_TOP);
						startActivity(intent_shop);
						break;
						
					case LMENUE_ID_WEBHELP:
						Intent intent_web_help = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_web_help.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_HELP_TOP);
						startActivity(intent_web_help);
						break;
						
					case LMENUE_ID_RENT:
						Intent intent_rent = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_rent.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_LIBRARY);
						startActivity(intent_rent);
						break;
						
					case LMENUE_ID_FREE:
						Intent intent_free = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_free.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_FREE);
						startActivity(intent_free);
						break;
						
					case LMENUE_ID_SHELF:
						Intent intent_shelf = new Intent(getApplicationContext(), BookshelfActivity.class);
						startActivity(intent_shelf);
						break;
					case LMENUE_ID_LOGIN:
						Intent intent_login = new Intent(getApplicationContext(), SettingLoginActivity.class);
						startActivity(intent_login);
						break;
						
					// The join page goes through the SET code, so its fixed URL must pass
					// isServiceUrl in the new instance, or the top page is shown instead.
					case LMENUE_ID_JOIN:
						Intent intent_join = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_join.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_SET);
						String temp_url = "https://secure.alteza.com/renta/sc/ssl/join_ent.cgi";
						intent_join.putExtra(WEB_VIEW_URL_SET_NAME, temp_url);
						startActivity(intent_join);
						break;

					case LMENUE_ID_ABOUTAPP:
						Intent intent = new Intent(getApplicationContext(), AboutAppActivity.class);
						startActivity(intent);
						break;
						
					case LMENUE_ID_SUPPORT:
						Intent intent_support = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_support.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_MAIL);
						startActivity(intent_support);
						break;
					case LMENUE_ID_SETTOP:
						Intent intent_settop = new Intent(getApplicationContext(), SettingMainActivity.class);
						startActivity(intent_settop);
						break;
					case LMENUE_ID_POINT_BUY:
						Intent intent_buy = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_buy.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_POINT_BUY);
						startActivity(intent_buy);
						break;
					case LMENUE_ID_POINT_HELP:
						Intent intent_point_help = new Intent(getApplicationContext(), WebViewerPapyless.class);
						intent_point_help.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_POINT_HELP);
						startActivity(intent_point_help);
						break;
					default:
						break;
					}
				}else if(item.type == LMENUE_FUNC){
					mDrawer.closeDrawer(Gravity.LEFT);
					if(item.menue_id == LMENUE_ID_END){
						show_end_check_dialog();			
					}
				}else{
					// Header bars are disabled by isEnabled, so the list normally sends no clicks
					// for them.
					return;
				}
			}
		});
		return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes an open drawer first. Otherwise it steps back in WebView history, and it
	    // finishes only at the start of history. Returning true stops the system from also
	    // handling back; other keys return false and are passed on.
	    boolean ret = true;

	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_BACK:
	    	//左サイドメニュー表示中の場合はBACKキーでサイドメニューを閉じる
    		if(mDrawer.isDrawerOpen(Gravity.LEFT)){
    			mDrawer.closeDrawers();
    		}else{
    	    	if (webView.canGoBack()) {
    	    		webView.goBack();
    	    	} else {
    	    		this.finish();
    	    	}
    		}
	        break;
	    default:
	        ret = false;
	        break;
	    }
	    return ret;  
	}
	
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	    	
            if(v.getId() == R.id.back_button) {
            	if (webView.canGoBack()) {
            		webView.goBack();
            	}
            } else if(v.getId() == R.id.WebviewButton_lmenue) {
            	// このボタンでは何もしない
            }else if(v.getId() == R.id.WebviewButton_lmenue_papy) {
            	//ドロワーを表示する。
            	mDrawer.openDrawer(Gravity.LEFT);
            } else if(v.getId() == R.id.forward_button) {
            	if (webView.canGoForward()) {
            		webView.goForward();
            	}
            } else if(v.getId() == R.id.reload_button){
            	// The reload button also stops loading. A visible spinner means a load is in
            	// progress, so the click stops it; otherwise failure state is cleared and the page
            	// is loaded again.
            	if(reload_progress_bar.getVisibility() != ProgressBar.GONE
            		&& reload_progress_bar.getVisibility() !=ProgressBar.INVISIBLE	){
            			webView.stopLoading();
            	}else{
            		
            		mIsFailure = false;
            		failure_url = "";

            		String url = webView.getUrl();
            		// On account pages of this host, the page is loaded again with headers built
            		// from freshly read notification data instead of a plain reload.
            		if(url.indexOf(".papy.co.jp") != -1 && url.indexOf("account.cgi") != -1){
            			notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
            			Map temp_map = getNotifyExtraHeaders(getApplicationContext(), notify_data);
            			webView.loadUrl(url, temp_map);
            		}else{
	                	webView.reload();
            		}
                	
            	}
            } else if(v.getId() == R.id.menue_shop_button){
            	Intent intent_shop = new Intent(getApplicationContext(), WebViewerPapyless.class);
				intent_shop.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_TOP);
				startActivity(intent_shop);
            }else if(v.getId() == R.id.menue_cloud_button){

            	Intent intent_cloud = new Intent(getApplicationContext(), WebViewerPapyless.class);
				intent_cloud.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_LIBRARY);
				startActivity(intent_cloud);

            }else if(v.getId() == R.id.menue_setting_button){

            	Intent intent_cloud = new Intent(getApplicationContext(), WebViewerPapyless.class);
				intent_cloud.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_MYPAGE);
				startActivity(intent_cloud);
				
            }else if(v.getId() == R.id.menue_library_button){
				Intent intent_shelf = new Intent(getApplicationContext(), BookshelfActivity.class);
				startActivity(intent_shelf);
            }else if(v.getId() == R.id.menue_pull_menue_button) {
            	//メニューをON
            	bottomMenueVisible(true);
            }
        }
    }
    
    /**
     * WebView subclass inflated from the layout. Being static, it reaches only the class's static
     * state: on a first-finger down it shows the bottom bar unless a reader page is showing.
     */
    public static class PapyWebView extends WebView {
    	
    	private float old_y = 0;
    	private int drag_dir = 1;
        public PapyWebView(Context context) {
            super(context);
        }

        public PapyWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PapyWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        
    	@Override
    	public String getUrl(){
    		return super.getUrl();
    	}


    	@Override
    	public boolean onTouchEvent(MotionEvent event){
    		int action = event.getAction();
    		
    		switch(action) {
    		// getAction is not masked, so only a first-finger down matches; secondary pointer
    		// downs arrive as a different action.
    		case MotionEvent.ACTION_DOWN:
    			if (!flg_read){
    				bottomMenueVisible(true);
    			}
    		
    			break;}

    		old_y = event.getY();
    		
    		// The event is always passed on, so scrolling, zooming and link taps keep working.
    		return super.onTouchEvent(event);        
    	}
    	
    }
    
	/**
	 * Its fields carry state from one navigation to the next: the URL of the last load error, the
	 * product id from the last view_auth URL, and the URL of the last account page.
	 */
	private WebViewClient myWebViewClient = new WebViewClient(){

    	private String mFailingUrl;
    	// Product id from the last view_auth URL on a service domain, passed to chk_flg_read for
    	// the sound-content dialog.
    	private String auth_prd_id = "";
    	// The account page URL recorded most recently; it is cleared after the token-repost dialog
    	// uses it.
    	private String last_account_url = "";
        
    	/**
    	 * url読込みを制御。戻り値がtrueの場合はWebViewでurlを開かない
    	 */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            Log.d(TAG, "shouldOverrideUrlLoading_url=" + url);
            // Checked before any state reset. The payment start URL is passed whole to
            // BillingActivity under the URL_CODE key, as a string rather than an int code.
            if(url.contains("/175/sc/175_pay_st.cgi")) {
                // 通常アプリ内課金のフローを起動させる
                Context context = getApplicationContext();
                Intent intent_temp = new Intent(context, BillingActivity.class);
                intent_temp.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, url);
                startActivity(intent_temp);
                return true;
            }

            // A page asks for the manual billing repost dialog through this scheme; the WebView
            // does not load it.
            if(url.startsWith("alteza://chk_pay")) {
                show_billing_repost_dialog(REPOST_TYPE_MANUAL);
                return true;
            }

            flg_stop_webview_loading = false;
            String a_url = "";
            
            int q_ind = url.indexOf("?");

            if(q_ind == -1){
                a_url = url; 
            }else{
                a_url = url.substring(0, q_ind);
            }
            // flg_read is cleared and computed again. With the dialog flag set, a dred reader URL
            // is stopped, the sound dialog opens and the method returns true. auth_prd_id here
            // still holds the value from an earlier view_auth URL, because it is updated only
            // below.
            flg_read = false;
            boolean show_check = chk_flg_read(url,auth_prd_id,true);
            if(show_check){
            	return true;
            }
            
            // Reader pages hide the menus; every other page shows them in the loading state.
            if (flg_read && ! flg_stop_webview_loading) {
          	  //読書中
          	  webMenuwOn(false);
            }else{
          	  //読書中ではない
          	  webMenuwOn(true);
            }

            if((a_url.indexOf(".ebookbank.jp") != -1 
            		&& url.indexOf("view_auth") != -1)
            	|| (a_url.indexOf(".papy.co.jp") != -1 
            	    && url.indexOf("view_auth") != -1)
            	|| (a_url.indexOf(".alteza.com") != -1 
            		&& url.indexOf("view_auth") != -1)){
    			String splits[] = url.split("/");
    			if(splits.length > 7){
    				if(splits[4].equals("view_auth")){
    					auth_prd_id = splits[6];
    				}else{
    					auth_prd_id = "";
    				}
    			}else{
    				auth_prd_id = "";
    			}
            }

            if (url.startsWith("control-auoneidsetting://")      // au one ID設定
                    || url.startsWith("ast-servicestart://")    // かんたんユーザ
                    || url.startsWith("auonemkt://")){        // au one ID案内

                        // These app schemes are handed straight to the system as ACTION_VIEW with
                        // the view's context.
                        Uri uri = Uri.parse(url);
                        Intent temp_intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(temp_intent);
                        return true;

                    }else if (url.startsWith("intent://https//www.webmoney.ne.jp/")
                    		|| url.startsWith("webmoneyapp://")){
                        // The payment-app test comes before the generic intent test because its
                        // URL also starts with "intent:". An empty start URL means
                        // startBrowserCheckDialog shows only the back button.
                        Log.d(TAG, "webmoney");
                        String msg_str_temp = getString(R.string.pg_webview_webmoney);
                        startBrowserCheckDialog(msg_str_temp,"");
                        webMenuwOn(true);
                        return true;
                    
                    }else if (url.startsWith("intent:")){
                        Log.d(TAG, "intent://");
                        String msg_str_temp = getString(R.string.pg_webview_intent);
                        startBrowserCheckDialog(msg_str_temp,"");
                        webMenuwOn(true);
                        return true;

                    }else if (url.startsWith("market:")){
                        Log.d(TAG, "market");
                        String msg_str_temp = getString(R.string.pg_webview_market);
                        startBrowserCheckDialog(msg_str_temp,"");
                        webMenuwOn(true);
                        return true;

                    }else{

                        Uri uri = null;
                    	
                        if(url.startsWith("mailto:")){
                            // Opens a mail composer. The current page is then reloaded, and it is
                            // still the page that held the link because loading was overridden.
                            uri = Uri.parse(url);
                            Intent imintent = new Intent(Intent.ACTION_SENDTO, uri);
                            startActivity(imintent);
                            webView.reload();
                            webMenuwOn(true);
                            return true;

                        }else if(url.startsWith("tel:")
                                || url.startsWith("geo:")
                                || url.startsWith("content:")				  
                                || url.startsWith("file:///sdcard")){

                            // These schemes are not opened; the user only sees a message.
                            Log.d(TAG, "other:");
                            String msg_str_temp = getString(R.string.pg_webview_service);

                            startBrowserCheckDialog(msg_str_temp,"");
                            webMenuwOn(true);
                            return true;
                        }else if(url.startsWith("enrentaapp://jump_app_notification_setting")){

                            // Opens the system app-details screen for this package, where
                            // notifications can be turned on.
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                            String SCHEME = "package";
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse(SCHEME + ":" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return true;
                        }else{

	                        String check_server = a_url;
	                        Log.d(TAG, "check_server=" + check_server);
	
	                        // Listed social, store and sharing hosts leave the WebView. The load
	                        // is stopped and the full URL is opened by ACTION_VIEW in whatever app
	                        // handles it.
	                        if( check_server.indexOf("play.google.com") != -1 
	                        		|| check_server.indexOf("plus.google.com") != -1
	                        		|| check_server.indexOf("m.google.com/app/plus/") != -1
	                        		|| check_server.indexOf(".mixi.jp") != -1
	                        		|| check_server.indexOf(".facebook.com") != -1
	                        		|| check_server.indexOf("twitter.com") != -1
	                                || check_server.indexOf("upppi.com") != -1
	                                || check_server.indexOf("bookstore.yahoo.co.jp") != -1
	                                || check_server.indexOf("line.me") != -1
	                                || check_server.indexOf("www.tumblr.com") != -1){
	
	                            Log.d(TAG, "server is not papy:" + check_server);
	
	                            //外部ブラウザ起動
	                            webView.stopLoading();
	                            flg_stop_webview_loading = true;
	
	                            uri = Uri.parse(url);
	                            Intent buy_intent = new Intent(Intent.ACTION_VIEW, uri);
	                            startActivity(buy_intent);
	
	                            webMenuwOn(true);
	                            return true;
	                        }else if(
	                        		(url.indexOf("dre") != -1
	                                	&& url.indexOf("ebookbank.jp/sc/view_pack") != -1)
	                        		|| (url.indexOf("dre") != -1 
	                        			&& url.indexOf("papy.co.jp/sc/view_pack") != -1)
	                        		|| (url.indexOf("dre") != -1 
	                        			&& url.indexOf("alteza.com/sc/view_pack") != -1)
	                        		|| (url.indexOf("viewer") != -1
	                        			&& url.indexOf("alteza.com/sc/view_pack") != -1)
	                        		){
	                            uri = Uri.parse(url);
	
	                            Intent review_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
	                            review_intent.setData(uri);
	                            startActivity(review_intent);  
	                            Log.d(TAG, "download url0:" + url);
	                            mFailingUrl = null;
	                            webView.stopLoading();
	                            flg_stop_webview_loading = true;
	
	                            return true;
	                        }else if((url.indexOf("dcs.ebookbank.jp") != -1
	                        			|| url.indexOf("dcs.papy.co.jp") != -1
	                        			|| url.indexOf("dcs.alteza.com") != -1)
	                        			&& url.indexOf("&br_id=1") != -1
	                        		|| url.indexOf("?br_id=1") != -1 ){
	                            uri = Uri.parse(url);
	
	                            Intent review_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
	                            review_intent.setData(uri);
	                            startActivity(review_intent);  
	                            Log.d(TAG, "download url02:" + url);
	                            webView.stopLoading();
	                            flg_stop_webview_loading = true;
	
	                            return true;
	                        }else if(url.startsWith("renta://")
	                        		&& (url.indexOf("dcs.ebookbank.jp") != -1 
	                        				|| url.indexOf("dcs.papy.co.jp") != -1
	                        				|| url.indexOf("dcs.alteza.com") != -1)
	                        		&& url.equals(mFailingUrl)){
	                            uri = Uri.parse(url);
	
	                            Intent review_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
	                            review_intent.setData(uri);
	                            startActivity(review_intent);  
	                            Log.d(TAG, "download url03:" + url);
	
	                            webView.stopLoading();
	                            flg_stop_webview_loading = true;
	
	                            return true;
	                        }

    	                    if(
    	                    		(url.indexOf("bill.papy.co.jp") != -1 && url.indexOf("login.cgi") != -1)
    	                    		|| (url.indexOf("checkr.papy.co.jp") != -1 && url.indexOf("login.cgi") != -1)
    	                    		|| (url.indexOf("secure.alteza.com") != -1 && url.indexOf("login.cgi") != -1)
    	                    		|| (url.indexOf("en-checkr.alteza.com") != -1 && url.indexOf("login.cgi") != -1)
    	                    		){
	
	    		        			// Login pages on the listed hosts open the app's login screen
	    		        			// instead of loading; a URL containing mode=off loads in the
	    		        			// WebView.
	    		        			Log.d(TAG, "start_login=" + url);
	    		        			
	    		        			// mode=off の場合はアプリのログイン画面を使わない
	                                if(url.indexOf("mode=off") == -1){
	                                        String temp_back_url = "";
	                                        String temp_cookie = "";
	                                        // Example: query "?x=1&tgt=abc%2Fdef" splits into
	                                        // "?x=1" and "tgt=abc%2Fdef", and vtemp[1] is
	                                        // "abc%2Fdef", decoded to "abc/def". A tgt first in
	                                        // the query still matches, as "?tgt=...". split("=")
	                                        // keeps only the text up to the next "=", so a raw "="
	                                        // in the value cuts it there.
	                                        if(url.indexOf("tgt=") != -1){
	                                            Log.d(TAG, "back_url is exist");
	                                            int s_ind = url.indexOf("?");
	                                            if(s_ind >= 0){
	                                                String params = url.substring(s_ind);
	                                                String[] prms = params.split("&");
	                                                for(int i = 0;i < prms.length;i++){
	                                                    String val = prms[i];
	                                                    if(val.indexOf("tgt=") != -1){
	                                                        String[] vtemp = val.split("=");
	                                                        temp_back_url = vtemp[1];
	                                                        // The two listed hosts are rewritten to the main www
	                                                        // host before URL decoding. After decoding, the back
	                                                        // URL is kept only if it contains ".alteza.com";
	                                                        // otherwise it is dropped.
	                                                        if(temp_back_url.indexOf("https://renta.papy.co.jp") != -1){
	                                                            temp_back_url = temp_back_url.replaceAll("https://renta.papy.co.jp", "https://www.alteza.com");
	                                                        }else if(temp_back_url.indexOf("https://en-renta.papy.co.jp") != -1){
	                                                            temp_back_url = temp_back_url.replaceAll("https://en-renta.papy.co.jp", "https://www.alteza.com");
	                                                        }
	                													// If decoding throws, the value stays as it was
	                													// after the host rewrite.
	                													try {
	                														temp_back_url = URLDecoder.decode(temp_back_url, "UTF-8");
	                													} catch (UnsupportedEncodingException e1) {
	                														e1.printStackTrace();
	                													}
	                                                        if(temp_back_url.indexOf(".alteza.com") == -1){
	                                                            temp_back_url = "";
	                                                        }
	                                                        Log.d(TAG, "back_url is " + temp_back_url);
	                                                        break;
	                                                    }
	                                                }
	        						        
	                                            }
	                                        }else{
	                                            // Without a back URL, the page's cookies go to the
	                                            // login screen instead; they are passed only when
	                                            // longer than one character.
	                                            temp_cookie = CookieManager.getInstance().getCookie(url);
	                                        }
	                                        Context context = getApplicationContext();
	                                        Intent intent_temp = new Intent(context, SettingLoginActivity.class);
	                                        if(temp_back_url.length() > 0){
	                                            intent_temp.putExtra("back_url", temp_back_url);
	                                        }
	                                        if(temp_cookie != null && temp_cookie.length() > 1){
	                                            intent_temp.putExtra("login_cookie", temp_cookie);
	                                        }
	                                        startActivity(intent_temp);
	                                
	                                        // The login screen is started before the load is
	                                        // stopped, and the WebView stays on the previous page.
	                                        webView.stopLoading();
	                                        flg_stop_webview_loading = true;
	
	                                        return true;
	                                }
	                        }

	                        if(url.startsWith("en_rentaapp://recover_dev_tkn")){
	                        	
	                        	// Shows the repost dialog with the account URL recorded earlier.
	                        	// The field is cleared right after, but the dialog keeps the value
	                        	// it was given.
	                        	show_notify_token_repost_dialog(url,last_account_url);
	                        	last_account_url = "";
	                        	return true;
	                        	
	                        }

	                        // Each account page seen on a service domain records its URL and is
	                        // loaded again with the notification headers, returning true. The
	                        // app's own loadUrl does not come back through this method, so every
	                        // visit gets the headers.
	                        if((url.indexOf(".alteza.com") != -1
	                                	&& url.indexOf("account.cgi") != -1)){
	                        	
	                        	last_account_url = url;
	                        	notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
	                        	
	                        	// When a send is pending and a token longer than one character
	                        	// exists, the push service is started and the UI thread sleeps for
	                        	// one second before the headers are built.
	                        	if(notify_data.getFlgNotSend() 
	                        			&& notify_data.getDevToken().length() > 1){
	                        		Context temp_context = getApplicationContext();
	                        		Intent temp_intent = new Intent(temp_context, PapySendPushDataIntentService.class);
	                        		startService(temp_intent);
	                        		try{
	                        			Thread.sleep(1000);
	                        		}catch(Exception ex){
	                        			
	                        		}
	                        	}
	                        	Map temp_map = getNotifyExtraHeaders(getApplicationContext(), notify_data);
	                            	webView.loadUrl(url, temp_map);
	                        	return true;
	                        }
                        }
                    }
            
            return false;
        }

    	/**
    	 * url読込みページの表示開始処理
    	 */
        @Override
        public void onPageStarted(WebView view, String url , Bitmap favicon) {

            // Runs for every page start, including loads made by the app's own loadUrl that do not
            // pass through shouldOverrideUrlLoading. It updates the history buttons and the
            // highlighted bottom tab.
            super.onPageStarted(view, url, favicon);
            
            Log.d(TAG, "start_url=" + url);
            
        	if (webView.canGoBack()) {
        		back_button.setEnabled(true);			
        	}else{
        		back_button.setEnabled(false);			
        	}
        	if (webView.canGoForward()) {
        		forward_button.setEnabled(true);			
        	}else{
        		forward_button.setEnabled(false);			
        	}
        	
        	// Matches reader and download hosts: a lowercase name such as "dre" or "x-dcs", more
        	// letters, at least one digit, then any one character before one of the three domains,
        	// since the "." is not escaped. The tabs are left as they are on these hosts and on
        	// emr read.cgi pages.
        	String DOWN_SERVER1 = "^http[s]?://([a-z]+-dre|dre|[a-z]+-dcs|dcs)[a-z]*[0-9]+.(ebookbank.jp|papy.co.jp|ebookrenta.com)";
			Pattern p = Pattern.compile(DOWN_SERVER1);
			Matcher m = p.matcher(url);
            
        	// 閲覧・ダウンロードサーバーの場合はタブ表示を変えない
            if(m.find()
            	|| (url.indexOf("emr") != -1 && url.indexOf(".papy.co.jp") != -1 && url.indexOf("read.cgi") != -1)
    			|| (url.indexOf("emr") != -1 && url.indexOf(".alteza.com") != -1 && url.indexOf("read.cgi") != -1)){
            } else if((url.indexOf("alteza.com/renta/sc/frm/rent") != -1
	       				|| url.indexOf("ebookbank.jp/sc/view_pack") != -1
		    			|| url.indexOf("papy.co.jp/sc/view_pack") != -1
		    			|| url.indexOf("alteza.com/sc/view_pack") != -1
		    			)){
            	
            	// In the tab colors, 0xffC8305D (ARGB) marks the active tab and 0xff9A8A8B the
            	// others; the drawable ending in _1 is the active icon. The chosen tab is saved as
            	// the last tab.
            	shop_button.setEnabled(true);
            	shop_button.setClickable(true);
            	shop_button.setTextColor(0xff9A8A8B);
            	cloud_button.setEnabled(true);
            	cloud_button.setClickable(true);
            	cloud_button.setTextColor(0xffC8305D);
            	setting_button.setEnabled(true);
            	setting_button.setClickable(true);
            	setting_button.setTextColor(0xff9A8A8B);
				shop_button_image.setImageResource(R.drawable.btm_nav_store_0);
				cloud_button_image.setImageResource(R.drawable.btm_nav_mybooks_1);
				setting_button_image.setImageResource(R.drawable.btm_nav_mypage_0);
            	last_tab = PapylessCommClass.TAB_ID_MYBOOKS;
            	PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);

            }else if((url.indexOf("alteza.com/renta/sc/frm/mypage") != -1 
	            	|| url.indexOf(".alteza.com/renta/sc/frm/mylist") != -1
	            	|| url.indexOf("alteza.com/renta/sc/frm/hist") != -1
	            	|| url.indexOf("alteza.com/renta/sc/gift_code") != -1
	            	|| url.indexOf("alteza.com/renta/sc/ssl/account.cgi") != -1
					|| url.indexOf("alteza.com/renta/sc/frm/mission") != -1
					|| url.indexOf("alteza.com/renta/sc/frm/page/help") != -1)){
            	
            	// My-page, list, history, gift, account, mission and help pages highlight the
            	// my-page tab.
            	shop_button.setEnabled(true);
            	shop_button.setClickable(true);
            	shop_button.setTextColor(0xff9A8A8B);
            	cloud_button.setEnabled(true);
            	cloud_button.setClickable(true);
            	cloud_button.setTextColor(0xff9A8A8B);
            	setting_button.setEnabled(true);
            	setting_button.setClickable(true);
            	setting_button.setTextColor(0xffC8305D);
				shop_button_image.setImageResource(R.drawable.btm_nav_store_0);
				cloud_button_image.setImageResource(R.drawable.btm_nav_mybooks_0);
				setting_button_image.setImageResource(R.drawable.btm_nav_mypage_1);
            	last_tab = PapylessCommClass.TAB_ID_MYPAGE;
            	PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
            }else{
            	
            	// Every other page highlights the store tab.
            	shop_button.setEnabled(true);
            	shop_button.setClickable(true);
            	shop_button.setTextColor(0xffC8305D);
            	cloud_button.setEnabled(true);
            	cloud_button.setClickable(true);
            	cloud_button.setTextColor(0xff9A8A8B);
            	setting_button.setEnabled(true);
            	setting_button.setClickable(true);
            	setting_button.setTextColor(0xff9A8A8B);

            	last_tab = PapylessCommClass.TAB_ID_STORE;
            	PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);

				shop_button_image.setImageResource(R.drawable.btm_nav_store_1);
				cloud_button_image.setImageResource(R.drawable.btm_nav_mybooks_0);
				setting_button_image.setImageResource(R.drawable.btm_nav_mypage_0);
            }

            // The reading state is checked again without a dialog; a dred URL is still stopped
            // here.
            flg_read = false;
            chk_flg_read(url,auth_prd_id,false);
            
            if (flg_read && ! flg_stop_webview_loading) {
          	  //読書中
          	  webMenuwOn(false);
            }else{
          	  //読書中ではない
          	  webMenuwOn(true);
            }
        	
        }

    	/**
    	 * url読込み完了時の処理
    	 */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        	// History buttons are refreshed again, since back and forward entries change once the
        	// page commits.
        	if (webView.canGoBack()) {
        		back_button.setEnabled(true);			
        	}else{
        		back_button.setEnabled(false);			
        	}
        	if (webView.canGoForward()) {
        		forward_button.setEnabled(true);			
        	}else{
        		forward_button.setEnabled(false);			
        	}
            
            // The loading state ends, so the reload button shows refresh and a click on it reloads
            // again.
            reload_progress_bar.setVisibility(View.GONE);
        	reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));

            if(url.startsWith("renta://")){
                Log.d(TAG, "finish_url:" + url);
            }

            // Runs once when no USC was stored at creation, and once after cookies were handed
            // over; onCreate sets the flag whenever a stored USC exists.
            if(!flg_checked_usc){
            	flg_checked_usc = true;
            	// Example: cookies "a=1; USC1=XYZ=Q" split on ";" and trimmed give "USC1=XYZ=Q".
            	// split("=", 2) then yields "XYZ=Q", keeping any "=" inside the value. A null
            	// cookie string skips the check, and the flag is still set.
            	String cook = CookieManager.getInstance().getCookie(url);
            	if(cook != null){
            		String[] items = cook.split(";");
            		for(int i = 0;i < items.length;i++){
            			String item = items[i].trim();
            			if(item.startsWith("USC1=")){
            				String[] temps = item.split("=",2);
            				String temp = temps[1];
            				// A new login or a USC that differs from the stored one saves the
            				// cookie value and rereads the data. Then the push service starts
            				// plainly when a send is pending, or with resend when a first-login
            				// send is pending.
            				int chk_res = PapyNotifyDataManager.checkUsc(notify_data.getUsc(), temp);
            				if((chk_res == PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN)
            					|| (chk_res == PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH)){
            					PapyNotifyDataManager.saveUscData(getApplicationContext(), temp);
            					notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
            					if(notify_data.getFlgNotSend()){
            						Context temp_context = getApplicationContext();
                        			Log.d(TAG,"SendPush:service_new_start");
            						Intent temp_intent = new Intent(temp_context, PapySendPushDataIntentService.class);
            						startService(temp_intent);
            					}else if(notify_data.getFlgFirstLoginSend()){
                        			Log.d(TAG,"SendPush:service_add_account");
            						Context temp_context = getApplicationContext();
            						Intent temp_intent = new Intent(temp_context, PapySendPushDataIntentService.class);
            						temp_intent.putExtra("resend", true);
            						startService(temp_intent);
            						notify_data.setFlgFirstLoginSend(false);
            					}
            				}
            				
            				// Characters from index 24 onward form the user id. For example, a
            				// 30-character value gives a 6-character id; values of 24 characters
            				// or fewer leave user data untouched.
            				if(temp.length() > 24){
            					// USCの25文字目以降をユーザーIDとして扱う
            					String user_id = temp.substring(24);
            					PapyUserData user_data = PapyUserDataManager.getUserData(getApplicationContext());
            					// Only when the stored latest id is "0": the rating setting file
            					// is deleted and its log key reset before the id is overwritten.
            					if(user_data.getLatestUserID().equals("0")){
            						File f= getFileStreamPath("papy_rating_setting");
            						if(f.exists()){
            							f.delete();
            						}
            						PapyAppLogManager.setStringPapyLog(getApplicationContext(), "last_ask_lating_setting_data", "0");
            					}
            					if(!user_data.getLatestUserID().equals(user_id)){
            						Log.d(TAG,"over write luid:"+user_data.getLatestUserID()+"to"+user_id);
            						user_data.setLatestUserID(user_id);
            						PapyUserDataManager.saveUserData(getApplicationContext(), user_data);
            					}
            				}
            				
            			}
            		}
            	}
  	      	}
        
        }

    	/**
    	 * url読込みエラー発生時の処理
    	 */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        	mFailingUrl = failingUrl;
        }
    };
    
	private static boolean isServiceUrl(String url){
		// Accepts only http or https, in any letter case, with a host equal to one of the three
		// domains or ending in "." plus one of them. A subdomain passes. A host that only ends in
		// the domain text without the dot fails, as does a domain that appears only in the path.
		// Relative or unparsable strings have a null scheme or host and fail.
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if(scheme == null || host == null
				|| !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))){
			return false;
		}
		host = host.toLowerCase();
		String[] domains = {"alteza.com", "papy.co.jp", "ebookbank.jp"};
		for(String domain : domains){
			if(host.equals(domain) || host.endsWith("." + domain)){
				return true;
			}
		}
		return false;
	}

	private static boolean isCloseMenue(){
		// True when the full bottom bar is hidden or gone.
		if(bottom_layout.getVisibility() != LinearLayout.VISIBLE){
			return true;
		}

		return false;
	}
	
	private static void	bottomMenueVisible(boolean flg_on){
		//flg_on:ONのとき
		if(flg_on){
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_pull_layout.setVisibility(View.GONE);
		}else{
			bottom_layout.setVisibility(View.GONE);
			bottom_pull_layout.setVisibility(View.VISIBLE);
		}
	}

	private boolean	chk_flg_read(String url, String auth_prd_id, boolean show_chk_dlg){
		//Patternを生成
		String DOWN_SERVER1 = "^http[s]?://([a-z]+-dre|dre)[a-z]*[0-9]+.(ebookbank.jp|papy.co.jp|ebookrenta.com)";
		String DOWN_SERVER2 = "^http[s]?://en-dre-viewer.alteza.com";
		String DOWN_SERVER3 = "^http[s]?://renta-viewer.alteza.com";
		// Returns true only when it has shown the sound dialog. A null URL returns false with
		// flg_read cleared. Reader hosts set flg_read, except view_zip paths. A "dred" URL is
		// stopped and counts as not reading in both modes; only with show_chk_dlg is the dialog
		// shown, flagged as a sample when the path has "/sample/".
		flg_read = false;
		Matcher m;
		if(url == null){
			return false;
		}
		Pattern p1 = Pattern.compile(DOWN_SERVER1);
		m = p1.matcher(url);
		Pattern p2 = Pattern.compile(DOWN_SERVER2);
		Matcher m2 = p2.matcher(url);
		Pattern p3 = Pattern.compile(DOWN_SERVER3);
		Matcher m3 = p3.matcher(url);
		if(m.find() || m2.find() || m3.find()
		   ||(url.indexOf("http://test1." )!=-1
		   && url.indexOf("ebookbank.jp")!=-1)){
			Log.d(TAG, "server is dre:" + url);
			flg_read = true;
			
		    if (url.indexOf("/sc/view_zip/") != -1)
		     {
		    	Log.d(TAG, "view_zip");
		    	flg_read = false;
		     }
			
			if(url.indexOf("dred") != -1) {
				webView.stopLoading();
				flg_stop_webview_loading = true;
				flg_read = false;
				boolean flg_sample = false;
				if (url.indexOf("/sample/") != -1){
					flg_sample = true;
				}
				if (show_chk_dlg) {
					startSoundCheckDialog(auth_prd_id,flg_sample);
					return true;
				}
			}
		}
		
		return false;
	}

	private void show_billing_repost_dialog(String command){
		String msg_temp = "";
		// For example, FIND_FLG gives the unprocessed-payment text followed by the question.
		// Confirm opens BillingActivity with a repost request, and Cancel does nothing.
		if ( command.equals(REPOST_TYPE_FIND_FLG) ){
			msg_temp = "There is an unprocessed payment for applied points. \n\n";
		}else{
			msg_temp = "Your payment information will be checked for unapplied points.";
		}

		msg_temp += "Are you sure you want to check now?";
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this);

		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDialog.setMessage(msg_temp);

		alertDialog.setPositiveButton(
			"Confirm",
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog, int which) {
					Intent temp_intent = new Intent(getApplicationContext(), BillingActivity.class);
					temp_intent.putExtra("REPOST_REQ", "REUQEST_REPOST");
					startActivity(temp_intent);
				}
			}
		);
			
		alertDialog.setNegativeButton(
			"Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog, int which) {
					//何もしない
				}
			}
		);
		alertDialog.setCancelable(true);
		AlertDialog alertDialogCreate = alertDialog.create();
		alertDialogCreate.show();
	}


	/**
	 * Holds the dialog most recently shown by the browser, sound, end and token dialog methods;
	 * each call overwrites it.
	 */
	private AlertDialog alertDialogCreate;
	private void  startBrowserCheckDialog(String msg_str, String start_url){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this,R.style.MyAlertDialogStyle);

		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDialog.setMessage(msg_str);
		// A Start-browser button is added only for a start URL longer than 7 characters. Callers
		// in this class pass "", so the dialog has only the back button, and it cannot be
		// cancelled by touching outside.
		if(start_url.length() > 7){
			alertDialog.setPositiveButton(
					getString(R.string.pg_webview_start_blowser),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//外部ブラウザ起動
							Uri uri = Uri.parse(start_url);
							Intent buy_intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(buy_intent);
						}
					}
				);
		}
		alertDialog.setNegativeButton(
				getString(R.string.pg_webview_stblow_back),
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface dialog, int which) {
						//何もしない
					}
				}
			);
		alertDialog.setCancelable(false);
		alertDialogCreate = alertDialog.create();
		alertDialogCreate.show();
		Resources res = getResources();
		// Looks up the platform title divider by name. On themes without it, the lookup gives null
		// and the color is left unchanged.
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = alertDialogCreate.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}
	
    private void startSoundCheckDialog(String auth_prd_id, boolean flg_sample){
    	
    	// OK opens, outside the app, the library page or, for samples, the browser top page.
    	// Cancel and outside touches just close the dialog.
    	String papy_server = getString(R.string.papy_server);
		String WEB_VIEW_URL_LIBRARY = papy_server+getString(R.string.path_rent)+"?rct=2&rbc=1002";
		String WEB_VIEW_URL_TOP_BROWSER = papy_server+getString(R.string.path_top_browser); 
    	
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this,R.style.MyAlertDialogStyle);

        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(getString(R.string.pg_webview_sound_contents));


        alertDialog.setPositiveButton(
		"OK",
		    new DialogInterface.OnClickListener() {
			public void onClick(
				DialogInterface dialog, int which) {
				    Uri uri = Uri.parse(WEB_VIEW_URL_LIBRARY);
				    if (flg_sample){
				        uri = Uri.parse(WEB_VIEW_URL_TOP_BROWSER);
				    }
				         Intent review_intent = new Intent(Intent.ACTION_VIEW, uri);
				         startActivity(review_intent);
			    }
		    }
        );
	    alertDialog.setNegativeButton(
		"Cancel",
		    new DialogInterface.OnClickListener() {
			public void onClick(
				DialogInterface dialog, int which) {
				//何もしない
			}
		    }
	    );
	    alertDialog.setCancelable(true);
	    alertDialogCreate = alertDialog.create();
	    alertDialogCreate.show();
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = alertDialogCreate.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}
    
    private void show_end_check_dialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this,R.style.MyAlertDialogStyle);
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDialog.setMessage(getString(R.string.pg_dialog_finish_app));

		alertDialog.setPositiveButton(
			"OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// CLEAR_TOP with flg_end=1 brings the splash screen forward and finishes any
					// activities above it in the task, if it is there.
					Intent intent = new Intent(getApplicationContext(), MainSplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("flg_end", 1);
					startActivity(intent);
				}
			});
				
			alertDialog.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				});
			alertDialog.setCancelable(true);
			alertDialogCreate = alertDialog.create();
			alertDialogCreate.show();
			Resources res = getResources();
			int dividerId = res.getIdentifier("titleDivider", "id", "android");
			View divider = alertDialogCreate.findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(res.getColor(R.color.renta_primary));
			}
		} 
   

    
	public static Map<String, String> getNotifyExtraHeaders(Context ctx, PapyNotifyData data){
		// Builds three headers: the device token, a hash of the token joined to a fixed suffix,
		// and TRUE or FALSE for whether the app's notifications are enabled now. An empty token is
		// still hashed.
		Map map = new HashMap();
		
		String dev_token = data.getDevToken();
		map.put("X_HD_DEV_TKN", dev_token);
		String hash_tmp = dev_token+"-YOUR_TOKEN_HASH_SALT";
		
		String hash = PapylessCommClass.md5(hash_tmp);
		map.put("X_HD_TKN_HASH", hash);

		boolean flg_notification = NotificationManagerCompat.from(
                ctx).areNotificationsEnabled();
		if(flg_notification){
			map.put("X_HD_DEV_NOTIFICATION_ENABLED", "TRUE");
		}else{
			map.put("X_HD_DEV_NOTIFICATION_ENABLED", "FALSE");
		}
		return map;
	}
	
	private void show_notify_token_repost_dialog(String url, String last_account_url){
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this,R.style.MyAlertDialogStyle);
		
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		
		String msg = "Send the notification setting information to the server again.\n\u203bCheck the communication status.";
		alertDialog.setMessage(msg);
		
		alertDialog.setPositiveButton(
				"Sending",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

                        // A token of two or more characters starts the push service with resend,
                        // blocks the UI thread for two seconds and then always shows SUCCESS; a
                        // shorter token shows ERROR.
                        notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
                        if(notify_data.getDevToken().length() > 1){
                                Intent intent = new Intent(getApplicationContext(),
                                                                       PapySendPushDataIntentService.class);
                                intent.putExtra("resend",true);
                                startService(intent);

                                try{
                                        Thread.sleep(2000);
                                }catch(Exception e){
        
                                }
        
                                show_notify_token_repost_end_dialog("SUCCESS","The setting information has been sent.If the settings are not reflected, check the communication status and try again.",url,last_account_url);
                        }else{
                                show_notify_token_repost_end_dialog("ERROR","Acquisition of setting information failed.\nIf the same error occurs even after trying again, restart the application / terminal and wait for a while before trying.",url,last_account_url);
                        }
                        
					}
				}
			);
		
		alertDialog.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				});
		
		alertDialog.setCancelable(true);
		alertDialogCreate = alertDialog.create();
		alertDialogCreate.show();
		
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = alertDialogCreate.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}

	private void show_notify_token_repost_end_dialog(final String type, final String msg, final String url, final String last_account_url){
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewerPapyless.this,R.style.MyAlertDialogStyle);
		
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		
		alertDialog.setMessage(msg);
		
		alertDialog.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only SUCCESS navigates. The account jump goes to the check host when the
						// last account URL was on it, and to the main host otherwise, including
						// when the URL is empty. This dialog has one button and cannot be
						// cancelled.
						if(type.equals("SUCCESS")){
							//アカウント画面へのリダイレクトURLを作る
							String redirect_url = "";
							if(last_account_url.contains("en-checkr.alteza.com")){
								redirect_url = "https://en-checkr.alteza.com/renta/sc/jump/account";
							}else{
								redirect_url = "https://www.alteza.com/renta/sc/jump/account";
							}
	                        webView.loadUrl(redirect_url);
						}
					}
				}
			);
		
		alertDialog.setCancelable(false);
		alertDialogCreate = alertDialog.create();
		alertDialogCreate.show();
		
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = alertDialogCreate.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}
    
    /** 本棚・本データの取得 */
	private boolean setBookDataManager(){

		Log.d(TAG, "setBookDataManager");
		// Builds book_data_manager from the shelf, book and relation tables. It returns false only
		// when a cursor reports no columns; an empty table still has columns, so it simply adds
		// nothing.
		PapyDBAdapter helper = new PapyDBAdapter(this);
		helper.open();

		book_data_manager = new BookDataManager();
		Cursor shelf_cursor = helper.getAllShelfsSortOrder(true);
		if (shelf_cursor.getColumnCount() < 1) {
        	Log.e(TAG, "No Shelf Data...");
        	return false;
		}
		else{
        	while (shelf_cursor.moveToNext()){
        		// Shelf columns by position: 0 id, 1 name, 2 registration date, 3 sort order.
        		int shelf_id = shelf_cursor.getInt(0);
        		String shelf_name = shelf_cursor.getString(1);
        		String regist_date = shelf_cursor.getString(2);
        		int sort_order = shelf_cursor.getInt(3);
        		book_data_manager.addBookShelf(shelf_id, shelf_name, regist_date, sort_order);
        		Log.d(TAG, "shelf="+shelf_id+","+shelf_name+","+regist_date+","+sort_order);
        	}
        	shelf_cursor.close();
        	book_data_manager.sortBookShelf();
		}

		Cursor book_cursor = helper.getAllBooks();
		if (book_cursor.getColumnCount() < 1) {
        	Log.w(TAG, "No Book Data...");
        	return false;
		}
		else{
			book_data_array = new ArrayList<BookData>(100);
			book_data_array_epub = new ArrayList<String>();
        	while (book_cursor.moveToNext()){
        		String book_id = book_cursor.getString(0);
        		String book_name = book_cursor.getString(1);
        		String book_type = book_cursor.getString(2);
        		// Both epub and epubx count as EPUB books for this list.
        		if(book_type.equals("epub") || book_type.equals("epubx")){
        			book_data_array_epub.add(book_id);
        		}
        		int openlr = book_cursor.getInt(3);
        		int total_page = book_cursor.getInt(4);
        		String description = book_cursor.getString(5);
        		String regist_date = book_cursor.getString(6);
        		String update_date = book_cursor.getString(7);
        		String rental_end = book_cursor.getString(10);
        		
        		boolean flg_new = false;
        		// Column 8 equal to 1 marks a new book, and any other value means not new.
        		if(book_cursor.getInt(8) == 1){
        			flg_new = true;
        		}
        		String user_id = book_cursor.getString(9);
       		
        		book_data_manager.addBook(
        				book_id, book_name, book_type, 
        				openlr, total_page, description, 
        				regist_date, update_date, flg_new, 
        				user_id, rental_end);
                
                BookData b = book_data_manager.getBookData(book_id);
                
                book_data_array.add(b);
        	}
        	Log.d(TAG, "koko "+book_data_array_epub);
        	book_cursor.close();
        	book_data_manager.sortBookShelf();

        	
    		PapyDataManager data_manager = new PapyDataManager();
    		HashMap<Integer, String[]> map = data_manager.getAllRelationData(helper);


    		for(int shelf_id : map.keySet()){
    			String[] ids = map.get(shelf_id);
    			int sort_index = 0;
    			// sort_index counts only non-empty ids and starts at 1. For example, ids ["a", "",
    			// "b"] give a → 1 and b → 2.
    			for(int i = 0;i < ids.length;i++){
    				String book_id = ids[i];
    				if(book_id.length() < 1){
    					continue;
    				}else{
    					sort_index++;
    				}
    				Log.d(TAG,"relation="+book_id+","+shelf_id+","+sort_index);
    				book_data_manager.setBookSort(shelf_id, book_id, sort_index);
        		
        		}
        	}
        	helper.close();
		}
		return true;
	}

	public class LeftMenueAdaptor extends ArrayAdapter<LeftMenueData> {

		private LayoutInflater inflater; 
		ArrayList<LeftMenueData> items;
	    public LeftMenueAdaptor(Context context, int resId, ArrayList<LeftMenueData> src) {

	        // The resource id passed in is not used; getView inflates listview_col_leftmenue
	        // itself.
	        super(context, 0, src);
            items = src;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View		view;
	        LeftMenueData		item;
	        if(items != null && items.size() >= position){
	        	item = items.get(position);
	        }else{
	        	item = null;
	        }
	       
	        // listview_left_menue
	        if (convertView == null || convertView.getTag() == null) {
	            LeftMenueViewholder holder = new LeftMenueViewholder();
	            view = inflater.inflate(R.layout.listview_col_leftmenue, null);
	            holder.menue_text_layout = (LinearLayout) view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
	            holder.menue_bar = (LinearLayout) view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_bar);
	            holder.menue_bar_text = (TextView) view.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
	            holder.menue_text = (TextView) view.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);
	            holder.menue_text_name = (TextView) view.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
	            holder.menue_img = (ImageView)view.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);
	            
	            
	            view.setTag(holder);
	        } else {
	            view = convertView;
	        }
	        
	        	        
			LeftMenueViewholder lmenue_viewholder = (LeftMenueViewholder) view.getTag();

			String img_name = "";
			String id = "";
			int type = 0;
			int menue_id = 0;
			if(items != null && items.size() >= position){
				lmenue_viewholder.menue_text_name.setText(item.menue_name);
				lmenue_viewholder.menue_text.setText(item.menue_name);				
				lmenue_viewholder.menue_bar_text.setText(item.menue_name);
				if(item.img_name.length() > 0){
					img_name = item.img_name;
				}
				type = item.type;
				id = item.id;
				menue_id = item.menue_id;
			}
			
			// Book rows (other than the no-book row) show the cover file "<id>.jpg" from app
			// storage, or a no-image picture when it is missing. Other rows without an image name
			// hide the image.
			if(img_name.length() < 1){
				if(type == LMENUE_BOOK && menue_id != LMENUE_ID_BOOKNONE){

					lmenue_viewholder.menue_img.setVisibility(View.VISIBLE);
					    
					String epub_cover = id + ".jpg";
			    	
			    	File f= null;
			    	f = getContext().getFileStreamPath(epub_cover);
			    	
			    	if(f.exists()){
							FileInputStream fs;
							try {
								fs = getContext().openFileInput(epub_cover);
								Bitmap bmp = BitmapFactory.decodeStream(fs);
								
								lmenue_viewholder.menue_img.setImageBitmap(bmp);
								
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
					}else{
						Log.d(TAG,"cover="+epub_cover+"is not exists");
						lmenue_viewholder.menue_img.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
					}
					
				}else{
					lmenue_viewholder.menue_img.setVisibility(View.GONE);
				}

			}else{
				lmenue_viewholder.menue_img.setVisibility(View.VISIBLE);
				// A named drawable is looked up by name; 0 means not found, and the image view
				// then keeps whatever it showed before.
				int resID = getResources().getIdentifier(img_name , "drawable", getPackageName());
				if (resID != 0) {
					lmenue_viewholder.menue_img.setImageResource(resID);
				}
			}
			 
			if ( item != null) {
				// show_type 0 shows the header bar, 1 the name layout, and any other value the
				// plain text view; setLeftMenue uses 0 and 2.
				if ( item.show_type == 0) {
					lmenue_viewholder.menue_bar.setVisibility(View.VISIBLE);
					lmenue_viewholder.menue_text_layout.setVisibility(View.GONE);
					lmenue_viewholder.menue_text.setVisibility(View.GONE);
					
				} else if ( item.show_type == 1) {
					lmenue_viewholder.menue_bar.setVisibility(View.GONE);
					lmenue_viewholder.menue_text_layout.setVisibility(View.VISIBLE);
					lmenue_viewholder.menue_text.setVisibility(View.GONE);
					
				} else  {
					lmenue_viewholder.menue_bar.setVisibility(View.GONE);
					lmenue_viewholder.menue_text_layout.setVisibility(View.GONE);
					lmenue_viewholder.menue_text.setVisibility(View.VISIBLE);
				} 
			} 
			return view;
	    }
        
	    @Override
	    public boolean isEnabled(int position) {
	    	// Rows with can_touch false, the header bars, are disabled, so the list does not
	    	// deliver clicks for them.
	    	LeftMenueData i = getItem(position);
	        return i.can_touch;
	    }
	}    
    
    /** Leftmenue Data List**/
    private static class LeftMenueData {
    	//id mean book_id
    	int type;
    	/**
    	 * For book rows, the book id used to find the cover "<id>.jpg"; every row built in
    	 * setLeftMenue leaves it empty.
    	 */
    	String id;
    	String menue_name;
    	String img_name;
    	int menue_id;
    	int show_type;
    	boolean can_touch;
    	/**
    	 * The parameter order is type, menue_id, id, name, image, show_type, can_touch; menue_id
    	 * comes before id, unlike the field order.
    	 */
    	private LeftMenueData(int type,int menue_id,String id, String menue_name,String img_name, int show_type, boolean can_touch){
    		this.type = type;
    		this.id = id;
    		this.menue_name = menue_name;
    		this.img_name = img_name;
    		this.menue_id = menue_id;
    		this.show_type  = show_type;
    		this.can_touch = can_touch;
    	}
	}  
    
	
	/**
	 * Kept as each row view's tag by getView, so recycled rows reuse these lookups.
	 */
	private static class LeftMenueViewholder {
		
		LinearLayout menue_text_layout;
		LinearLayout menue_bar;
		TextView  menue_bar_text;
		TextView  menue_text;
		TextView menue_text_name;
		ImageView menue_img;
	}  

}
