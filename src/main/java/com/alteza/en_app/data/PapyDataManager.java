/*
 * Keeps a book app's local state in three stores: two text files in app-private storage (new
 * books, and downloads in progress), the co_papy_app_data preferences, and the database reached
 * through PapyDBAdapter. Each text file holds one book id per line. The preferences hold tab and
 * shelf positions, per-book last pages, an epub flag, and comma-terminated read and download
 * histories. Each list change reads the whole file first, then either appends or rewrites the file
 * without the id, and a failed read aborts the change. deleteBook spans all three stores, and
 * checkDLEnd removes a book from the download list once its files are complete.
 */
package com.alteza.en_app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.alteza.en_app.common.PapyContentsResManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SharedPreferencesとファイルでデータを管理する
 */
public class PapyDataManager {

	private static final String TAG = "PapyDataManager";

	/**
	 * 新着本を保存しているファイル名
	 */
	private static final String FILE_NAME_NEW_BOOK_LIST = "papy_new_books";

	/**
	 * ダウンロードしている本を保存しているファイル名
	 */
	private static final String FILE_NAME_DL_BOOK_LIST = "papy_dl_books";

	// ==============================================
	// Constructor
	// ==============================================
	/**
	 * PapyDataManagerクラスです。
	 */
	public PapyDataManager() {

	}

	// ==============================================
	// Public method
	// ==============================================
	/**
	 * DBから指定したidの本を削除します。
	 * @param ctx
	 * @param db
	 * @param bid
	 * @return
	 */
	public boolean deleteBook(Context ctx, PapyDBAdapter db, String bid){
		// Returns false when the database has no row for bid, but by then the new-book and
		// in-progress download list entries are already gone, since those two removals run before
		// the lookup.
		Log.d(TAG, "deleteBook:" + bid);
		
		//NewBookとしても削除してみる
		removeNowDLBookData(ctx, bid);
		removeNewBookData(ctx, bid);
		
		
		Cursor cursor = db.getBookData(bid);// ダウンロード情報を取得
		if (cursor == null) {
			return false;
		}
		// The cursor is closed here because this early return skips the close below; with at least
		// one row, convertCursorToBookData can read it, so bookData is non-null afterwards.
		if (cursor.getCount() < 1){cursor.close(); return false;}
		// The row is read before the database delete because its ext decides which resource file
		// and which saved page key are cleared below.
		BookData bookData = convertCursorToBookData(cursor);// BookDataへ格納
		cursor.close();
        db.deleteBookData(bid, true);   //DB削除
        // Only the read history drops bid; the download history, stored under a separate key,
        // still lists it.
        removeReadHistory(ctx, "read", bid);    //履歴も削除
        
        //カバーファイル削除
        String cover_file_name = bid + ".jpg";
        // Book files live in the app's private files directory and are named after the id; each
        // one is checked first so the log shows which were present.
        if(ctx.getFileStreamPath(cover_file_name).exists()){ //ファイルあれば削除
        	ctx.deleteFile(cover_file_name);
        	Log.d(TAG, "cover file delete:");
        }
        
        //インデックスファイル削除
        String index_file_name = bid + ".idx";
        if(ctx.getFileStreamPath(index_file_name).exists()){ //ファイルあれば削除
        	ctx.deleteFile(index_file_name);
        	Log.d(TAG, "index file delete:");
        }else{
        	Log.d(TAG, "index file is nothing:" + index_file_name);
        }
        
        //リソースファイル削除
        String ext = bookData.getExt().equals("jpg")? "res" : "epubx";
        String res_file_name = bid + "." + ext;
        if(ctx.getFileStreamPath(res_file_name).exists()){ //ファイルあれば削除
        	ctx.deleteFile(res_file_name);
        	Log.d(TAG, "res file delete:");
        }else{
        	Log.d(TAG, "res file is nothing:" + res_file_name);
			
        	// When the expected file is absent, all three known resource names are tried in turn,
        	// so a book whose stored ext and file disagree still loses its file.
        	ext = "res";
	        res_file_name = bid + "." + ext;
	        if(ctx.getFileStreamPath(res_file_name).exists()){ //ファイルあれば削除
	        	ctx.deleteFile(res_file_name);
	        }
	        ext = "epub";
	        res_file_name = bid + "." + ext;
	        if(ctx.getFileStreamPath(res_file_name).exists()){ //ファイルあれば削除
	        	ctx.deleteFile(res_file_name);
	        }
	        ext = "epubx";
	        res_file_name = bid + "." + ext;
	        if(ctx.getFileStreamPath(res_file_name).exists()){ //ファイルあれば削除
	        	ctx.deleteFile(res_file_name);
	        }
			
        }
        
        //最終ページ削除
        if(bookData.getExt().equals("jpg")){
	        SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
	        String key_page = "img_view_" + bid + "_last_page";
	        if(sp_data.contains(key_page)){
	        	Log.d(TAG, "last page delete res");
	        	SharedPreferences.Editor editor = sp_data.edit();
	        	editor.remove(key_page);
	        	editor.commit(); 
	        }
        }else{
        	//ePubのキャッシュ削除をどうする
        	Log.d(TAG, "cache clear");
        }
        
        // true means the row was found; the results of the database delete and the file and
        // preference removals do not affect the return value.
        return true;
	}
	
