/*
 * Runs one in-app point purchase through the Google Play Billing client and a remote billing
 * server, then opens WebViewerPapyless with a result URL. onCreate checks the launch URL and
 * network and sends an AsyncBilling "chk_session" POST; a repost request skips these checks.
 * setBillingClient then connects BillingImpl and queries existing purchases. An unconsumed
 * purchase is re-sent as "re_send_data"; otherwise the product is fetched, the purchase flow is
 * launched and the receipt is posted as "send_data". endPurchaseProcess decides whether to
 * consume, and consumeResponseListener and finishConsume build the final status from the shared
 * billing_result, flags and progress dialog.
 */
package com.alteza.en_app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyLog;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends Activity {
	private static final String TAG = BillingActivity.class.getSimpleName();

	/**
	 * Spinner opened in onCreate; its message moves through "Step 1/5" to "Step 5/5" as the flow
	 * advances, and disposeProgressDialog dismisses it before finish.
	 */
	private ProgressDialog dialog;
	/**
	 * Holds the last Google result and the last server POST result; jump_ecs reads the server
	 * result's ss_id, and the consume listener and finishConsume branch on its type.
	 */
	private PapyBillingResult billing_result = null;

	public final static String DMAIN_EMR = "https://secure.alteza.com";

	// インテントパラメータ
	public final static String BILLING_URL_SET = "URL_CODE";
	/**
	 * Any non-null extra under this key makes onCreate skip URL validation and the session check
	 * and go straight to setBillingClient.
	 */
	public final static String BILLING_REPOST_REQ = "REPOST_REQ";
	// 再ポスト結果のステータスコード
	public final static String STATUS_CODE_REPOST_OK = "REPOST_OK";
	public final static String STATUS_CODE_REPOST_NG = "REPOST_NG";
	public final static String STATUS_CODE_REPOST_ALREADY = "REPOST_ALREADY_EXISTS";
	/**
	 * Filled from the pid query parameter and used as the only product id queried for a new
	 * purchase.
	 */
	private String sku_buy_ticket = "";	// 購入するSKU(pid)
	/**
	 * Set only after every URL check passes; written with the billing flag and passed to the
	 * purchase launch.
	 */
	private String ss_id = "";
	/**
	 * Taken from the "u" query parameter without a null check, so it may be null when passed to
	 * the purchase launch.
	 */
	private String hash_uid = "";
	/**
	 * Created in onCreate on the UI thread, so Runnables posted by billing callbacks run on that
	 * thread.
	 */
	Handler guiThreadHandler;
	/**
	 * Sent as the User-Agent header of every doPost request.
	 */
	private String userAgentString;

	private boolean flg_purchase_start = false;
	/**
	 * When set, start_re_consume and the no-purchase case use repost wording, and jump_ecs appends
	 * flg_repost=1.
	 */
	private boolean flg_req_repost = false; // 再ポストリクエスト
	// 購入フロー途中でエラーが起こった場合、これ以降OnPurchaseFinishedListenerでエラー処理を繰り返さないように
	private boolean flg_purchase_fin_error = false;

	/**
	 * Set by setBillingClient and cleared in onDestroy; several callbacks check it for null to
	 * ignore late answers.
	 */
	private BillingImpl billingImpl;

	// 各処理からのステータスコードのようなもの
	public final static String REPOST_CODE_OK = "REPOST_APP_OK";
	public final static String REPOST_CODE_NG = "REPOST_APP_NG";

	/**
	 * The Google error and cancel codes come from purchaseError(BillingResult); the server-side
	 * code also appears as the literal "ERR_APP_RENTA" elsewhere in this class.
	 */
	public final static String ERR_CODE_APP_GOOGLE = "ERR_APP_GOOGLE";
	public final static String CANCEL_CODE_APP_GOOGLE = "CANCEL_APP_GOOGLE";
	public final static String ERR_CODE_APP_RENTA = "ERR_APP_RENTA";

	/**
	 * Compared against PapyPostResult.async_status_code in purchaseError(PapyPostResult) to build
	 * the ASYN_CONNECT_ or ASYN_JSON_ status keys.
	 */
	public final static String ASYNC_STATUS_CODE_CONNECT_ERR = "CONNECT_ERR";
	public final static String ASYNC_STATUS_CODE_JSON_ERR = "JSON_ERR";
	public final static String CODE_BILLING_REPOST = "REUQEST_REPOST";

	/**
	 * Created by the first alert call and kept; later calls reattach the show listener and show
	 * the same instance again.
	 */
	private Dialog alert_dialog;

	private static final int INAPP_REQUEST_CODE = 10001;

	/**
	 * Builds the screen and progress dialog. Then it either starts billing at once for a repost,
	 * or validates the launch URL's query parameters and the network before the session check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate:" + getMetaInfo("method"));
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Read before any POST because doPost sends it as the User-Agent.
		userAgentString = PapylessCommClass.getAppBrowserUA(this.getApplicationContext());
		// Show preparing billing screen.
		setContentView(R.layout.activity_billing);
		findViewById(R.id.billing_screen_main).setVisibility(View.VISIBLE);

		// Handle to the UI thread, for updating the UI from other threads.
		guiThreadHandler = new Handler();

		// Cleared so that the first purchase-flow error of this activity is reported.
		flg_purchase_fin_error = false;

		if(flg_purchase_start == false) {
			flg_purchase_start = true;
			billing_result = new PapyBillingResult();

			dialog = new ProgressDialog(BillingActivity.this);
			dialog.setTitle("Please wait");
			dialog.setMessage("Step 1/5");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			// Releasing Back opens a cancel prompt whose positive button leads to a second
			// confirmation, so leaving takes two confirmations. Returning true consumes the event,
			// so the non-cancelable spinner stays up.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
						AlertDialog.Builder alert_b = new AlertDialog.Builder(BillingActivity.this);
						alert_b.setTitle("Cancel purchase");
						alert_b.setMessage("Are you sure you want to cancel? \n The points will not be applied to your balance if you cancel the purchase now." );
						alert_b.setNegativeButton(android.R.string.cancel, null);
						alert_b.setPositiveButton("Cancel purchase", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								confirmFinshActivityDialog();    // 本当に直接finishしていいか確認ダイアログ
							}
						});
						alert_b.create().show();
						return true;
					}
							// Other keys are not consumed and pass through.
							return false;
							}
			});
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();

			Intent intent =  getIntent();

			flg_req_repost = false;
			// A repost has no payment URL, so it relies on the existing unconsumed purchase and
			// goes straight to the Google connection.
			if( intent.getStringExtra(BILLING_REPOST_REQ) != null ) {
				flg_req_repost = true;
				setBillingClient();
			} else {
				// 決済開始URLのチェック
				String billing_url = "";
				// Each failing check below overwrites fail_message and fail_code, so the last
				// failure wins. For example, a URL with neither pid nor ss_id reports OC_CNG_SSID.
				String fail_message = "";
				String fail_code = "";
				boolean fl_check = true;

				billing_url = intent.getStringExtra(BILLING_URL_SET);
				if( billing_url == null ) {
					Log.e(TAG, "Can not get billing url");
					fl_check = false;
					fail_message = "Failed to confirm the payment URL";
					// Replacing null with an empty string lets the contains check and Uri.parse
					// below run without a NullPointerException; the empty URL then also fails the
					// path check.
					billing_url = "";
					fail_code = "BA_CNG_BURL";
				}
				// The URL must contain the payment-start path; a URL failing here is still parsed,
				// and later checks may replace its code.
				if( billing_url.contains("/175/sc/175_pay_st.cgi?") == false ) {
					fl_check = false;
					fail_message = "Payment URL incorrect";
					fail_code = "BA_IW_BURL";
				}

				Uri params = Uri.parse(billing_url);
				Log.d(TAG, "billing_url＝" + billing_url);
				String ssid = params.getQueryParameter("ss_id");

				// pid becomes the SKU to buy; t is forwarded only to the session check.
				String ticket = params.getQueryParameter("pid");
				String t = params.getQueryParameter("t");
				this.hash_uid = params.getQueryParameter("u");

				if( ticket != null ) {
					Log.d(TAG, "OK:ticket=" + ticket + "");
					sku_buy_ticket = ticket;
				} else {
					Log.e(TAG, "ERR:pid is null");
					fl_check = false;
					fail_message = "Failed to obtain the number of purchased points";
					fail_code = "OC_CNG_PID";
				}

				if( t == null ) {
					Log.e(TAG, "ERR:tid is null");
					fl_check = false;
					fail_message = "Failed to obtain the number of purchased points";
					fail_code = "OC_CNG_TID";
				}

				if( ssid == null ) {
					Log.e(TAG, "ERR:ticket=" + ticket + "");
					fl_check = false;
					fail_message = "Failed to obtain session ID";
					fail_code = "OC_CNG_SSID";
				}
				// The network is checked only when every parameter is present; a null active
				// NetworkInfo means no connected default network.
				if( fl_check ) {
					Log.d(TAG, "ss_id=" + ssid + "");
					// 課金セッションセット
					this.ss_id = ssid;
					// ネットワーク接続チェック
					ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni == null) {
						fl_check = false;
						fail_message = "Unable to confirm connection to network";
						fail_code = "OC_NETWRK_NONE";
					}
				}

				if (fl_check == false) {
					if(fail_code.equals("OC_NETWRK_NONE")){
					}

					// The failure code is shown to the user. Pressing OK finishes without opening
					// the result page, and no purchase is started.
					String message = fail_message + "(code=" + fail_code + ")\n\n" +
							"\n" +
							"Payment was not processed. Please try again from the Buy Points page.\n";
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("An error occurred before payment was processed");
					alert.setMessage(message);
					alert.setCancelable(false);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alert.show();
				} else {
					// セッションチェック
					AsyncBilling async = new AsyncBilling(getParent());
					// Argument order is type, ss_id, t, pid; doInBackground requires exactly four
					// values for chk_session.
					async.execute("chk_session", ss_id, t, ticket);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume:" + getMetaInfo("method"));
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Any status other than exactly "OK" is sent as "NG". The result page is opened before the
	 * spinner is dismissed and the activity finishes.
	 */
	private void finishBillingActivity(String status, String papy_code, String google_code, String papy_status_code, String message) {
		Log.d(TAG, "finishBillingActivity:" + getMetaInfo("method"));

		if( status.equals("OK") == false)
			status = "NG";

		jump_ecs(status,papy_code, google_code, papy_status_code,message);
		finish_process();
	}

	private void finish_process() {
		disposeProgressDialog();
		finish();
	}

	/**
	 * Builds the result page URL from the OK or NG base, appending each non-empty parameter. For
	 * example, a user cancel gives code=CANCEL_APP_GOOGLE, gcode=1 and status=PURCHASE_FAIL; the
	 * message is dropped because a code is present.
	 */
	private void jump_ecs(String status, String code, String gcode, String papy_status_code, String msg) {
		Log.d(TAG, "jump_ecs:" + getMetaInfo("method"));

		String jump_url = "";
		boolean flg = false;

		if( status.equalsIgnoreCase("OK") ) {
			Log.d(TAG, "endPurchase：OK");
			jump_url = "https://secure.alteza.com/175/sc/175_pay_cmp.cgi?result=ok";
		} else {
			Log.e(TAG, "endPurchase：NG");
			jump_url = "https://secure.alteza.com/175/sc/175_pay_err.cgi?result=ng";
		}
		// ssidが存在する場合のみセットする
		if( billing_result.send_data_async_result != null && billing_result.send_data_async_result.ss_id.length() > 0 )
			jump_url = jump_url + "&ss_id=" + billing_result.send_data_async_result.ss_id;

		String param_status = "";
		String param_code = "";
		String param_gcode = "";
		String param_msg = "";

		// codeかgcodeがある場合はmsgを付けない
		if( code.length() > 0 ) {
			flg = true;
			param_code = code;
		}
		if( gcode.length() > 0 ) {
			flg = true;
			param_gcode = gcode;
		}

		if( papy_status_code.length() > 0 ) {
			param_status = papy_status_code;
		}

		if( msg.length() > 0 && flg == false) {
			param_msg = msg;
		}

		if( param_code.length() > 0 ) {
			jump_url += "&code=" + param_code;
		}
		if( param_gcode.length() > 0 ) {
			jump_url += "&gcode=" + param_gcode;
		}
		if( param_status.length() > 0 ) {
			jump_url += "&status=" + param_status;
		}
		if( param_msg.length() > 0 ) {
			jump_url += "&msg=" + param_msg;
		}

		if( flg_req_repost == true ) {
			jump_url += "&flg_repost=1";
		}

		// The result URL is handed to WebViewerPapyless under SET_URL, together with the URL_CODE
		// marker it expects.
		Intent nextIntent = new Intent(this.getApplicationContext(), WebViewerPapyless.class);
		nextIntent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
		nextIntent.putExtra("SET_URL", jump_url);
		startActivity(nextIntent);
	}
	/////////////////////////////////////////////////////////////////////////
	// 購入終了確認ダイアログ
	/////////////////////////////////////////////////////////////////////////
	private void confirmFinshActivityDialog() {
		final String gmess = "\n";
		final String message =
				"Press OK to cancel the purchase.\n" +
						"You may be redirected to the Buy Points page. Please do not buy points.\n" +
						"If there are any discrepancies between your Google purchase history and Renta! app point history, please restart the app." +
						gmess;

		AlertDialog.Builder alert = new AlertDialog.Builder(BillingActivity.this);
		alert.setTitle("Final confirmation");
		alert.setMessage(message);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		alert.create().show();
	}

	/**
	 * Only logs; purchase results arrive through the BillingImpl listeners, not through this
	 * callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
	}

	/////////////////////////////////////////////////////////////////////////
	// In App Billing System Start
	/////////////////////////////////////////////////////////////////////////
	private void setBillingClient() {
		Log.d(TAG, "startIAB");
		changeProgressDialogMessage("Step 2/5");

		billingImpl = new BillingImpl();
		billingImpl.initialize(this, new BillingImpl.OnBillingSetupFinishedListener() {
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() != BillingResponseCode.OK) {
					Log.e(TAG, "Problem setting up In-app Billing: " + result.getDebugMessage());
					// The setup callback posts its error handling through guiThreadHandler so the
					// dialogs are built on the UI thread.
					guiThreadHandler.post(new Runnable() {
						public void run() {
							// Oh noes, there was a problem.
							purchaseError(result, "INIT_FAIL");
						}
					});
					return;
				}

				// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				billingImpl.queryPurchaseAsync(purchasesResponseListener);
			}
		});
	}
	/////////////////////////////////////////////////////////////////////////
	// 購入結果のListener
	/////////////////////////////////////////////////////////////////////////
	PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
		public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
			// A failed purchase query is reported as PURC_CHK_FAIL before anything is bought.
			if (result.getResponseCode() != BillingResponseCode.OK) {
				Log.e(TAG, "Purchase check was failed" + result.getDebugMessage());
				guiThreadHandler.post(new Runnable() {
					public void run() {
						purchaseError(result,"PURC_CHK_FAIL");
					}
				});
				return;
			}
			if (purchases.size() > 0) {
				// 未消費の購入があれば再ポストの確認へ
				Log.e(TAG, "ticket inventory is exists.:" + purchases.size());
				Purchase purchase = purchases.get(0);
				Log.d(TAG, "We have ticket. Consuming it.");
				if (purchase != null) {
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add(purchase.getSkus().get(0));
					billingImpl.querySkuAsync(skuList, BillingActivity.this, mGotInventoryListener, true, purchase);
					Log.d(TAG, "start_re_consume");
					return;
				}
				return;
			} else {
				// Nothing is unconsumed, so a billing flag left by an earlier run is cleared
				// before any new purchase.
				PapyBillingManager.delete_billing_flag(getApplicationContext());

				// A repost with nothing to post tells the user and finishes without opening the
				// result page.
				if(flg_req_repost) {
					AlertDialog.Builder bld = new AlertDialog.Builder(BillingActivity.this);
					final String message = "There were no payments with unapplied points\n\n" +
							"If there are any discrepancies between your Google payment mail and the points,\n" +
							"please inquire with us including the order number included in your payment e-mail.";
					bld.setMessage(message);
					bld.setCancelable(false);
					bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish_process();
						}
					});

					Log.d(TAG, "Showing alert dialog: " + message);
					guiThreadHandler.post(new Runnable() {
						public void run() {
							bld.create().show();
						}
					});
					return;
				}
				// 未消費の購入がないので新規購入の商品情報を取得
				List<String> skuList1 = new ArrayList<String>();
				skuList1.add(sku_buy_ticket);

				billingImpl.querySkuAsync(skuList1, BillingActivity.this,mGotInventoryListener, false, null);
			}
		}
	};
	/////////////////////////////////////////////////////////////////////////
	// 購入商品の詳細取得終了時のListener
	/////////////////////////////////////////////////////////////////////////
	BillingImpl.QueryInventoryFinishedListener mGotInventoryListener = new BillingImpl.QueryInventoryFinishedListener() {
		public void queryInventoryFinished(BillingResult result, boolean isNewApi, ProductDetails newItem, SkuDetails oldItem, boolean isReConsume, Purchase purchase) {
			Log.d(TAG, "Query inventory finished.");
			billing_result.purchase_iab_result = result;

			// Is it a failure?
			if (result.getResponseCode() != BillingResponseCode.OK) {
				Log.e(TAG, "Query inventory was failed" + result.getDebugMessage());
				guiThreadHandler.post(new Runnable() {
					public void run() {
						purchaseError(result,"GET_INV_FAIL");
					}
				});
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			// True when the matching item is missing, e.g. isNewApi is true and newItem is null,
			// or isNewApi is false and oldItem is null.
			if (!(isNewApi && newItem != null) && !(!isNewApi && oldItem != null)) {
				Log.e(TAG, "item is null");
				guiThreadHandler.post(new Runnable() {
					public void run() {
						purchaseError(result,"SKDTL_NULL");
					}
				});
				return;
			}

			Log.d(TAG, "Initial inventory query finished.");
			if(isReConsume) {
				// Passes the description of whichever details object was returned, so the prompt
				// can name the item.
				start_re_consume(purchase, isNewApi ? newItem.getDescription() : oldItem.getDescription());
				return;
			}
			Log.d(TAG, "startPurchaseFlow:" + getMetaInfo("method"));

			guiThreadHandler.post(() -> changeProgressDialogMessage("Step 3/5"));
			// The flag is written before the flow starts. It is deleted by a successful consume,
			// by purchaseError(BillingResult) and when a later purchase query finds nothing
			// unconsumed.
			final String purchase_date = PapylessCommClass.getPapyDBDateFormat().format(new Date());
			PapyBillingManager.write_billing_flag(getApplicationContext(), purchase_date, ss_id);
			if (isNewApi) {
				startPurchaseFlow(newItem);
			} else {
				startPurchaseFlowOld(oldItem);
			}
		}
	};
	/////////////////////////////////////////////////////////////////////////
	// 購入開始
	/////////////////////////////////////////////////////////////////////////
	public void startPurchaseFlow(ProductDetails item) {
		billingImpl.launchPurchaseFlow(item, this, onPurchaseFinishedListener, this.ss_id, this.hash_uid);
	}

	public void startPurchaseFlowOld(SkuDetails item) {
		billingImpl.launchPurchaseFlowOld( item, this, onPurchaseFinishedListener, this.ss_id, this.hash_uid);
	}

	/**
	 * Ignores answers after onDestroy. The first error is reported once through
	 * flg_purchase_fin_error. On success it posts the first purchase's signature and JSON as
	 * "send_data", and the purchase travels with the task to endPurchaseProcess.
	 */
	BillingImpl.OnPurchaseFinishedListener onPurchaseFinishedListener = new BillingImpl.OnPurchaseFinishedListener() {
		public void onPurchaseFinished(BillingResult result, List<Purchase> purchases) {
			if (billingImpl == null) return;
			if (result.getResponseCode() != BillingResponseCode.OK) {
				if(flg_purchase_fin_error == false) {
					flg_purchase_fin_error = true;
					guiThreadHandler.post(new Runnable() {
						public void run() {
							purchaseError(result, "PURCHASE_FAIL");
						}
					});
				}
				// Failure
				return;
			}
			// Only the first purchase of the list is posted.
			Purchase purchase = purchases.get(0);
			Log.d(TAG, "Purchase finished: " + result);
			Log.d(TAG, "Google purchase successful.");
			guiThreadHandler.post(new Runnable() {
				public void run() {
					changeProgressDialogMessage("Step 4/5");
				}
			});
			AsyncBilling async = new AsyncBilling(getParent(), purchase);
			async.execute("send_data", purchase.getSignature(), purchase.getOriginalJson());
			Log.d(TAG, "Purchase successful.");
		}
	};
	/////////////////////////////////////////////////////////////////////////
	// 送信結果判定後の処理
	/////////////////////////////////////////////////////////////////////////
	private void endPurchaseProcess(PapyPostResult async_result, Purchase purchase) {
		Log.d(TAG, "endPurchaseProcess:" + getMetaInfo("method"));
		if (this.billingImpl == null) return; // late answer after onDestroy: the purchase stays unconsumed for a repost
		PapyLog.elog_debug(TAG, "async_result.flg_connect=" + async_result.flg_connect);
		PapyLog.elog_debug(TAG, "async_result.result=" + async_result.result);
		PapyLog.elog_debug(TAG, "async_result.ss_id=" + async_result.ss_id);
		PapyLog.elog_debug(TAG, "async_result.status=" + async_result.status);
		PapyLog.elog_debug(TAG, "async_result.code=" + async_result.code);
		PapyLog.elog_debug(TAG, "async_result.type=" + async_result.type);

		if (async_result != null)
			billing_result.send_data_async_result = async_result;

		if (!async_result.chk_result() && !async_result.chk_already_exists()) {
			Log.e(TAG, "chk_result false");
			// endsWith matches only "re_send_data", since "send_data" is shorter than that suffix.
			if( async_result.type.endsWith("re_send_data") && async_result.flg_connect == true  ) {
				this.billingImpl.handlePurchase(purchase, consumeResponseListener);
			} else {
				// After a forced consume of a failed send_data, consumeResponseListener re-checks
				// the result and still shows the error.
				if( async_result.chk_force_cosume() && this.billingImpl != null) {
					this.billingImpl.handlePurchase(purchase, consumeResponseListener);
				} else {
					// alert
					guiThreadHandler.post(new Runnable() {
						public void run() {
							purchaseError(async_result);
						}
					});
				}
			}
		} else {
			changeProgressDialogMessage("Step 5/5");
			this.billingImpl.handlePurchase(purchase, consumeResponseListener); // OK to consume.
		}
	}
	/////////////////////////////////////////////////////////////////////////
	// 未消費アイテムの再ポスト確認
	/////////////////////////////////////////////////////////////////////////
	private void start_re_consume(Purchase purchase, String item_str) {
		Log.d(TAG, "start_re_consume");
		if( purchase == null ) {
			guiThreadHandler.post(new Runnable() {
				public void run() {
					// Oh noes, there was a problem.
					purchaseError("ERR_APP_RENTA","","SRC_PRCHS_NULL", "");
				}
			});
			return;
		}
		final long purchase_time = purchase.getPurchaseTime();
		final Date purchased_date = new Date(purchase_time);
		// Purchase time is in epoch milliseconds and is formatted with the same date format used
		// for the billing flag.
		final String purchase_date = PapylessCommClass.getPapyDBDateFormat().format(purchased_date);
		// Falls back to a default label when the product description is null or empty.
		if (StringUtils.isEmpty(item_str)) {
			item_str = "Renta! point";
		}
		final String item_expalin = "(" + item_str + "\nItem explanation   time of payment: " + purchase_date + ")\n\n";
		final String message =
				"There is a payment history where additional points were not confirmed.\n\n"
						+ item_expalin
						+ (flg_req_repost ? "Press OK to confirm your payment history.\n\n" : "Your payment history will be confirmed. Please try buying points again after confirmation.\n\n");
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setCancelable(false);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.e(TAG, "OK_PUSH");
				guiThreadHandler.post(() -> changeProgressDialogMessage("Confirming status of points from previous purchase…"));
				startReBilling(purchase);
			}
		});
		Log.d(TAG, "Showing alert dialog: "  + message);
		guiThreadHandler.post(() -> {bld.create().show();});
		Log.d(TAG, "alert dialog　showed");
	}
	/////////////////////////////////////////////////////////////////////////
	// 再ポストします。
	/////////////////////////////////////////////////////////////////////////
	private void startReBilling(Purchase purchase) {
		Log.d(TAG, "startReBilling:" + getMetaInfo("method"));
		AsyncBilling  async  = new AsyncBilling(getParent(), purchase);
		async.execute("re_send_data", purchase.getSignature(), purchase.getOriginalJson());
	}

	/////////////////////////////////////////////////////////////////////////
	// 消費完了時のListener
	/////////////////////////////////////////////////////////////////////////
	ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
		public void onConsumeResponse(BillingResult result, String token) {
			if (result.getResponseCode() == BillingResponseCode.OK) {
				Log.d(TAG, "Successfully consumed sku");
				PapyBillingManager.delete_billing_flag(getApplicationContext());
			} else {
				Log.d(TAG, "FAILED consumed sku");
			}
			if( billing_result.send_data_async_result != null && billing_result.send_data_async_result.type.endsWith("re_send_data") == false ) {
				PapyPostResult send_data_async_result = billing_result.send_data_async_result;
				if (send_data_async_result.chk_result() == false&& send_data_async_result.chk_already_exists() == false) {
					purchaseError(send_data_async_result);
					return;
				}
			}
			finishConsume();
		}
	};

	/////////////////////////////////////////////////////////////////////////
	// 購入処理の終了
	/////////////////////////////////////////////////////////////////////////
	private void finishConsume() {
		Log.d(TAG, "finishConsume:" + getMetaInfo("method"));

		if( billing_result.send_data_async_result != null && billing_result.send_data_async_result.type.endsWith("re_send_data") == true && getApplicationContext() != null) {
			PapyPostResult post_result = billing_result.send_data_async_result;
			String message = "";
			// Example: a re-send the server already had shows the first message, and OK sends code
			// REPOST_APP_NG with status REPOST_ALREADY_EXISTS.
			if ( post_result.chk_already_exists() ) {
				message = "Points have already been applied to your balance.";
			} else if ( post_result.chk_result() == false ) {
				message = "Failed to reapply points.";
			} else {
				message = "Points have been reapplied to your balance.";
			}
			AlertDialog.Builder bld = new AlertDialog.Builder(BillingActivity.this);
			bld.setMessage(message);
			bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String code = REPOST_CODE_NG;

					String status = "";
					if (post_result.chk_already_exists()) {
						status = STATUS_CODE_REPOST_ALREADY;
					} else if ( post_result.chk_result() == false ) {
						status = STATUS_CODE_REPOST_NG;
					} else {
						code = REPOST_CODE_OK;
						status = STATUS_CODE_REPOST_OK;
					}
					finishBillingActivity("NG", code, "", status, "");
				}
			});

			Log.d(TAG, "Showing alert dialog: " + message);
			guiThreadHandler.post(new Runnable() {
				public void run() {
					bld.create().show();
				}
			});
			// The flag is cleared here for a repost whether or not the consume succeeded.
			PapyBillingManager.delete_billing_flag(getApplicationContext());
			return;
		}
		finishBillingActivity("OK","","","","");
	}

	/////////////////////////////////////////////////////////////////////////
	// エラー処理
	/////////////////////////////////////////////////////////////////////////
	private void purchaseError(BillingResult result, String papy_status_key) {
		Log.e(TAG, "purchaseError_iab" + result.getDebugMessage());
		String google_code = String.valueOf(result.getResponseCode());
		if ( result.getResponseCode() != BillingResponseCode.OK) {
			PapyBillingManager.delete_billing_flag(getApplicationContext());
			String message = "An error occurred.";

			String papy_code = ERR_CODE_APP_GOOGLE;
			String alert_title = "ERROR";

			if (result.getResponseCode() == BillingResponseCode.USER_CANCELED)  {
				papy_code = CANCEL_CODE_APP_GOOGLE;
				message = "The order has been cancelled";
				alert_title = "Cancel";
			}

			purchaseError(papy_code, google_code, papy_status_key, message, alert_title);
		}
	}

	/**
	 * Maps the request type to a phase. A server code is used as both code and status. Without
	 * one, the code becomes ERR_APP_RENTA_ plus the phase, e.g. a send_data without connection
	 * gives ERR_APP_RENTA_SNDDT and status ASYN_CONNECT_SNDDT.
	 */
	private void purchaseError(PapyPostResult result) {
		String code_key = "ERR_APP_RENTA";

		String status_key = "";

		String err_phase = "";
		if( result.type.equalsIgnoreCase("chk_session") == true ) {
			err_phase = "CHKSS";
		} else if( result.type.equalsIgnoreCase("send_data") == true ) {
			err_phase = "SNDDT";
		} else if( result.type.equalsIgnoreCase("re_send_data") == true ) {
			err_phase = "RESNDDT";
		} else
			err_phase = "NONE";

		if( result.code.length() > 0 ) {
			code_key = result.code;
		} else {
			code_key = code_key + "_" + err_phase;
		}

		if( result.code.length() > 0 ) {
			status_key = result.code;
		} else {
			// A status key is built only for a connection or JSON failure; any other case leaves
			// it empty, so the message shows "status=".
			if( result.flg_connect == false || result.async_status_code.equals(ASYNC_STATUS_CODE_CONNECT_ERR)) {
				status_key = "ASYN_" + "CONNECT" + "_" + err_phase;
			} else if( result.async_status_code.equals(ASYNC_STATUS_CODE_JSON_ERR)) {
				status_key = "ASYN_" + "JSON" + "_" + err_phase;
			}
		}

		String message = "An error occured.(status=" + status_key + ")";
		final String code = code_key;
		final String status = status_key;
		final String final_message = message;
		guiThreadHandler.post(new Runnable() {
			public void run() {
				// Oh noes, there was a problem.
				purchaseError(code, "", status, final_message);
			}
		});
	}

	/**
	 * An empty title makes alert fall back to "Error".
	 */
	private void purchaseError(String papy_code, String google_code, String status, String message) {
		purchaseError(papy_code, google_code, status, message, "");
	}

	private void purchaseError(String papy_code, String google_code, String status, String message, String alert_title) {
		Log.e(TAG, "purchaseError" + message);
		// An empty message is replaced by the generic text before it reaches the dialog and the
		// result URL.
		alert(papy_code, google_code, status, message.length() < 1 ? "An error occured." : message, alert_title);
	}

	/**
	 * While the activity is still running, shows a non-cancelable error dialog whose OK opens the
	 * NG result page. Once finishing, it goes to the result page without a dialog. The show
	 * listener widens the neutral button to the window width.
	 */
	void alert(final String papy_code, final  String google_code, final String status, final String message, String alert_title) {
		Log.d(TAG, "alert:" + getMetaInfo("method"));

		alert_title = alert_title.length() < 1 ? "Error" : alert_title;

		if( isFinishing() == false ) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(alert_title);
			alert.setMessage(message);
			alert.setCancelable(false);
			alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finishBillingActivity("NG",  papy_code, google_code, status, message);
				}
			});
			if (alert_dialog == null) {
				alert_dialog = alert.create();
			}
			alert_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					AlertDialog dialog = (AlertDialog) arg0;
					Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					if ( b != null ) {
						b.setWidth(dialog.getWindow().getAttributes().width);
					}
				}
			});
			alert_dialog.show();
		} else {
			finishBillingActivity("NG", papy_code, google_code, status, message);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// 課金サーバーへのPOST処理
	/////////////////////////////////////////////////////////////////////////
	public class AsyncBilling extends AsyncTask<String, Void, PapyPostResult> {
		private String TAG_PAPY ="__PapyAppBill__";
		private Activity activity;
		/**
		 * Needed only for the send_data and re_send_data types; the one-argument constructor
		 * leaves it null.
		 */
		Purchase purchase = null;

		public AsyncBilling(Activity activity) {
			Log.d(TAG, "AsyncBilling:" + getMetaInfo("method"));
			this.activity = activity;
		}
		public AsyncBilling(Activity activity, Purchase purchase) {
			Log.d(TAG, "AsyncBilling:" + getMetaInfo("method"));
			this.activity = activity;
			this.purchase = purchase;
			Log.d(TAG, "first parchase");
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute:" + getMetaInfo("method"));
			super.onPreExecute();
		}

		@Override
		protected PapyPostResult doInBackground(String... params) {
			Log.d(TAG, "doInBackground:" + getMetaInfo("method"));

			PapyPostResult async_result = new PapyPostResult();
			String params_purchase = "";
			int len = params.length;

			String type = "";

			type = params[0];
			async_result.type = type;

			if( type.equalsIgnoreCase("chk_session") ) {
				if( len == 4) {
					String ss_id = "ss_id=" + params[1];
					String t = "&t=" + params[2];
					String pid = "&pid=" + params[3];

					params_purchase = ss_id + t + pid;
					async_result.ss_id = params[1];

					try {
						String billing_url = "https://secure.alteza.com/175/sc/175_chk_session.cgi";
						PapyPostResult post_result = doPost(async_result, billing_url, params_purchase);
						if (post_result != null) {
							async_result = post_result;
						} else {
							async_result.flg_connect = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// A chk_session with the wrong argument count never reaches the server and is
					// returned as NG.
					async_result.result = "NG";
					async_result.code = "CHK_SESS_PARM_NUM";
					async_result.msg = "パラメータ不足エラー\n(" + async_result.code + ")";
					Log.e(TAG, getMetaInfo("method") + ":unknwon_type");
				}
			} else if ( type.equalsIgnoreCase("send_data") == true || type.equalsIgnoreCase("re_send_data") == true ) {
				Log.d(TAG, "DO_ASYNC_TYPE_SEND_DATA");

				String sign = "";
				String ss_id = "";
				String data = "";
				int purchase_state = 1;

				if( purchase == null ) {
					Log.e(TAG, getMetaInfo("method") + ":purchase is null");
					async_result.result = "NG";
					async_result.code = "SND_DAT_PURC_ISNULL";
					async_result.msg = "課金情報が確認できませんでした。\n(" + async_result.code + ")";
				} else {
					sign = "sign=" + purchase.getSignature();
					ss_id = "&ss_id=" + purchase.getAccountIdentifiers().getObfuscatedProfileId();
					purchase_state = purchase.getPurchaseState();
					data = "&data=" + purchase.getOriginalJson();
					String param_re_billing_flag = "";
					if( type.equalsIgnoreCase("re_send_data") == true ) {
						param_re_billing_flag = "&flg_repost=1";
					}

					params_purchase = sign + ss_id + "&purchaseState=" + purchase_state + data + param_re_billing_flag;

					async_result.ss_id = purchase.getAccountIdentifiers().getObfuscatedProfileId();

					try {
						String billing_url = "https://secure.alteza.com/175/sc/175_receive_receipt.cgi";
						PapyPostResult post_result = doPost(async_result, billing_url, params_purchase);
						if (post_result != null) {
							async_result = post_result;
						} else {
							async_result.flg_connect = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				async_result.result = "NG";
				async_result.code = "SND_DAT_PARM_NUM";
				async_result.msg = "パラメータ不足エラー\n(" + async_result.code + ")";
				Log.e(TAG, getMetaInfo("method") + ":unknwon_type");
			}
			PapyLog.elog_debug(TAG, "async_result.result=" + async_result.result);
			PapyLog.elog_debug(TAG, "async_result.status=" + async_result.status);
			PapyLog.elog_debug(TAG, "async_result.code=" + async_result.code);
			PapyLog.elog_debug(TAG, "async_result.type=" + async_result.type);

			return async_result;
		}

		/**
		 * Returns null on a bad URL or on connection, method or I/O failure. On any status other
		 * than 200 or 201 it returns the passed object with flg_connect false and its other fields
		 * unchanged. Otherwise it overwrites result, code, status and msg from the JSON body and
		 * returns the same object.
		 */
		private PapyPostResult doPost(PapyPostResult async_result, String post_url, String params_purchase) throws IOException {
			URL url = null;
			try {
				url = new URL(post_url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			// flg_connect becomes true only after a 200 or 201 response, so every earlier exit
			// leaves it false.
			async_result.flg_connect = false;

			HttpURLConnection http = null;
			try {
				http = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				http.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
				return null;
			}
			http.setDoOutput(true);
			http.setRequestProperty("User-Agent", userAgentString);

			InputStream in = null;
			try {
				OutputStreamWriter os = new OutputStreamWriter(http.getOutputStream());
				// An empty body writes nothing but still sends the POST.
				if (params_purchase.length() > 0)
					os.write(params_purchase);
				os.close();

				int status = http.getResponseCode();
				if (status == 200 || status == 201) {
					in = http.getInputStream();
					async_result.flg_connect = true;
				} else {
					return async_result;
				}

				StringBuffer result = new StringBuffer();
				String line;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				while ((line = reader.readLine()) != null) {
					result.append(line + "\n");
				}
				String response_body = result.toString();
				JSONObject json = null;

				// Defaults make a body without these keys read as result NG with status UNKNOWN.
				async_result.result = "NG";
				async_result.code = "";
				async_result.status="UNKNOWN";
				async_result.msg = "";

				try {
					json = new JSONObject(response_body);

					if( json.isNull( "result" ) == false ) {
						async_result.result = (String) json.get("result");
					}
					if( json.isNull( "status" ) == false ) {
						async_result.status = (String) json.get("status");
					}
					if( json.isNull( "code" ) == false ) {
						async_result.code = (String) json.get("code");
					}
					if( json.isNull( "msg" ) == false ) {
						async_result.msg = (String) json.get("msg");
					}
					// The server key is spelled "flg_cosume"; it is copied into the flg_consume
					// field.
					if( json.isNull( "flg_cosume" ) == false ) {
						async_result.flg_consume = (String) json.get("flg_cosume");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Fields parsed before the parse error keep their values; the rest keep the
					// defaults above.
					async_result.async_status_code = ASYNC_STATUS_CODE_JSON_ERR;
				}
				PapyLog.elog_debug(TAG, "result=" + async_result.result);
				return async_result;

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (http != null)
					http.disconnect();

				if (in != null)
					in.close();
			}
		}

		@Override
		protected void onPostExecute(PapyPostResult send_data_async_result) {
			Log.d(TAG, "onPostExecute");
			super.onPostExecute(send_data_async_result);

			if( send_data_async_result.type.equalsIgnoreCase("chk_session") == true ) {
				PapyLog.dlog(TAG, "CHK_SESSION");
				if (isFinishing()) return; // aborted (Back) during the check: launch no purchase
				if( send_data_async_result.chk_result()) {
					setBillingClient();
				} else {
					Log.e(TAG, "chk_session_error");
					billing_result.send_data_async_result = send_data_async_result;
					purchaseError(send_data_async_result);
				}
			} else if ( send_data_async_result.type.equalsIgnoreCase("send_data") == true || send_data_async_result.type.equalsIgnoreCase("re_send_data") == true ) {
				billing_result.send_data_async_result = send_data_async_result;
				endPurchaseProcess(send_data_async_result, purchase);
			} else {
				Log.e(TAG, "result_none");
				billing_result.send_data_async_result = send_data_async_result;
				guiThreadHandler.post(new Runnable() {
					public void run() {
						// Oh noes, there was a problem.
						purchaseError("ERR_APP_RENTA","","","An error occurred.(Code=AST_TYP_WRNG)");
					}
				});
			}
		}

		/**
		 * Only logs; no cancel call appears in this class.
		 */
		@Override
		protected void onCancelled() {
			Log.d(TAG_PAPY, "onCancelled");
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// プログレスダイアログの文字を変更する。
	/////////////////////////////////////////////////////////////////////////
	private void changeProgressDialogMessage(String message) {
		Log.d(TAG, "changeDLDialogMessage");
		if( dialog != null ) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dialog.isShowing() ) {
				Log.d(TAG, "dl_alertDialog is showing");
				dialog.setMessage(message);
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////
	// プログレスダイアログを閉じる
	/////////////////////////////////////////////////////////////////////////
	private void disposeProgressDialog() {
		Log.d(TAG, "disposeDLDialog");
		if( dialog != null ) {
			Log.d(TAG, "disposeDLDialog is null");
			if(dialog.isShowing() ) {
				Log.d(TAG, "disposeDLDialog is showing");
				dialog.dismiss();
			}
		}
	}

	/**
	 * Clearing billingImpl makes onPurchaseFinishedListener and endPurchaseProcess ignore late callbacks.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy:" + getMetaInfo("method"));
		this.billingImpl = null;
	}

	//=========================================================================
	private static String getMetaInfo(String kind)
	{
		StackTraceElement traceElement =Thread.currentThread().getStackTrace()[4];

		if(kind.equalsIgnoreCase("class"))
		{
			return traceElement.getClassName().substring( traceElement.getClassName().lastIndexOf(".") + 1 );
		}
		else if(kind.equalsIgnoreCase("method"))
		{
			return traceElement.getMethodName();
		}
		else if(kind.equalsIgnoreCase("line"))
		{
			return String.valueOf(traceElement.getLineNumber());
		}

		return "";
	}
}
