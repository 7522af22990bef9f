/*
 * Shows the app-wide settings menu and routes each button to another screen or action. onCreate
 * hides the title, inflates the layout, then registers a separate instance of one listener class
 * on each of eight buttons. The listener branches on the clicked view's id. Most branches start
 * another activity. The back button finishes this one, and the end-app button asks for
 * confirmation before sending the user to MainSplashActivity with an end flag.
 */
package com.alteza.en_app.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.help.HelpActivity;
import com.alteza.en_app.viewer.image.ViewerImageSettingsActivity;

/**
 * アプリ全体の設定を行う画面
 */
public class SettingActivity extends PapyBaseActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // ウィンドウタイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // レイアウトの選択
        setContentView(R.layout.activity_setting);

        //リスナーの登録
        setListener();
    }

    @Override
	protected void onResume() {
    	super.onResume();
	}
    
    /**
     * 各Viewの登録を行う
     */
    private void setViews() {
	}

    /**
     * 各リスナーの登録を行う
     */
    private void setListener() {
    	((Button)findViewById(R.id.setting_back_button)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_notification)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_main_settings)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.setting_button_login)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_help)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_viewer)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_about_app)).setOnClickListener(new SettingButtonClickListener());
    	((Button)findViewById(R.id.Setting_Button_end_app)).setOnClickListener(new SettingButtonClickListener());
    }

    /**
     * ボタンのリスナークラス
     */
    private class SettingButtonClickListener implements View.OnClickListener {
		/**
		 * The clicked view's id is compared with each button id in turn. An id that matches none
		 * of them does nothing.
		 */
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.setting_back_button) {
				//戻るボタン押下
				SettingActivity.this.finish();
			}else if(v.getId() == R.id.Setting_Button_notification) {
				// 通知設定 (Android標準のアプリ詳細設定画面へ)
				Intent intent = new Intent();
				// This opens the system screen for this app's details rather than a screen of this
				// app.
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);   
				// The "package:" URI names which app the details screen shows, here this app's own
				// package name.
				intent.setData(Uri.parse("package:" + getPackageName()));
				// FLAG_ACTIVITY_NEW_TASK starts the system screen in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}else if(v.getId() == R.id.Setting_Button_main_settings) {
				// メイン設定画面へ遷移
				Intent secretIntent = new Intent(getApplicationContext(), SettingMainActivity.class);
				startActivity(secretIntent);
			}else if(v.getId() == R.id.setting_button_login) {
				// 個人情報設定画面へ遷移
				Intent intent = new Intent(getApplicationContext(), SettingLoginActivity.class);
				startActivity(intent);
			}else if(v.getId() == R.id.Setting_Button_help) {
				// ヘルプ画面へ遷移
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				startActivity(intent);

			}else if(v.getId() == R.id.Setting_Button_viewer) {
				// 画像ビューア詳細設定画面へ遷移
				Intent secretIntent = new Intent(getApplicationContext(), ViewerImageSettingsActivity.class);
				startActivity(secretIntent);

			}else if(v.getId() == R.id.Setting_Button_about_app) {
				// アプリバージョン情報表示画面に遷移
				Intent secretIntent = new Intent(getApplicationContext(), AboutAppActivity.class);
				startActivity(secretIntent);
			}else if(v.getId() == R.id.Setting_Button_end_app){
				// アプリ終了確認ダイアログを表示
				show_end_check_dialog();
			}
		}
    	
    }

	/**
	 * アプリを終了してもよいかのダイアログを表示する
	 */
	private void show_end_check_dialog() {
		// The builder uses MyAlertDialogStyle instead of the default dialog theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle(getString(R.string.pg_dialog_confirm));
		builder.setMessage(getString(R.string.pg_dialog_finish_app));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//MainSplashActivity に飛ばして終了してもらう
				Intent	intent = new Intent(getApplicationContext(),MainSplashActivity.class);
				//フラグをセットしておく
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Together with FLAG_ACTIVITY_CLEAR_TOP, if MainSplashActivity is already in this
				// task, the activities above it, this one included, are closed. MainSplashActivity
				// then receives this intent with flg_end set to 1.
				intent.putExtra("flg_end", 1);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only dismisses the dialog. Because setCancelable is true below, the back
				// key also dismisses it.
				return;
			}
		});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// ダイアログのタイトル下線の色を変更
		Resources resources = getResources();
		// Looks up the platform's "titleDivider" view id by name at runtime. getIdentifier returns
		// 0 when no such id exists, and findViewById then gives null, which the check below
		// handles.
		int divierId = resources.getIdentifier("titleDivider","id", "android");
		View divider = alertDialog.findViewById(divierId);
		// テーマによっては下線が存在しない
		if (divider != null) {
			// This recolors the divider below the dialog title with the renta_primary color.
			divider.setBackgroundColor(resources.getColor(R.color.renta_primary));
		}
	}
    
}