	/**
	 * Column positions are fixed by the query in getBookData. Update date is column 7, the new-book flag
	 * is column 8, and user id and rental end come after it. Reads only the next row and returns null
	 * when there is none.
	 */
	private static BookData convertCursorToBookData(Cursor c) {
		BookData bookData = null;
		if (c.moveToNext()) {
			String bid = c.getString(0);
			String title = c.getString(1);
			String ext = c.getString(2);
			int openlr = c.getInt(3);
			int page_max = c.getInt(4);
			String description = c.getString(5);
			String regist_date = c.getString(6);
			String user_id = c.getString(9);
			String rental_end = c.getString(10);

			String update_date = c.getString(7);
			boolean flg_new = false;
			int flg_new_integer = c.getInt(8);
			// Only the value 1 counts as new; any other integer is false.
			if(flg_new_integer==1){
				flg_new = true;
			}
			// The constructor order differs from the column order: update_date and flg_new are
			// passed before user_id and rental_end.
			bookData = new BookData(bid, title, ext, openlr,
					page_max, description, regist_date, update_date, flg_new,user_id,rental_end);
		}
		return bookData;
	}
	
	/**
	 * 新着本をファイルから読み出します。
	 * @param ctx
	 * @return
	 */
	public ArrayList<String> getNewBookArray(Context ctx){
		// 10 is only an initial capacity; the list grows to hold every non-blank line.
		ArrayList<String> newBookList = new ArrayList<String>(10);
		InputStream fis = null;
		
		try {

			//ファイルがない場合
			if(!ctx.getFileStreamPath(PapyDataManager.FILE_NAME_NEW_BOOK_LIST).exists()){
				return newBookList;
			}
			//ファイルを開く
			fis = ctx.openFileInput(FILE_NAME_NEW_BOOK_LIST);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			// Each line is one book id; blank lines are skipped so they never become ids.
			for(String bid = reader.readLine(); bid != null; bid = reader.readLine()){
				if (bid.length() < 1){continue;}
				newBookList.add(bid);
			}
			
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			try { if (fis != null) fis.close(); } catch (IOException e2) { e2.printStackTrace(); }
			return null;
		}
		
		return newBookList;
		
	}
	
