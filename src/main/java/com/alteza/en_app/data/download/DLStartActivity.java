/*
 * Takes a book download link from the incoming intent, turns redirect-style links into a direct
 * host and path, and pulls out a product id to decide whether the link is accepted. After the user
 * confirms (with an extra overwrite prompt when the book is already stored), the link is loaded in
 * an off-screen WebView. When a page whose URL contains "view_pack" finishes loading,
 * DLContentsIntentService is started with that URL. Progress and errors come back as broadcasts to
 * a receiver that exists only between onResume and onPause. The receiver rewrites the progress
 * dialog text, leaves for the top screen or the bookshelf on "cover", or shows an error dialog.
 * The flags dl_flg, flg_cancel and flg_finish_dl tie these steps together.
 */
package com.alteza.en_app.data.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyContentsResManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import java.io.File;
import java.util.ArrayList;

public class DLStartActivity extends Activity {
	private static final String TAG = "DLStartActivity";

	/**
	 * Codes match the "err_type" int extra of error broadcasts; the receiver maps any value other
	 * than these to DL_ERR_OTHER.
	 */
	private final int DL_ERR_SIZE = 1;
	private final int DL_ERR_OTHER = 2;
	private final int DL_ERR_EPUB = 3;

	/**
	 * Sent to the service as the "action" extra in startAsyncDL; only broadcasts with this action
	 * are read as progress reports, and any other registered action counts as an error.
	 */
	private static final String GET_ACTION = "co.papy.papylessapps.GET";

	/**
	 * On the incoming intent, the value "top" sets flg_from_browser; the same key carries
	 * "dl_start" back to MainSplashActivity.
	 */
	public static final String KEY_FROM = "from";
	
	/**
	 * Holds the download-confirm dialog or the book-limit dialog; showDownloadDialog checks it so
	 * a second confirm dialog is not stacked on a visible one.
	 */
	AlertDialog alertDlg				= null;			// 確認ダイヤログ
	/**
	 * Set once a link is accepted; from then on onResume returns early instead of reparsing the
	 * intent, whose data has been cleared by then.
	 */
	private boolean dl_flg				= false;		// DLが開始されたか否か
	private boolean flg_cancel			= false;		// ユーザーによってキャンセルされたか否か
	/**
	 * Guards finishPreDownload so its toast and navigation run at most once; also set on error so
	 * a later "cover" report does nothing.
	 */
	private boolean flg_finish_dl		= false;		// DLが終了された後に実行されたか？
	/**
	 * Stays empty if the link carries no usable id; otherwise it has the form of three
	 * hyphen-joined parts.
	 */
	private String now_dl_prd_id		= "";			// DL中の書籍ID
	private boolean flg_from_browser	= false;		// ブラウザからの呼び出しか？
	/**
	 * Shared by the progress, error, overwrite and now-downloading dialogs; disposeDLDialog
	 * dismisses whichever one it holds at the time.
	 */
	private AlertDialog dl_alertDialog	= null;			// DL中・エラーダイヤログ

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		//DLが終了されたか否か
		flg_finish_dl = false;
		
