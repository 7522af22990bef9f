/*
 * Persists a PapyUserData as a small key=value text file in private app storage, and creates the
 * file on the first read. getUserData parses the known keys line by line. When the file is absent,
 * it builds a new record with a fresh ID from makeUUID and writes it through saveUserData.
 * saveUserData rewrites the whole file each time, so the key names and "=" format must stay in
 * step between the reader and the writer.
 */
package com.alteza.en_app.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PapyUserDataManager {
	private static final String TAG = PapyUserDataManager.class.getSimpleName();

	//*****************************************************************************************
	//共通データ管理クラス
	//*****************************************************************************************

	private static final String FILE_NAME_USER_DATA = "papy_user_data";

	private static final String COL_NAME_UUID			= "uuid";
	private static final String COL_NAME_LATEST_USERID 	= "l_usr_id";
	
	//*****************************************************************************************
	//ユーザーデータ読込
	//*****************************************************************************************
	//ファイル読込（無ければ作成）
	public static PapyUserData getUserData(Context c){
		PapyUserData ret = new PapyUserData();

		try {
			InputStream is = null;
			BufferedReader br;
			//-----------------------------------------------------------------------------------
			if(c.getFileStreamPath(FILE_NAME_USER_DATA).exists()){
				//ユーザーデータ
				is = c.openFileInput(FILE_NAME_USER_DATA);
				br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String s;
				// Blank lines are skipped and unknown keys are ignored. Keys are matched by
				// prefix, so a later line for the same key overwrites an earlier one. A key with
				// an empty value keeps the default: an empty UUID, or an ID of "0".
				while ((s = br.readLine()) != null) {
					if(s.length()<1){
						continue;
					}
					s.trim();

					if(s.startsWith(COL_NAME_UUID+"=")){
						 String uuid=s.substring((COL_NAME_UUID+"=").length());
						 if(uuid.length()>0){
							 ret.setUUID(uuid);
						 }
					 }
					if(s.startsWith(COL_NAME_LATEST_USERID+"=")){
						 String uid=s.substring((COL_NAME_LATEST_USERID+"=").length());
						 if(uid.length()>0){
							 ret.setLatestUserID(uid);
						 }
					 }
				}

				// The parsed record is returned after the stream is closed.
				is.close();

				return ret;
			}else{
				//最初のユーザーデータ作成＆書き込み
				ret.setLatestUserID("");
				ret.setUUID(makeUUID());
				
				// The new record is returned whether or not the save succeeded.
				saveUserData(c,ret);
				return ret;
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any I/O failure makes this method return null, so callers must handle null.
			// saveUserData returns false for a null record.
			ret = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ret = null;
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	//*****************************************************************************************
	//ユーザーデータ書き込み
	//*****************************************************************************************
	//ファイル書き出し
	public static boolean saveUserData(Context c,PapyUserData uc){
		if(uc==null){
			return false;
		}

		try {
	        FileOutputStream fos;
			fos = c.openFileOutput(FILE_NAME_USER_DATA, Context.MODE_PRIVATE);
	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
	        String output = "";

	        // Produces two lines, "uuid=<id>" and "l_usr_id=<id or 0>", each ending in a newline.
	        // These match the prefixes getUserData looks for.
	        output+=COL_NAME_UUID+"=" + uc.getUUID() + "\n";
			output+=COL_NAME_LATEST_USERID+"=" + uc.getLatestUserID() + "\n";

	        pw.print(output);

	        pw.close();
	        fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG,"saveUserData:FileOutputStream error");
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"saveUserData:OutputStreamWriter error");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e(TAG,"saveUserData:FileOutputStream close error");
			e.printStackTrace();
			return false;
		}
        return true;
	}

	//*****************************************************************************************
	//UUID作成
	//*****************************************************************************************
	public static String makeUUID(){
		String ret="";

		// The ID is the hex Unix time in seconds, a dash, then a random UUID. For example,
		// 1700000000 seconds gives "6553f100-" followed by the UUID.
		int uix=PapylessCommClass.getIntUNIXTIME();

		ret=Integer.toHexString(uix);

		ret+="-"+ UUID.randomUUID().toString();
		return ret;
	}
}