	/**
	 * 新着本を保存します。
	 * @param ctx
	 * @param bid
	 */
	public boolean saveNewBookData(Context ctx, String bid){
		Log.d(TAG, "saveNewBookData:" + bid);
		// A null list (read failure) returns false without writing, and an id already listed
		// returns true, so this method never adds the same id twice.
		ArrayList<String> newBookList = getNewBookArray(ctx);
		if(newBookList == null)return false;
		
		if(newBookList.contains(bid))return true;
		
		FileOutputStream fos;
		PrintWriter pw;
		try {
			// MODE_APPEND adds one line at the end and creates the file if it is absent; for
			// example, "A\nB\n" plus C becomes "A\nB\nC\n".
			fos = ctx.openFileOutput(FILE_NAME_NEW_BOOK_LIST, Context.MODE_APPEND);
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			String str = bid + "\n";
			pw.append(str);
			
			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveNewBookData:FileOutputStream error");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "saveNewBookData:OutputStreamWriter error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "saveNewBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		// A write failure is only logged and the result is still true, so false here always means
		// the list could not be read.
		return true;
	}
	
	/**
	 * 新着本を削除します。
	 * @param ctx
	 * @param bid
	 * @return
	 */
	public boolean removeNewBookData(Context ctx, String bid){
		Log.d(TAG, "removeNewBookData:" + bid);
		ArrayList<String> newBookList = getNewBookArray(ctx);
		if(newBookList == null)return false;
		
		// An id that is not listed needs no rewrite and counts as success.
		if(!newBookList.contains(bid))return true;
		
		FileOutputStream fos;
		PrintWriter pw;
		try {
			String str_new_book = "";
			// Rebuilds the file text without every line equal to bid, keeping the remaining ids in
			// order; for example, A, B, C minus B gives "A\nC\n".
			for (int idx=0; idx<newBookList.size(); idx++){
				String str = newBookList.get(idx);
				if (str.equals(bid)){
					Log.e(TAG, "exception:" + bid);
				}else{
					str_new_book += str + "\n";
				}
			}
			// MODE_PRIVATE truncates the file, so the rebuilt text replaces it completely;
			// removing the last id leaves an empty file, which reads back as an empty list.
			fos = ctx.openFileOutput(FILE_NAME_NEW_BOOK_LIST, Context.MODE_PRIVATE);//ファイルを作り直す
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.write(str_new_book);
			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "removeNewBookData:FileOutputStream error");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "removeNewBookData:OutputStreamWriter error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "removeNewBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * LastTabInfo用のSharedPreferencesを保存します。
	 * @param ctx
	 */
	public static void saveLastTabID(Context ctx, int lastTab){
		//SharedPreferencesからエディタオブジェクトを取得する
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();

		Log.d(TAG, "save_last_tab=" + lastTab);
		// These settings share the co_papy_app_data file with per-book last pages and the
		// histories, so every key must stay distinct.
		editor.putInt("tab_data_last_page", lastTab);
		// commit() writes synchronously on the calling thread, and its success flag is ignored.
		editor.commit();
	}
	
	/**
	 * LastTabInfo用のSharedPreferencesを読み出し、最後に表示したTabのIDを返します。
	 * @param ctx
	 * @return int defaulttab
	 */
	public static int getLastTabID(Context ctx){
		Log.d(TAG, "getLastTabID:");
		//SharedPreferencesから文字列を取り出す
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		// Defaults to tab 2 when nothing has been saved.
		int lastTab = sp_data.getInt("tab_data_last_page", 2);
		Log.d(TAG, "last_tab=" + lastTab);
		return lastTab;
	}
	
	/**
	 * TopSetting用のSharedPreferencesを保存します。
	 * @param ctx
	 */
	public static void saveStartTabSetting(Context ctx, int top_setting){
		//SharedPreferencesからエディタオブジェクトを取得する
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();
		
		Log.d(TAG, "top_setting=" + top_setting);
		editor.putInt("tab_data_start_page_setting", top_setting);
		editor.commit();
	}
	
	/**
	 * TopSetting用のSharedPreferencesを読み出し、最後に表示したTabのIDを返します。
	 * @param ctx
	 * @return int defaultsetting
	 */
	public static int getStartTabSetting(Context ctx){
		Log.d(TAG, "getStartTabSetting:");
		//SharedPreferencesから文字列を取り出す
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		// Defaults to 1 when no start tab setting has been saved.
		int lastSetting = sp_data.getInt("tab_data_start_page_setting", 1);
		Log.d(TAG, "top_setting=" + lastSetting);
		return lastSetting;
	}
	
	/**
	 * epubが存在するかのフラグを保存します
	 * @param context
	 * @param isEpubExists
	 */
	public static void saveChkEpubExists(Context context, int isEpubExists)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE).edit();
		editor.putInt("epub_exists", isEpubExists);
		editor.commit();
	}
	public static int getChkEpubExists(Context context)
	{
		SharedPreferences sp_data = context.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		// Defaults to 0 when no flag has been saved.
		return sp_data.getInt("epub_exists",0);
	}

