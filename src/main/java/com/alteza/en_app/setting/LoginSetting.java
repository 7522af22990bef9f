/*
 * Holds one login configuration: whether the user ID and password should be kept, their encrypted
 * forms, and the decryption key both as a Key object and as a string. Instances are plain data
 * filled and read by PapyLoginSettingManager.
 */
package com.alteza.en_app.setting;

import java.security.Key;

/**
 * ログイン設定情報
 */
public class LoginSetting {
	
	/**
	 * These are the shared-preference key names that PapyLoginSettingManager uses to store and
	 * read each field.
	 */
	public final static String KEY_ID = "id";
	public final static String KEY_PASS = "pass";
	public final static String KEY_KEY = "key";
	public final static String KEY_SAVE_ID = "save_id_flg";
	public final static String KEY_SAVE_PASS = "save_pass_flg";

	//IDの保存フラグ
	private boolean save_id = false;
	//パスワードの保存フラグ
	private boolean save_pass = false;
	//ID(暗号化された状態で保存)
	private String id_enc = "";
	//パスワード(暗号化された状態で保存)
	private String pass_enc = "";
	//暗号化されたID,Passを復号するための共通鍵
	private Key key;
	/**
	 * This holds the key's encoded bytes as an ISO-8859-1 string so it can go into preferences.
	 * Unlike id_enc and pass_enc it has no initial value, so it stays null until setKeyStr is
	 * called.
	 */
	private String key_str;

	public void setSaveId(boolean data) {
		save_id = data;
	}
	/**
	 * IDが保存フラグを取得する
	 * @return true:保存を希望する false:保存を希望しない
	 */
	public boolean getSaveId() {
		return save_id;
	}
	
	public void setSavePass(boolean data) {
		save_pass = data;
	}
	/**
	 * パスワードの保存フラグを取得する
	 * @return true:保存を希望する false:保存を希望しない
	 */
	public boolean getSavePass() {
		return save_pass;
	}

	public void setIdEnc(String data) {
		id_enc = data;
	}
	/**
	 * ID(暗号化されたもの)を取得する
	 * @return ユーザーID(暗号化された状態)
	 */
	public String getIdEnc() {
		return id_enc;
	}
	
	public void setPassEnc(String data) {
		pass_enc = data;
	}
	/**
	 * パスワード(暗号化されたもの)を取得する
	 * @return パスワード(暗号化された状態)
	 */
	public String getPassEnc() {
		return pass_enc;
	}
	/**
	 * 暗号化解除用鍵を設定する
	 * @param data 暗号化解除用鍵
	 */
	public void setKey(Key data) {
		key = data;
	}
	/**
	 * 暗号化解除用鍵を取得する
	 * @return 暗号化解除用鍵
	 */
	public Key getKey() {
		return key;
	}
	
	public void setKeyStr(String data) {
		this.key_str = data;
	}

	public String getKeyStr() {
		return key_str;
	}
	
	

}
