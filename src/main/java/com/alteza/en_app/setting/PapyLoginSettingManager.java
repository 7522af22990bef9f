/*
 * Creates, restores, uses and persists login settings. setNewKey makes a fresh key and keeps its
 * encoded bytes as a string. getSettingData and makeLoginSetting build a LoginSetting and turn
 * that string back into a Key, getEncryption encrypts text with that Key, and setSettingData and
 * setSettingDataDB write the setting to shared preferences or the database. ISO-8859-1 is used
 * throughout because it maps each byte 0 to 255 to one char and back, so key and cipher bytes
 * survive the String round trip.
 */
package com.alteza.en_app.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteza.en_app.data.encrypt.PapyEncryptor;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * ログイン設定を管理する処理群
 */
public class PapyLoginSettingManager {
	/*--------------------------------------*/
	/* Constants							*/
	/*--------------------------------------*/
	public static final String LOGIN_SETTING_PREF_NAME	= "papyLoginSetting";

	/*--------------------------------------*/
	/* Methods								*/
	/*--------------------------------------*/
	/**
	 * 新しい共通鍵を生成する。また、生成した共通鍵を再利用できるようエンコード済みデータに変換する。
	 * @param setting
	 */
	public static void setNewKey(LoginSetting setting) {
		// 共通鍵の生成
		setting.setKey(PapyEncryptor.generateKey());
		
		// 共通鍵をエンコード(プリファレンスに保存出来るようにするため）
		try {
			setting.setKeyStr(new String(setting.getKey().getEncoded(), "iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a LoginSetting from the given values instead of from preferences and restores the Key
	 * the same way getSettingData does. key_str must not be null, since its length is read below.
	 */
	public static LoginSetting makeLoginSetting(Context context, String id, String pass, String key_str, boolean id_use_flg, boolean pass_use_flg) {
		LoginSetting login_setting = new LoginSetting();

		login_setting.setSaveId(id_use_flg);
		login_setting.setSavePass(pass_use_flg);
		login_setting.setIdEnc(id);
		login_setting.setPassEnc(pass);
		login_setting.setKeyStr(key_str);

		// 暗号化キーが存在しているか？
		if(login_setting.getKeyStr().length()>0) {
			// 暗号化の鍵を復元
			try {
				// An empty key string skips this block, so the Key stays null and getEncryption
				// then returns "".
				login_setting.setKey(PapyEncryptor.getKey(login_setting.getKeyStr().getBytes("iso-8859-1")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try{
				// The string is rebuilt from the restored Key, so key_str matches the Key's own
				// encoding.
				login_setting.setKeyStr(new String(login_setting.getKey().getEncoded(), "iso-8859-1"));
			} catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
		}

		return login_setting;
	}

	/**
	 * 保存されたログイン設定を取得する
	 * @param context
	 * @return
	 */
	public static LoginSetting getSettingData(Context context){
		LoginSetting login_setting = new LoginSetting();
		// MODE_PRIVATE makes the preference file readable only by this app.
		SharedPreferences pref = context.getSharedPreferences(LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE); 
		
		// ID,パスワード保存フラグを取ってくる
		login_setting.setSaveId(pref.getBoolean(LoginSetting.KEY_SAVE_ID, false));
		login_setting.setSavePass(pref.getBoolean(LoginSetting.KEY_SAVE_PASS, false));
		// Missing entries fall back to false and "", so on a first launch this returns a setting
		// with both flags off and no Key.
		login_setting.setIdEnc(pref.getString(LoginSetting.KEY_ID, ""));
		login_setting.setPassEnc(pref.getString(LoginSetting.KEY_PASS, ""));
		login_setting.setIdEnc(pref.getString(LoginSetting.KEY_ID, ""));
		login_setting.setPassEnc(pref.getString(LoginSetting.KEY_PASS, ""));
		login_setting.setKeyStr(pref.getString(LoginSetting.KEY_KEY, ""));
		
		// 暗号化キーが存在しているか？
		if(login_setting.getKeyStr().length()>0) {
			// 暗号化の鍵を復元
			try {
				// If the stored key string is present, the Key is rebuilt from its ISO-8859-1
				// bytes.
				login_setting.setKey(PapyEncryptor.getKey(login_setting.getKeyStr().getBytes("iso-8859-1")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try{
				login_setting.setKeyStr(new String(login_setting.getKey().getEncoded(), "iso-8859-1"));
			} catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
		}

		return login_setting;
	}

	/**
	 * ログイン設定に存在する暗号化の鍵(KEY)を使用して引数データの暗号化を行う
	 * @param input_data	暗号化したい文字列
	 * @return 暗号化したデータ
	 */
	public static String getEncryption(String input_data, LoginSetting login_setting) {
		// The method returns "" both when no Key is loaded and when encryption throws, so an empty
		// result alone does not show which case happened.
		String encstr = "";
		Key key;
		key = login_setting.getKey();
		if (key == null) {
			return encstr;
		}
		//共通鍵を使っての暗号化
		try {
			// Converting the input with ISO-8859-1 keeps only characters up to U+00FF as they are.
			// Java's getBytes replaces any other character with '?'.
			byte[] enc = PapyEncryptor.encrypt(input_data.getBytes("iso-8859-1"), login_setting.getKey());
			encstr = new String(enc, "iso-8859-1");
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return encstr;
	}
	
	/**
	 * Writes both flags and, only when a flag is set, the matching encrypted value. A cleared flag
	 * blanks the stored value.
	 */
	public static void setSettingData(Context context, LoginSetting login_setting){
		SharedPreferences pref = context.getSharedPreferences(LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		// ID保存設定の書き込み
		edit.putBoolean(LoginSetting.KEY_SAVE_ID, login_setting.getSaveId());
		// パスワード設定の書き込み
		edit.putBoolean(LoginSetting.KEY_SAVE_PASS, login_setting.getSavePass());
		
		// サーバーへの接続に使用するユーザー名を保存
		if (login_setting.getSaveId()) {
			edit.putString(LoginSetting.KEY_ID, login_setting.getIdEnc());
		} else {
			edit.putString(LoginSetting.KEY_ID, ""); // 保存しない場合は明示的に消す
		}

		// サーバーへの接続に使用するパスワードを保存
		if (login_setting.getSavePass()) {
			edit.putString(LoginSetting.KEY_PASS, login_setting.getPassEnc());
		} else {
			edit.putString(LoginSetting.KEY_PASS, ""); // 保存しない場合は明示的に消す
		}

		// 共通鍵の保存
		if(login_setting.getKeyStr().length()>0) {
			// The key is written only when key_str is non-empty, so otherwise a previously stored
			// key stays in the file.
			edit.putString(LoginSetting.KEY_KEY, login_setting.getKeyStr());
		}
		
		// commit writes synchronously before returning, so a following getSettingData already sees
		// the new values.
		edit.commit();
	}

	/**
	 * Stores the same data in the database. The ID and password are passed only when their flags
	 * are set, and the flags go in as 1 or 0. For example, saveId true and savePass false gives
	 * (idEnc, "", keyStr, 1, 0). The key string is always passed. open must come before
	 * updateUserData, and close after it.
	 */
	public static void setSettingDataDB(Context context, LoginSetting login_setting){
		PapyDBAdapter adapter = new PapyDBAdapter(context);
    	
        //書き込み可能DBを取得
		adapter.open();
		
        // 各フラグ値をDBに格納 (1:保存する 0:保存しない)
        adapter.updateUserData(login_setting.getSaveId()?login_setting.getIdEnc():"",
    							login_setting.getSavePass()?login_setting.getPassEnc():"",
    							login_setting.getKeyStr(),
    							login_setting.getSaveId()?1:0,
    							login_setting.getSavePass()?1:0);
		
		// DBをクローズ
		adapter.close();
	}

}