	/**
	 * Bookshelf最終ページ用のSharedPreferencesを保存します。
	 * @param ctx
	 */
	public static void saveLastShelfID(Context ctx, int last_page){
		//SharedPreferencesからエディタオブジェクトを取得する
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();

		Log.d(TAG, "save_last_page=" + last_page);
		editor.putInt("bookshelf_data__last_page", last_page);
		editor.commit();
	}
	
	/**
	 * Bookshelveの最終ページ用のSharedPreferencesを読み出し、最後に表示したページIDを返します。
	 * @param ctx
	 * @return int defaultpage
	 */
	public static int getLastShelfID(Context ctx){
		Log.d(TAG, "getLastShelfPage:");
		//SharedPreferencesから文字列を取り出す
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		// The key contains a double underscore, and saveLastShelfID uses the same literal, so both
		// must change together; the default is page 0.
		int last_page = sp_data.getInt("bookshelf_data__last_page",0);
		Log.d(TAG, "last_page=" + last_page);
		return last_page;
	}
	
	/**
	 * 読了もしくはダウンロード履歴を追加します
	 * @param ctx
	 * @param type
	 * @param bid
	 */
	public static boolean addReadHistory(Context ctx, String type, String bid){
		// mode 1 puts bid at the front of the stored list.
		return writeBookHistory(ctx, type, bid, 1);
	}

	/**
	 * 読了もしくはダウンロード履歴を削除します
	 * @param ctx
	 * @param type
	 * @param bid
	 */
	public static boolean removeReadHistory(Context ctx, String type, String bid){
		// mode -1 rewrites the stored list without bid.
		return writeBookHistory(ctx, type, bid, -1);
	}
	
	/**
	 * 読了もしくはダウンロード履歴を追加・削除します
	 * @param ctx
	 * @param type
	 * @param bid
	 */
	private static boolean writeBookHistory(Context ctx, String type, String bid, int mode){
		// Only "download" and "read" are accepted; any other type returns false and changes
		// nothing.
		if(!type.equals("download") && !type.equals("read"))return false;
		
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();
		
		// The stored value is comma-terminated and newest first, for example "B3,B1,"; reading it
		// back through getBookHistory keeps one parsing rule for both methods.
		String[] bid_list = getBookHistory(ctx, type);
		// Adding starts the new text with bid, and removing starts it empty; either way the loop
		// drops every old copy of bid, so an added id moves to the front instead of appearing
		// twice.
		String w_history = bid + ",";
		if(mode == -1){
			w_history = "";
		}
		if(bid_list.length >= 1){
			for (int idx=0; idx<bid_list.length; idx++){
				String str = bid_list[idx];//本IDを取得
				if(str.length() < 1)continue;
				if(str.equals(bid))continue;
				// The cap counts positions in the old list, not entries kept: only indices 0 to 20
				// are examined, so at most 21 old ids survive, plus bid when adding; adding to a
				// 30-entry list gives at most 22 entries.
				if(idx > 20) break; //数制限
				
				w_history += str + ",";//本IDを追加
			}
		}
		
		Log.d(TAG,"save_history=" + type + "," + bid);
		String target_str = type.equals("download")?
				"bookhistory_data__download" : "bookhistory_data__read";
		// Removing the only id stores an empty string, which getBookHistory reads as an empty
		// array.
		editor.putString(target_str, w_history);
		editor.commit();
		return true;
	}
	
	/**
	 * 読了もしくはダウンロード履歴をクリアします
	 * @param ctx
	 * @param type
	 */
	public static boolean clearBookHistory(Context ctx, String type){
		if(!type.equals("download") && !type.equals("read"))return false;

		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();

		String target_str = type.equals("download")?
				"bookhistory_data__download" : "bookhistory_data__read";
		// Storing an empty string rather than removing the key gives the same empty result from
		// getBookHistory.
		editor.putString(target_str, "");
		editor.commit();
		
		return true;
	}
	
	
	/**
	 * 読了もしくはダウンロード本IDの履歴リストを配列で返します
	 * @param ctx
	 * @param type
	 * @return String[] bidlist
	 */
	public static String[] getBookHistory(Context ctx, String type){
		// Unknown types return an empty array, never null, so callers can loop over the result
		// directly.
		if(!type.equals("download") && !type.equals("read"))return new String[0];
		
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		String target_str = type.equals("download")?
				"bookhistory_data__download" : "bookhistory_data__read";

		String history = sp_data.getString(target_str,"");
		if(history.length() < 1)return new String[0];
		// A value with no comma counts as empty; writeBookHistory ends every id with a comma, so
		// any stored list contains one.
		if(history.indexOf(",") == -1)return new String[0];
		
		// split drops trailing empty strings, so "B3,B1," gives ["B3","B1"].
		return history.split(",");
	}
		
