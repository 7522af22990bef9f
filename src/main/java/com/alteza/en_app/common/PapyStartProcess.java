/*
 * Decides at start-up whether the app is freshly installed or has been upgraded, and produces any
 * upgrade notice. Both public methods check a private version file first. Only when that file is
 * absent do they fall back to chk_old_ver_verup, which looks for a legacy ping file, then opens
 * and closes the database and checks for a version-up marker file. get_versionup_msg compares the
 * stored version with the installed version name and builds a notice for specific version jumps.
 * It then rewrites the file through write_ver_file, so once that write succeeds a later call with
 * the same version returns "".
 */
package com.alteza.en_app.common;

import android.content.Context;
import android.util.Log;

import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

//---------------------------------------------------
//TOP処理クラス
//---------------------------------------------------
public class PapyStartProcess {

	private static final String TAG = PapyStartProcess.class.getSimpleName();
	
	//-----------------------------------------------------------
	//前DB，及び新バージョン確認ファイルも無い場合
	public static boolean is_first_install(Context c){
		//-----------------------------------------------------------
		//確認ファイル
		File f = c.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		boolean ret = false;
		
		// Returns true only when neither the version file nor any legacy sign is found.
		// chk_old_ver_verup deletes the version-up marker when it finds it, so calling it again,
		// here or from get_versionup_msg, can give a different answer.
		if(f.exists()){
			//ある，である場合，ファイル内バージョンチェックへ
			ret=false;
		}else{ 
			//旧DBがあったらreturn false
			ret=!chk_old_ver_verup(c);
		}
		
		return ret;
	}
	//-----------------------------------------------------------
	//新バージョン確認
	//新バージョンでメッセージがある場合のみメッセージを返し、それ以外は""を返す
	public static String get_versionup_msg(Context c){
		//********
		final String ret_msg="Push notifications have been added to the App.\nYou can now receive notices of sales and other updates.\n";
		//********
		
		//-----------------------------------------------------------
		//"papy_app_ver"ファイル
		//  あった…これにより新バージョンか判定
		//  なかった…この時点で旧バージョンの見分けがつかないので"papy_last_ping"から判定再実行
		//
		File f = c.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		
		//現在のバージョン
		String cur_ver = PapylessCommClass.getAppVersionName(c);
		//ファイルバージョン
		String file_ver="";
		
		// With the file present, the stored version is compared with the installed one. Equal
		// values mean no upgrade, and nothing is rewritten.
		if(f.exists()){
			//-----------------------------------------------------------
			//あった…バージョン番号を確認
			InputStream input_stream =null;
			try {
				// Takes the first non-empty line as the stored version. Blank lines are skipped; a
				// file with none reads as "".
				input_stream = c.openFileInput(PapylessCommClass.FILE_NAME_VERSION);
				BufferedReader br = new BufferedReader(new InputStreamReader(input_stream, "UTF-8"));
				do{
					file_ver=br.readLine();
					if(file_ver==null){
						file_ver="";
						break;
					}
				}while(file_ver.length()<1);
				
				input_stream.close();
				input_stream=null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "file_ver="+file_ver);
		
			//バージョンチェック
			if(file_ver.equals(cur_ver)){
				//新バージョンではない
				return "";
			}
		}else{
			//-----------------------------------------------------------
			//無かった…前DBあるなら新バージョン
			if(chk_old_ver_verup(c)){
				//DBあり…新バージョン
				Log.d(TAG, "version up from old ver");
			}else{
				//DBもなし…新インストール
				//バージョンファイル作成して終わり
				Log.d(TAG, "new install");
				// On a fresh install the current version is recorded, so later launches take the
				// file branch above and see no upgrade.
				write_ver_file(c,cur_ver);
				return "";
			}
		}

		//-----------------------------------------------------------
		//ここに来る場合は新バージョン
		String ret = "Version "+cur_ver+"\n";

		boolean add_ver=false;
		
		// A version with no dot yields null here. It then skips the parsing below, so old major
		// and minor stay 0. An upgrade found through the legacy path has file_ver "", so it also
		// keeps 0 and 0.
		String[] new_ver_devided = cur_ver.contains(".") ? cur_ver.split("\\.") : null;
		String[] old_ver_devided = file_ver.contains(".") ? file_ver.split("\\.") : null;

		int old_major=0;
		int old_minor1=0;
		
		if(new_ver_devided!=null && new_ver_devided.length==3){
			//new
			Integer.parseInt(new_ver_devided[0]);
			Integer.parseInt(new_ver_devided[1]);
			Integer.parseInt(new_ver_devided[2]); //マイナーバージョン数字
		}

		// The old version counts only with exactly three dot-separated parts. Any other shape
		// leaves major and minor at 0.
		if(old_ver_devided!=null && old_ver_devided.length==3){
			//old
			old_major=Integer.parseInt(old_ver_devided[0]);
			old_minor1=Integer.parseInt(old_ver_devided[1]);
			Integer.parseInt(old_ver_devided[2]); //マイナーバージョン数字
		}

		//3.0.2リリースによるメッセージ追加
		if((old_major <= 2 || (old_major == 3 && old_minor1 <= 0)) && cur_ver.equals("3.0.2")){
			// Reached, for example, when the stored version is "2.9.0" (major 2) or "3.0.1" (major
			// 3, minor 0) and the installed version is exactly "3.0.2". A stored "3.1.0" fails
			// both tests.
			add_ver  = true;
		}
		
		
		if(add_ver){
			ret +=ret_msg;
		}else{
			// Any other version change returns "", but it still falls through to rewrite the
			// version file.
			ret = "";
		}
		
		//-----------------------------------------------------------
		//後処理 新バージョン情報記録
		write_ver_file(c,cur_ver);
		
		//-----------------------------------------------------------
		return ret;
	}
	
	//-----------------------------------------------------------
	//ファイル書き込み処理
	private static void write_ver_file(Context c,String ver){
		Log.d(TAG, "write_ver_file");
		//インストール確認フラグ用ファイル作成
		try {
			// MODE_PRIVATE replaces the old contents, so the file holds only this version string
			// with no newline. The reader's first-non-empty-line rule reads it back whole.
			FileOutputStream fos = c.openFileOutput(PapylessCommClass.FILE_NAME_VERSION, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			pw.print(ver);
			
			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------
	//旧バージョンからの更新確認処理

	private static boolean chk_old_ver_verup(Context c){
		
		//-----------------------------------------------------------
		//前バージョンで作成される最後ファイルを確認
		File f = c.getFileStreamPath("papy_last_ping");
		// A legacy ping file alone is enough to treat the install as an upgrade.
		if(f.exists()){
			return true;
		}
		
		//-----------------------------------------------------------
		//イニシャルDB open/closeしてみる
		PapyDBAdapter mDbHelper=null;
        // The open and close run before the marker test below, so whatever the adapter does on
        // opening has already happened when the marker is checked.
        mDbHelper = new PapyDBAdapter(c);
        mDbHelper.open();
        mDbHelper.close();
		
        f = c.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION_UP);
		if(f.exists()){
			// The marker is consumed: only the first caller after it appears sees true. True is
			// returned whatever delete() reports.
			f.delete();
			return true;
		}

		return false;
	}
}