		// Sets RESULT_OK for the caller at once, and nothing later in this class changes it, so
		// the caller gets RESULT_OK whether the download goes ahead or is cancelled.
		Intent intent = new Intent();
		intent.putExtra("123", "123");
		setResult(RESULT_OK, intent);

		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウト(xml)の登録
		setContentView(R.layout.activity_start_download);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The flag overload is used from API 33 on: the app's own GET action is registered not
		// exported, while the three download system actions are exported so the platform can
		// deliver them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, new IntentFilter(GET_ACTION), Context.RECEIVER_NOT_EXPORTED);
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.VIEW_DOWNLOADS"), Context.RECEIVER_EXPORTED);
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"), Context.RECEIVER_EXPORTED);
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), Context.RECEIVER_EXPORTED);
		} else {
			this.registerReceiver(receiver, new IntentFilter(GET_ACTION));
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.VIEW_DOWNLOADS"));
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
			this.registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
		}
		
		// Registering here and unregistering in onPause keeps the receiver live only while this
		// activity is in the foreground, so every resume needs a new registration.
		Log.d(TAG, "onResume:registerReceiver");
		
		//すでにDLが開始されたか否か
		if(dl_flg){
			return;
		}
		Log.d(TAG, "onResume:no download");

		String qry_from = getIntent().getStringExtra(KEY_FROM);
		if(qry_from != null ){
			if(qry_from.equals("top")){
				flg_from_browser = true;
			}
		}

		// Start the download from intent-filter data.
		Uri uri = getIntent().getData();
		String dl_url;
		if (uri != null) {
			String newHost;
			String newPath;
			Log.d(TAG, "onResume:uri=" + uri.toString());
			String qry = uri.getQuery();
			String path = uri.getPath();
			String host = uri.getHost();
			boolean flg_download = false;
			flg_cancel = false;
			
			Log.d(TAG, "Download:qry=" + qry + "path=" + path);
			now_dl_prd_id = "";
			if (path.indexOf("/sc/android.cgi") != -1
					|| path.indexOf("/sc/android_en.cgi") != -1) {
				String newQry;
				int qryIndex = qry.indexOf("go=");
				if (qryIndex != -1) {
					String goParam = qry.substring(qryIndex + 3);
					String[] tmp_str_arr1 = goParam.split("\\?");
					if (tmp_str_arr1.length >= 2) {
						newQry = tmp_str_arr1[1];
						Log.d(TAG, "new_qry=" + newQry);
						tmp_str_arr1 = tmp_str_arr1[0].split("/sc/view_pack");
						Log.d(TAG, "tmp_str_arr1_0=" + tmp_str_arr1[0]);
						if (tmp_str_arr1.length >= 2) {
							Log.d(TAG, "tmp_str_arr1_1=" + tmp_str_arr1[1]);
							String[] tmp_str_arr2 = tmp_str_arr1[0].split("/");
							if (tmp_str_arr2.length >= 3) {
								newHost = tmp_str_arr2[2];
								Log.d(TAG, "new_host=" + newHost);
								newPath = "/sc/view_pack" + tmp_str_arr1[1];
								Log.d(TAG, "new_path=" + newPath);
								path = newPath;
								host = newHost;
								qry = newQry;
							}
						}
					}
				}
			}
			// Content-server link: path becomes host plus path, with no scheme. Only the first pid
			// parameter is read. A pid of "A-B-C" gives id "9-B-C". A pid without exactly three
			// parts leaves the id empty, but the download is still accepted.
			if (path.indexOf("/sc/dc/csrv") != -1) {
				flg_download = true;
				newPath = host + path;
				path = newPath;
				Log.d(TAG, "get contents");
				// 該当の書籍コードをPIDとして保持
				String[] tmp_qrys = qry.split("&");
				Log.d(TAG, "qry=" + qry);
				for(String tmp_qry:tmp_qrys){
					String[] tmp_qry_arr = tmp_qry.split("=");
					if(tmp_qry_arr.length >= 2){
						if(tmp_qry_arr[0].equals("pid")){
							String[] tmp_qry_pts = tmp_qry_arr[1].split("-");
							if(tmp_qry_pts.length == 3){
								now_dl_prd_id =  "9-"+tmp_qry_pts[1] +"-" +tmp_qry_pts[2];
							}
							break;
						}
					}
				}

				Log.d(TAG, "prd_id=" + now_dl_prd_id);
			} else if (path.indexOf("/sc/view_pack/") != -1) {
				Log.d(TAG, "host=" + host);
				dl_url = host + path;
				path = dl_url;
				Log.d(TAG, "path2=" + path);
				String[] book_dir = dl_url.split("/");
				now_dl_prd_id = book_dir[4];
				Log.d(TAG, "prd_id=" + now_dl_prd_id);
				if (now_dl_prd_id.indexOf("-") == -1) {
					now_dl_prd_id = "";
				} else {
					flg_download = true;
				}
			}

			// Both branches clear the intent data and set dl_flg before showing a dialog, so later
			// resumes skip parsing; an existing "idx" resource for the id leads to the overwrite
			// prompt first.
			if (flg_download) {
				PapyContentsResManager conMgr = new PapyContentsResManager();
				if( conMgr.papyResIsExists(this, "idx", now_dl_prd_id ) == true ) {
					//当該書籍は既に取り込まれている場合は上書き確認ダイヤログを表示
					uri = null;
					dl_flg = true;
					getIntent().setData(uri);
					showOverrideDialog(path, qry);
				}else {
					//DB内の書籍数を取得
					PapyDBAdapter dbadapter = new PapyDBAdapter(this);
					dbadapter.open();
					int max_book_num = dbadapter.getBookCount();
					dbadapter.close();
					Log.d(TAG, "max_book_num:" + max_book_num);
					uri = null;
					dl_flg = true;
					getIntent().setData(uri);
					showDownloadDialog(path, qry);
				}
			} else {
				Toast.makeText(this, getString(R.string.pg_dlstart_wrong_url),
						Toast.LENGTH_LONG).show();
				cancelDownload();
			}
		} else {
			Toast.makeText(this, getString(R.string.pg_dlstart_none_url),
					Toast.LENGTH_LONG).show();
			cancelDownload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Must pair with every registration made in onResume; unregistering a receiver that is not
		// registered throws.
		this.unregisterReceiver(receiver);
		Log.d(TAG, "unregisterReceiver");

		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels and is consumed. Other keys report unhandled and are not passed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "onKeyDown:KEYCODE_BACK");

			cancelDownload();

			return true;
		}
		return false;
	}

	
	/* ==================================================================
	* function：	cancelDownload
	* 処理概要：	DLキャンセルの場合の操作
	* 戻り値　　： なし
	====================================================================*/
	private void cancelDownload(){
		Log.d(TAG, "cancelDownload");
		// flg_cancel is set before finish so that a "cover" broadcast still arriving skips
		// navigation in finishPreDownload.
		disposeDLDialog();
		flg_cancel = true;
		Toast.makeText(this, getString(R.string.pg_dlstart_dl_canceled), Toast.LENGTH_LONG).show();
		finish();
	}

	
	/* ==================================================================
	* function：	finishPreDownload
	* 処理概要：	DL準備完了時の処理（トップ画面または本棚へ遷移）
	* 戻り値　　： なし
	====================================================================*/
	private void finishPreDownload(){
		// Runs on the "cover" broadcast, and only the first time. After a cancel it still shows
		// the toast and dismisses the dialog but does not navigate.
		Log.d(TAG, "finishPreDownload");
		if(flg_finish_dl == false){
			Log.d(TAG, "finishPreDownload:flg_finish_dl");
			flg_finish_dl = true;
			Toast.makeText(this, getString(R.string.pg_dlstart_dl_pre_end), Toast.LENGTH_LONG).show();
			disposeDLDialog();

			if(flg_cancel == false){
				Log.d(TAG, "finishPreDownload:not cancel");

				Intent intent;
				if(flg_from_browser == true){
					// ブラウザからの呼び出しの場合はトップ画面に戻る

					intent = new Intent(getApplicationContext(), MainSplashActivity.class);
					// CLEAR_TOP brings an existing MainSplashActivity to the top and removes the
					// activities above it, instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(KEY_FROM, "dl_start");
					startActivity(intent);
					finish();
				}else {
					intent = new Intent(getBaseContext(), BookshelfActivity.class);
					intent.putExtra("sort_no", 0);
					startActivity(intent);
					finish();
				}
			}
		}
	}


	/* ==================================================================
	* function：	DLエラー時の処理
	* 処理概要：	DLエラーのダイヤログ表示
	* 戻り値　　： なし
	====================================================================*/
	private void finishPreDownloadAtError(int err_type){
		// Setting both flags first makes any later "cover" report a no-op; the dialog is dismissed
		// before the error dialog is built, so the showing-check in startErrorDialog normally lets
		// it through.
		Log.d(TAG, "finishPreDownloadAtError");
		flg_finish_dl = true;
		flg_cancel = true;

		disposeDLDialog();

		//エラーダイヤログを表示
		startErrorDialog(err_type);
	}


	/* ==================================================================
	* function：　startErrorDialog
	* 処理概要：	DLエラーのダイヤログ表示
	====================================================================*/
	private void startErrorDialog(int err_type){
		// Message by code: size gives two memory strings, epub gives one string, and any other
		// code gives four general error strings joined. The dialog cannot be dismissed except by
		// OK, which runs cancelDownload.
		Log.d(TAG, "setDLDialog");

		AlertDialog.Builder dlg_builder;
		if(dl_alertDialog != null){
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing()){
				Log.d(TAG, "dl_alertDialog is showing");
				return;
			}
		}
		Log.d(TAG, "flg_make_dialog = true");
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle(getString(R.string.pg_dlstart_dl_pre_err));
		String msg_str ="";
		if(err_type == DL_ERR_SIZE){
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_devmemory1);
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_devmemory2);
		}else		
		if(err_type == DL_ERR_EPUB){
				msg_str = msg_str + getString(R.string.pg_dlstart_dl_epub);
		} else {
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_msg1);
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_msg2);
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_msg3);
			msg_str = msg_str + getString(R.string.pg_dlstart_dl_pre_err_msg4);
		}
		
		dlg_builder.setMessage(msg_str);
		dlg_builder.setCancelable(false);		
		dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancelDownload();
			}
		});
		dl_alertDialog = dlg_builder.create();			
		dl_alertDialog.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		// Looks up the platform title divider by name and tints it. On themes without that view
		// the lookup finds nothing and the tint is skipped; the other dialogs repeat this step.
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = dl_alertDialog.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));
	}
	
	/* ==================================================================
	* function：　setDLDialog
	* 処理概要：	DL開始時のダイヤログ表示
	====================================================================*/
	private void setDLDialog(){
		// Progress dialog for the WebView and service stages. Its only button cancels, and its
		// text is replaced later through changeDLDialogMessage as reports arrive.
		Log.d(TAG, "setDLDialog");

		AlertDialog.Builder dlg_builder;
		if(dl_alertDialog != null){
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing()){
				Log.d(TAG, "dl_alertDialog is showing");
				return;
			}
		}
		Log.d(TAG, "flg_make_dialog = true");
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle(getString(R.string.pg_dlstart_dl_pre));
		dlg_builder.setMessage(getString(R.string.pg_dlstart_dl_pre_url));
		dlg_builder.setCancelable(false);		
		dlg_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancelDownload();
			}
		});
		dl_alertDialog = dlg_builder.create();			
		dl_alertDialog.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = dl_alertDialog.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));
	}

	
	/* ==================================================================
	* function：　changeDLDialogMessage
	* 処理概要：	DLダイヤログのメッセージ変更
	====================================================================*/
	private void changeDLDialogMessage(String msg){
		// Updates only a visible dialog; messages that arrive after dismissal or before the dialog
		// exists are dropped silently.
		Log.d(TAG, "changeDLDialogMessage");

		if(dl_alertDialog != null){
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing()){
				Log.d(TAG, "dl_alertDialog is showing");
				dl_alertDialog.setMessage(msg);
			}
		}
	}

	/* ==================================================================
	* function：　disposeDLDialog
	* 処理概要：	DLダイヤログ破棄
	====================================================================*/
	private void disposeDLDialog(){
		// Safe to call with no dialog or a dismissed one; both checks simply skip the dismiss.
		Log.d(TAG, "disposeDLDialog");
		if(dl_alertDialog != null){
			Log.d(TAG, "disposeDLDialog is null");
			if(dl_alertDialog.isShowing()){
				Log.d(TAG, "disposeDLDialog is showing");
				dl_alertDialog.dismiss();
			}
		}
	}

	/* ==================================================================
	* function：　showOverrideDialog
	* 処理概要：	当該インデックスが既に存在している場合のダイヤログ表示
	====================================================================*/
	private void showOverrideDialog(final String url,final String qry){
		// OK continues to the normal confirm dialog. Cancel finishes without the cancel toast, and
		// the RESULT_OK set in onCreate still stands.
		AlertDialog.Builder dlg_builder;
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle(getString(R.string.pg_dialog_confirm));
		dlg_builder.setMessage(getString(R.string.pg_dlstart_dl_pre_overwrite_msg) );
		dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//ダウンロード開始
				dl_flg = true;
				showDownloadDialog(url,qry);
			}
		});
		dlg_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		dlg_builder.setCancelable(false);
		dl_alertDialog = dlg_builder.create();
		dl_alertDialog.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = dl_alertDialog.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));

	}

	/* ==================================================================
	* function：　showNowDownloadingDialog
	* 処理概要：	既にダウンロード中の場合のダイヤログ表示
	====================================================================*/
	private void showNowDownloadingDialog(){
		// Shown by getDLUrl when the first book in the in-progress list has not finished; OK only
		// closes this activity, leaving that download alone.
		AlertDialog.Builder dlg_builder;
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle(getString(R.string.pg_dialog_confirm));
		dlg_builder.setMessage(getString(R.string.pg_dlstart_dl_pre_err_nowdl) );
		dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		dlg_builder.setCancelable(false);
		dl_alertDialog = dlg_builder.create();
		dl_alertDialog.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = dl_alertDialog.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));

	}
	
	
	/* ==================================================================
	* function：　showBookNumOverDialog
	* 処理概要：	DL本棚の本数が上限を超えた場合のダイヤログ表示
	====================================================================*/
	private void showBookNumOverDialog(final Uri uri){
		// Uses alertDlg, not dl_alertDialog. The limit text is formatted with "0", and OK opens
		// the bookshelf in delete mode, passing the given uri as data.
		AlertDialog.Builder dlg_builder;
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle(getString(R.string.pg_dialog_confirm));

	    dlg_builder.setMessage(getString(R.string.pg_dialog_dl_limit_over, String.valueOf(0))
	    								+getString(R.string.pg_dialog_dl_limit_over_del_msg) );
		
	    dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 本棚画面へ
				Intent intent = new Intent(getApplicationContext(),
						BookshelfActivity.class);
				intent.setData(uri);
				intent.putExtra("shelf_mode", BookshelfActivity.REQUEST_CODE_SHELF_MODE_DEL);
				startActivity(intent);
				finish();
			}
		});
		dlg_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		dlg_builder.setCancelable(false);
		alertDlg = dlg_builder.create();
		alertDlg.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = alertDlg.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));

	}

	
	/* ==================================================================
	* function：　showDownloadDialog
	* 処理概要：	ダウンロード確認ダイヤログ表示
	* 引数　　　：引数－URL(http)、引数－URL（Query）
	* 戻り値　　：なし
	====================================================================*/
	private void showDownloadDialog(final String url,final String qry){
		// Returns without doing anything while a confirm dialog from alertDlg is already visible,
		// so repeated calls do not stack dialogs.
		Log.d(TAG, "showDownloadDialog");
		if(alertDlg == null){
			Log.d(TAG, "alertDlg is null");
		}else {
			Log.d(TAG, "alertDlg is not null");
			if(alertDlg.isShowing() == true){
				return;
			}else {
				Log.d(TAG, "alertDlg is not show");
			}
		}
		Log.d(TAG, "flg_show_dialog is true");
		AlertDialog.Builder dlg_builder;
		dlg_builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

		dlg_builder.setTitle("Confirm");
		dlg_builder.setMessage(getString(R.string.pg_dlstart_chk_dl_start) );
		dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// DLURL作成
				getDLUrl( url, qry);
			}
		});
		dlg_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancelDownload();
			}
		});
		alertDlg = dlg_builder.create();
		alertDlg.show();
		//ダイヤログデザイン・レイアウト設定
		Resources res = getResources();
		int layoutId = res.getIdentifier("titleDivider", "id", "android");
		View customLayout = alertDlg.findViewById(layoutId);
		if (customLayout != null) customLayout.setBackgroundColor(res.getColor(R.color.renta_primary));

	}

	/* ==================================================================
	* function：	getDLUrl
	* 処理概要：	リクエスト送信用WEBビュー作成とURL読み込み
	* 引数　　　：引数－URL(http)、引数－URL（Query）
	* 戻り値　　：なし
	====================================================================*/
	private void getDLUrl(String url, String qry){
		// A null in-progress list is treated as empty. Only the first entry is checked, and only a
		// download that checkDLEnd reports as unfinished blocks a new one.
		Log.d(TAG, "getDLUrl");
	
		PapyDataManager papyDM = new PapyDataManager();
		ArrayList<String> nowDL_BookList = papyDM.getNowDLBookArray(this);

		if(nowDL_BookList == null){
			Log.d(TAG, "NowDL Book List is null");
			nowDL_BookList = new ArrayList<>(20);
		}
		Log.d(TAG, ":NowDL Book List num=" + nowDL_BookList.size());
		if(nowDL_BookList.size() > 0){
			Log.d(TAG, "NowDL Book is exists.");

			// ダウンロード中の書籍があるか否か
			String dl_book = nowDL_BookList.get(0);
			if( papyDM.checkDLEnd(this, dl_book) == false ){
				Log.d(TAG, "Now DL:" + dl_book);
				showNowDownloadingDialog();
				return;
			}
			Log.d(TAG, "DL END:" + dl_book);
		}
		
		//ダウンロード設定画面表示
		setDLDialog();

		// Built on the application context and never attached to a layout, it acts only as a
		// request runner; JavaScript and DOM storage are turned on for the pages it loads.
		WebView view = new WebView(getApplicationContext());
		view.requestFocus();
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		view.setWebChromeClient(new WebChromeClient());

		//UserAgentを設定し、WebViewClientを生成してsetWebViewClientメソッドで設定します。
		String ua =  view.getSettings().getUserAgentString();
		// The platform user agent is kept and the app client name, version name and HTTP client
		// name are appended after one space.
		String strUa = ua + " "+
						PapylessCommClass.APP_CLIENT_NAME +
						PapylessCommClass.getAppVersionName(this) +
						PapylessCommClass.APP_HTTP_CLIENT_NAME ;
	    view.getSettings().setUserAgentString(strUa);
	    view.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Log.d(TAG, "shouldOverrideUrlLoading : " + url);
        		// Returning false lets the WebView follow server redirects itself, so
        		// onPageFinished sees the final URL of the chain.
        		return false;
	        }
        	@Override
        	public void onPageStarted(WebView view,String url, Bitmap favicon) {
        		Log.d(TAG, "PageStart::url=" + url);
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		Log.d(TAG, "PageFinish::url=" + url);
        		// Any finished page whose URL contains "view_pack" starts the service with that
        		// exact URL, after the progress text is switched to the bibliographic stage.
        		if(url.indexOf("view_pack") != -1){
					changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getbiblio));

        			startAsyncDL(url);
        		}
        	}
	    });


	    
	    String dl_url = "//" + url;
	    Log.d(TAG, "download_url=" +dl_url+"?"+ qry);
	    view.loadUrl("https:"+dl_url+ "?" + qry);
	    
	}
	
	
	// DLServiceのResultを受け取るためのブロードキャストレシーバー
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action=" + action);

			if (action.equals(GET_ACTION)) {
				String result = intent.getStringExtra("result");
				
				if(result == null){
					Log.d(TAG, "intent is null");
				}else
				if(result.equals("OK")){
					String res_type = intent.getStringExtra("res_type");
					// Stage order seen in the dialog text: biblio moves the text to the page
					// stage, page_index moves it to the image stage, and cover ends the
					// preparation.
					if(res_type.equals("biblio") || res_type.equals("cover") || res_type.equals("page_index")){
						String response_prd_id = intent.getStringExtra("prd_id");
						String response_result = intent.getStringExtra("result");
						Log.d(TAG, "response_type=" + res_type + "response_prd_id=" + response_prd_id + "response_result=" + response_result);
						if (res_type.equals("biblio")) {
							changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getpage));
						}else if (res_type.equals("page_index")) {
							changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getimg));
						} else if(res_type.equals("cover")){
	        				finishPreDownload();
	        			}
					}else
					if (res_type.equals("error")) {
						Log.e(TAG," DL Error Received. ");
						// A missing err_type extra falls back to DL_ERR_OTHER, as does any unknown
						// code.
						int err_type = intent.getIntExtra("err_type", DL_ERR_OTHER);
						if(err_type == DL_ERR_SIZE){
							finishPreDownloadAtError(DL_ERR_SIZE);
						}else
						if(err_type == DL_ERR_EPUB){
								finishPreDownloadAtError(DL_ERR_EPUB);
						} else {
							finishPreDownloadAtError(DL_ERR_OTHER);
						}

					}
				}
			}else {
				Log.e(TAG," DL Error Received. ");
				finishPreDownloadAtError(DL_ERR_OTHER);
			}
		}
	};

	
	/* ==================================================================
	* function：　startAsyncDL
	* 処理概要：	DLContentsIntentServiceの起動
	* 引数　　　：引数－string(URL)
	* 戻り値　　：なし
	====================================================================*/
	private void startAsyncDL(String url){
		// The service receives the page URL, the free space in bytes of the app's files directory,
		// and GET_ACTION, the action its reports are matched against here.
		Log.d(TAG, "startAsyncDL:" + url);
		Intent intent = new Intent(getBaseContext(), DLContentsIntentService.class);
		intent.putExtra("dl_url", url);
		File fdir = new File(this.getFilesDir().getAbsoluteFile().toString());
		intent.putExtra("free_size", fdir.getFreeSpace());
		intent.putExtra("action", GET_ACTION);
		this.startService(intent); // サービス開始
	}
	

}