	/**
	 * 最終ページ用のSharedPreferencesを保存します。
	 * @param ctx
	 */
	public static void saveLastPage(Context ctx, String bid, int last_page){
		//SharedPreferencesからエディタオブジェクトを取得する
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_data.edit();

		Log.d(TAG, "save_last_page=" + last_page);
		// The key embeds the book id, giving one entry per book; deleteBook removes it for image
		// books.
		String key_page = "img_view_" + bid + "_last_page";
		editor.putInt(key_page, last_page);
		editor.commit();
	}
	
	/**
	 * 最後の表示ページ用のSharedPreferencesを読み出し、最後に表示したページIDを返します。
	 * 保存がない場合、is_coverが1なら0を、それ以外は渡されたlast_pageを返します。
	 * @param ctx
	 * @return int defaultpage
	 */
	public static int getLastPage(Context ctx, String bid, int last_page, int is_cover){
		Log.d(TAG, "getLastPage:" + bid + "," + last_page + "," + is_cover);
		//SharedPreferencesから文字列を取り出す
		SharedPreferences sp_data = ctx.getSharedPreferences("co_papy_app_data", Context.MODE_PRIVATE);
		String key_page = "img_view_" + bid + "_last_page";
		// -1 marks "nothing saved", so a stored page of -1 reads the same as no entry. For
		// example, a saved 12 returns 12; nothing saved with is_cover 1 returns 0; nothing saved
		// with is_cover 0 and last_page 5 returns 5.
		int saved_page = sp_data.getInt(key_page, -1);
		if(saved_page == -1){
			if(is_cover == 1){
				last_page = 0;
			}
		}else{
			last_page = saved_page;
		}
		Log.d(TAG, "last_page=" + last_page);
		return last_page;
	}
	
	
	
	/**
	 * ▼▼▼▼▼ 現在のダウンロードチェック機能 ▼▼▼▼▼
	 */
	/**
	 * ファイルからデータを読み出します。
	 * @param ctx
	 * @return
	 */
	public ArrayList<String> getNowDLBookArray(Context ctx){
		// Same format and error rules as getNewBookArray, applied to the download file: an empty
		// list when the file is missing and null on a read failure.
		ArrayList<String> linelist = new ArrayList<String>(10);
		InputStream fis = null;
		
		try {
			//ファイルがない場合
			if(!ctx.getFileStreamPath(PapyDataManager.FILE_NAME_DL_BOOK_LIST).exists()){
				return linelist;
			}
			
			//ファイルを開く
			fis = ctx.openFileInput(FILE_NAME_DL_BOOK_LIST);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			for(String line = reader.readLine(); line != null; line = reader.readLine()){
				if (line.length() < 1){continue;}
				linelist.add(line);
			}
			
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			try { if (fis != null) fis.close(); } catch (IOException e2) { e2.printStackTrace(); }
			return null;
		}
		
		return linelist;
		
	}
	
	/**
	 * 現在ダウンロードしている本を保存します。
	 * @param ctx
	 * @param bid
	 */
	public boolean saveNowDLBookData(Context ctx, String bid){
		Log.d(TAG, "dlNewBookData:" + bid);
		// Reading first makes a read failure return false and stops an id that is already
		// registered from being appended twice.
		ArrayList<String> newBookList = getNowDLBookArray(ctx);
		if(newBookList == null)return false;
		
		if(newBookList.contains(bid))return true;
		
		FileOutputStream fos;
		PrintWriter pw;
		try {
			// Appends one id line; write failures are logged and the method still returns true.
			fos = ctx.openFileOutput(FILE_NAME_DL_BOOK_LIST, Context.MODE_APPEND);
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.append(bid + "\n");
			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveNowDLBookData:FileOutputStream error");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "saveNowDLBookData:OutputStreamWriter error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "saveNowDLBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * 現在ダウンロードしている本の情報を削除します。
	 * @param ctx
	 * @param bid
	 * @return
	 */
	public boolean removeNowDLBookData(Context ctx, String bid){
		Log.d(TAG, "removeNowDLBookData:" + bid);
		ArrayList<String> newBookList = getNowDLBookArray(ctx);
		if(newBookList == null)return false;
		
		// An id that is not registered leaves the file untouched and counts as success.
		if(!newBookList.contains(bid))return true;
		
		FileOutputStream fos;
		PrintWriter pw;
		try {
			String str_new_book = "";
			for (int idx=0; idx<newBookList.size(); idx++){
				String str = newBookList.get(idx);
				if (str.equals(bid)){
					Log.d(TAG, "exception:" + bid);
				}else{
					str_new_book += str + "\n";
				}
			}
			// Truncates the download file and rewrites it with every other id in its original
			// order.
			fos = ctx.openFileOutput(FILE_NAME_DL_BOOK_LIST, Context.MODE_PRIVATE);//ファイルを作り直す
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.write(str_new_book);
			pw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "removeNowDLBookData:FileOutputStream error");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "removeNowDLBookData:OutputStreamWriter error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "removeNowDLBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * 現在のダウンロードチェック機能
	 * @param ctx
	 * @param bid
	 */
	public boolean checkDLContinue(Context ctx, String bid){
		ArrayList<String> newBookList = getNowDLBookArray(ctx);
		// A read failure (null) gives false, the same as not registered; checkDLEnd unregisters a
		// book once its files are complete.
		if(newBookList != null && newBookList.contains(bid))return true;
		return false;//登録無いとダウンロード完了
	}
	
	/**
	 * 現在のダウンロードが終了したかどうかを判定します。
	 * @return
	 */
	public boolean checkDLEnd(Context ctx, String bid){
		Log.d(TAG, "checkDLEnd.");
		
		//最終ページを確認する。（通常は全ページImageファイルが揃った状態）
		PapyContentsResManager pcm = new PapyContentsResManager();
		// The target count comes from the book's index data; a count below 1 returns false and
		// leaves the book registered.
		int size = pcm.getResFileSizeFromIdxdata(ctx, bid);	//Index記載ファイル数
		if(size < 1){
			Log.d(TAG, "checkDLEnd:total idx size is 0.");
			return false;
		}
		int current_file_size = pcm.getResFileSize(ctx, bid);
		// Completion is judged by count alone: if the index lists 40 files and 40 or more are
		// present, the method returns true and unregisters the book, while 39 returns false.
		if(current_file_size >= size){
			//最後のファイルが出力されたので完了
			Log.d(TAG, "checkDLEnd:DL finished.");
			removeNowDLBookData(ctx, bid);	//リストから完了を削除
			return true;
		}else if(current_file_size < size){
			Log.d(TAG, "checkDLEnd:." + current_file_size + "<" + size);
		}
		
		return false;
	}
	
	/**
	 * idxファイルに記載されたファイル数が1以上あるかを返す
	 * @return boolean
	 */
	public boolean existsContentsIdxFile(Context ctx, String bid){
		Log.d(TAG, "existsContentsIdxFile.");
		PapyContentsResManager pcm = new PapyContentsResManager();
		int idx_size = pcm.getResFileSizeFromIdxdata(ctx, bid);
		Log.d(TAG, "existsContentsIdxFile:size=" + idx_size);
		// Uses the same index count as checkDLEnd, so true here means checkDLEnd has a positive
		// target to compare against.
		return (idx_size >= 1);
	}
	
	/**
	 * 本とシリーズの関係を全部取得します
	 * @return HashMap<Integer, String[]>
	 */
	public HashMap<Integer, String[]> getAllRelationData(PapyDBAdapter db){
		Log.d(TAG, "getAllRelationData");
		// Delegates straight to the adapter, which builds the map's keys and arrays.
		return db.getAllRelationData();
	}
}
