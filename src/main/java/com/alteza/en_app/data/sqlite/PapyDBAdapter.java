/*
 * Stores books, bookshelves, shelf membership and one user record in an SQLite database. A nested
 * SQLiteOpenHelper creates the tables and seed rows, and when upgrading from version 1 it adds the
 * user table and moves login settings into it. Callers construct the adapter and call open()
 * before any query, because db stays null until then, and call close() when done. Shelf membership
 * is kept as one relation row per shelf holding comma-terminated content ids, so the relation
 * methods read that string, split or search it, and write it back whole. Shelf sort numbers are
 * kept contiguous from 0 by resortBookshelfOrder after inserts, deletions and moves.
 */
package com.alteza.en_app.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alteza.en_app.R;
import com.alteza.en_app.setting.LoginSetting;
import com.alteza.en_app.setting.PapyLoginSettingManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PapyDBAdapter {
	/**
	 * Owned by this adapter; close() closes the database through it.
	 */
	private PapyDBHelper dbHelper;
	/**
	 * Null until open() runs; protected so subclasses can issue their own queries on the same
	 * connection.
	 */
	protected SQLiteDatabase db;
	/**
	 * Formats registration and update timestamps as "yyyy-MM-dd HH:mm:ss" text before they are
	 * stored in the DATE columns.
	 */
	private SimpleDateFormat dateFormat;

	private final static String TAG = PapyDBAdapter.class.getSimpleName();

	// BookShelfデータのテーブル構造定義　shelf no:0~
    public static final int BOOK_NO_ID = 0;
    /**
     * These positions match the projection order in getBookData and the column order of t_book in
     * onCreate, so cursors from getBookData and getAllBooks can both be read by index; reordering
     * columns in either place needs the same change here.
     */
    public static final int BOOK_NO_TITLE = 1;
    public static final int BOOK_NO_EXT = 2;
    public static final int BOOK_NO_OPENLR = 3;
    public static final int BOOK_NO_MAX_PAGE = 4;
    public static final int BOOK_NO_DESCRIPTION = 5;
    public static final int BOOK_NO_REGIST_DATE = 6;
    public static final int BOOK_NO_UPDATE_DATE = 7;
    public static final int BOOK_NO_NEW = 8;
    public static final int BOOK_NO_UID = 9; // log in ユーザid
    public static final int BOOK_NO_RENTAL_END = 10;

    /**
     * Positions match the column order of t_shelf, which both the null projection in
     * getAllShelfs/getAllShelfsSortOrder and the explicit projection in getShelfData return.
     */
    private static final int SHELF_NO_ID = 0;
    private static final int SHELF_NO_NAME = 1;
    private static final int SHELF_NO_REGIST_DATE = 2;
    private static final int SHELF_NO_SORTNO = 3;

    /**
     * Relation column 0 holds the shelf id and column 1 holds the id list; getAllRelations and
     * getRelationsByShelfID return all columns in this order.
     */
    public static final int RELATION_NO_SHELFNO = 0;
    public static final int RELATION_NO_ORDER_LIST = 1;

    /**
     * Positions match the projection order built in getUserData.
     */
    public static final int USER_NO_ID = 0;
	public static final int USER_NO_MAIL = 1;
	public static final int USER_NO_PASS = 2;
	public static final int USER_NO_KEY = 3;
	public static final int USER_NO_MAIL_SAVE = 4;
	public static final int USER_NO_PASS_SAVE = 5;


	// DBバージョン　バージョンを上げるとonUpgradeが呼ばれる
	private static final int DB_VERSION = 2;

	// DB名
	private static final String DB_NAME = "papyappdb";

    // テーブル名
	private static final String BOOK_TABLE_NAME = "t_book";
	private static final String SHELF_TABLE_NAME = "t_shelf";
    private static final String RELATION_TABLE_NAME = "t_book_relation";
    private static final String USER_TABLE_NAME = "t_user";

    // テーブルカラム t_shelf
    protected static final String SHELF_COL_ID = "_id";
    protected static final String SHELF_COL_NAME = "s_name";
    protected static final String SHELF_COL_REGIST_DATE = "s_regist_date";
    protected static final String SHELF_COL_SORT_NO = "s_sort_no";

    // テーブルカラム t_book
	protected static final String BOOK_COL_ID = "_id";							// コンテンツID
	protected static final String BOOK_COL_TITLE = "b_title";					// 書籍タイトル
	protected static final String BOOK_COL_EXT = "b_ext";						// 格納形式
	protected static final String BOOK_COL_OPENLR = "b_openlr";					// 開き方向
	protected static final String BOOK_COL_MAXPAGE = "b_max_page";    			// ページ数
	protected static final String BOOK_COL_DESCRIPTION = "b_description";		// 書籍説明
	protected static final String BOOK_COL_REGIST_DATE = "b_regist_date";       // 登録日時
	protected static final String BOOK_COL_UPDATE_DATE = "b_update_date";       // 更新日時
	protected static final String BOOK_COL_NEW = "b_new";						// 新規登録時に1
	protected static final String BOOK_COL_UID = "b_user_id";					// log in ユーザid
	protected static final String BOOK_COL_RENTAL_END = "b_rental_end";			// レンタル期限

	// テーブルカラム t_book_relation
    protected static final String RELATION_COL_SHELFNO = "_id";
    /**
     * The relation row's _id is the shelf id, and the list stores each content id followed by a
     * comma, for example "b3,b1,".
     */
    protected static final String RELATION_COL_ORDER_LIST = "r_order_list";

    // t_user
    protected static final String USER_COL_ID = "_id";
    protected static final String USER_COL_MAIL = "mail";
    protected static final String USER_COL_PASS = "pass";
    protected static final String USER_COL_KEY = "key";
    protected static final String USER_COL_MAIL_SAVE = "mail_save";
    protected static final String USER_COL_PASS_SAVE = "pass_save";

	/**
	 * Only builds the helper; no database file is opened or created until open() is called.
	 */
	public PapyDBAdapter(Context context) {
		dbHelper = new PapyDBHelper(context);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat = sdf;
	}

	/**
	 * The first getWritableDatabase call runs onCreate or onUpgrade as needed; returning this
	 * allows new PapyDBAdapter(ctx).open() in one expression.
	 */
	public PapyDBAdapter open() {
		db = dbHelper.getWritableDatabase();

		return this;
	}

	/**
	 * Closes the helper's database; db still references it, so call open() again before further
	 * queries.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * userテーブルの更新
	 * @param mail メールアドレス
	 * @param pass パスワード
	 * @param key キー
	 * @param mail_save
	 * @param pass_save
	 * @return
	 */
	public boolean updateUserData(String mail, String pass, String key,
			int mail_save, int pass_save) {
		// Overwrites every user column of the single row with _id 1, which onCreate and onUpgrade
		// seed.
		ContentValues updateVal = new ContentValues(5);
		updateVal.put(USER_COL_MAIL, mail);
		updateVal.put(USER_COL_PASS, pass);
	    updateVal.put(USER_COL_KEY, key);
		updateVal.put(USER_COL_MAIL_SAVE, Integer.valueOf(mail_save));
	    updateVal.put(USER_COL_PASS_SAVE, Integer.valueOf(pass_save));

		// The affected-row count is not checked, so the method returns true even when no row with
		// _id 1 exists.
		db.update(PapyDBAdapter.USER_TABLE_NAME, updateVal, "_id = ?" , new String[]{"1"});

		return true;
	}

	/**
	 * userデータの取得
	 * @return
	 */
	public Cursor getUserData() {
		// Returns at most one row, readable with the USER_NO_* positions; the caller must move to
		// it and close the cursor.
		String[] columns = new String[] { USER_COL_ID, USER_COL_MAIL, USER_COL_PASS, USER_COL_KEY, USER_COL_MAIL_SAVE,
				USER_COL_PASS_SAVE };
		Cursor cr = db.query(USER_TABLE_NAME, columns,
				"_id = ?", new String[]{"1"}, null, null,
				null, null);

		return cr;
	}

	/**
	 * 新しい本棚の追加
	 * @param shelf_name
	 * @return
	 */
	public boolean setNewShelfData(String shelf_name) {
		// new shelf
		int length = shelf_name.length();
		// An empty name is rejected before anything is written.
		if(length < 1) {
			return false;
		}
		// Renumbering first makes the sort numbers 0..n-1, so the new shelf's sort number
		// getShelfNum() = n places it last; with shelves at 0,1,2 the new one gets 3.
		this.resortBookshelfOrder();

		ContentValues initialValues = new ContentValues(2);
		initialValues.put(SHELF_COL_NAME, shelf_name);
		initialValues.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
		initialValues.put(SHELF_COL_SORT_NO, Integer.valueOf(this.getShelfNum()));
		// The insert result is not checked; the method reports true once the name is non-empty.
		db.insert(SHELF_TABLE_NAME, null, initialValues);


		return true;

	}


	public boolean deleteShelfData(int shlf_id) {

        Log.d(TAG, "deleteShelfData:" + shlf_id);

		// Shelf ids 1 and below are refused; id 1 is the first shelf seeded in onCreate and is
		// where books go when their only shelf is deleted.
		if ( shlf_id <= 1 )  {
			// shlf_id 1以下は削除できない
            Log.w(TAG, "shlf_id 1 can not delete.");
			return false;
		}

		// With no relation row the shelf holds no books, and only the shelf row itself is deleted
		// below.
		Cursor cur = this.getRelationsByShelfID(shlf_id);
		if ( cur == null || cur.getCount() <= 0){
			// 本棚データなし
            Log.d(TAG, "deleteShelfData:no book data.");
            cur.close();
		} else {
			cur.close();

            // 本棚に登録されたデータのうち、他の本棚にないものは本棚1に戻す
            HashMap<Integer, String> rel_map = this.getAllRelationString();
            ArrayList<String> prd_list = new ArrayList<String>(50);

            // A missing key here returns false below and leaves the shelf row in place.
            if ( rel_map.containsKey( shlf_id ) ) {
                String tl_list = rel_map.get( shlf_id );
                String arrlist[] = tl_list.split(",");
                for (int i = 0; i < arrlist.length; i++) {
                    prd_list.add(arrlist[i]);
                }

                // 削除した本棚のコンテンツが他の本棚にないか確認
                // ない場合は本棚1へ移動
                String check_contents = ""; // 他に保存しているcontents idを連結
                // Joins the id lists of every other shelf into one string; each list ends in a
                // comma, so the joined text stays comma-separated, e.g. "c," and "a,b," give
                // "a,b,c,".
                Set<Integer> k = rel_map.keySet();
                for (Iterator i = k.iterator(); i.hasNext();) {
                    int key = ((Integer) i.next()).intValue();
                    if ( key == shlf_id ) continue;

                    check_contents = rel_map.get( key ) + check_contents;
                }


                for ( int i = 0 ; i < prd_list.size(); i++) {
                    String prd_id = prd_list.get(i);
                    // 他に保存している場合は処理しない
                    if ( ("," + check_contents).indexOf("," + prd_id + ",") == -1 ) {
                        Log.d(TAG, "back to shelf 0:prd_id=" + prd_id);
                        // Adds the book to shelf 1 before it is removed here, so a book is not
                        // left without any shelf.
                        this.setBookRelation(prd_id, 1, false);
                    }
                    Log.d(TAG, "shelf delete:prd_id=" + prd_id + "shelf_id=" + shlf_id );
                    // Each removal rewrites the relation row; once the last id is removed,
                    // dellBookRelation deletes the row itself.
                    this.dellBookRelation(prd_id, shlf_id);
                }

            } else {
                return false;
            }
		}


		// A successful delete leaves a gap in sort numbers, which the resort closes; shelves at
		// 0,1,2,3 with 2 removed become 0,1,3 and then 0,1,2.
		if ( db.delete(SHELF_TABLE_NAME, SHELF_COL_ID +" = " + shlf_id, null) > 0 )
		{
			// 本棚削除だったら、本棚順番を並び替える
			this.resortBookshelfOrder();
			return true;
		}

		return false;
	}

	/**
	 * 一括
	 * @return HashMap<Integer, String[]> key:本棚番号、String[]:コンテンツid
	 */
	public HashMap<Integer, String[]> getAllRelationData(){

		// Builds shelf id to id array from the joined strings; String.split drops trailing empty
		// strings, so "a,b," gives ["a","b"].
		Log.d(TAG, "getAllRelationData");

		HashMap<Integer, String[]> all_map = new HashMap<Integer, String[]>();

		HashMap<Integer, String> rel_map = this.getAllRelationString();
		Set<Integer> k = rel_map.keySet();
	   	 for ( Iterator i = k.iterator() ; i.hasNext() ;) {
	        	int key = ((Integer)i.next()).intValue();
                String str = rel_map.get(key);
                // Shelves with an empty or null list are left out of the result entirely.
                if ( str == null || str.length() <= 0) continue;
                ArrayList<String> prd_list = new ArrayList<String>(50);
                String arrlist[] = str.split(",");
                if ( arrlist == null ) continue;
	        	all_map.put(key, arrlist);
	   }

        return all_map;
	}

    /**
     * 本棚リレーション文字列を
     * @return HashMap<Integer, String> key:本棚番号、String:コンテンツIDを連結(,)
     */
    private HashMap<Integer, String> getAllRelationString(){
        // Shelves with no relation row never appear in the returned map.
        Log.d(TAG, "getAllRelationString");

        HashMap<Integer, String> rel_map = new HashMap<Integer, String>();

        Cursor rel_cur = this.getAllRelations();
        // An empty table only logs here; the loop below then yields an empty map.
        if ( rel_cur.getColumnCount() < 1) {
            // データなし
            Log.w(TAG, "getAllRelationString:No Relation Data...");
        }
        while (rel_cur.moveToNext() ) {

            int relation_shelfno = rel_cur.getInt(RELATION_NO_SHELFNO);
            String order_list = rel_cur.getString(RELATION_NO_ORDER_LIST);
            Log.d(TAG, "relation=" + relation_shelfno+ "," + order_list);
            // The primary key on the relation _id means one row per shelf, so put never replaces
            // an earlier entry.
            rel_map.put(relation_shelfno, order_list);
        }
        rel_cur.close();

        return rel_map;
    }


	/**
	 * 全本棚の取得
	 * @return
	 */
	public Cursor getAllShelfs() {
		// A null projection returns all columns in table order, read with the SHELF_NO_*
		// positions.
		Log.d(TAG, "getAllShelfs");
		return db.query(SHELF_TABLE_NAME, null, null, null, null, null, null);
	}
	/**
	 * ソート順による全本棚の取得
	 * @param sort_order true:asc、false:desc
	 * @return
	 */
	public Cursor getAllShelfsSortOrder(boolean sort_order) {
		Log.d(TAG, "getAllShelfsSortOrder");

		Cursor cr;

		// true sorts by sort number ascending, false descending.
		if ( sort_order ) {
			cr = db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO + " asc");
		} else {
			cr = db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO + " desc");
		}
		return cr;
	}

	/**
	 * 本棚数を取得
	 * @return
	 */
	public int getShelfNum() {
		// Counts by loading every shelf row; the null branch returns 0.
		Cursor cr = this.getAllShelfs();
		if ( cr != null) {
			Log.d(TAG, "shelf num = " + cr.getCount());
			int num = cr.getCount();
			cr.close();
			return num;
		}
		Log.e(TAG, "shelf count is null");
		return 0;
	}

	/**
	 * 本棚順番を並び替える
	 * @return
	 */
	private boolean resortBookshelfOrder() {
		// Walks shelves in ascending sort order and gives the k-th row sort number k, so 0,2,5
		// becomes 0,1,2; rows sharing a number get consecutive numbers in the order SQLite returns
		// them.
		Cursor shelf_cur = this.getAllShelfsSortOrder(true);
		if ( shelf_cur == null ) {
			return false;
		}

		int order_no = 0;
        int shelf_id = 0;
		while (shelf_cur.moveToNext() ) {
            shelf_id = shelf_cur.getInt(SHELF_NO_ID);
			int sort_no = shelf_cur.getInt(SHELF_NO_SORTNO);

            // A shelf id of 0 is not rewritten, but it still uses up a position because order_no
            // increments regardless.
            if(shelf_id != 0) {
    			if ( order_no != sort_no)  {
                    Log.w(TAG, "resortBookshelfOrder" + shelf_id+ "order is different:" + order_no + "!=" + sort_no);
    				// Only rows whose stored number differs from their position are updated.
    				this.updateShelfOrder(shelf_id, order_no);
    			}
            }
			order_no++;
		}

		shelf_cur.close();

		return true;
	}


	/**
	 * 本棚の順番を上がる
	 * @param shelf_order 本棚ID（対象本棚）
	 * @return
	 */
	public boolean upShelfOrder(int shelf_order) {
		// 本棚データ取得
		Cursor shelf_data_cur = this.getShelfData(shelf_order);
		if ( shelf_data_cur == null ) {
			return false;
		}
        // Moves onto the single row matched by the shelf id.
        shelf_data_cur.moveToNext();

		int shelf_sort_no = shelf_data_cur.getInt(SHELF_NO_SORTNO);

		shelf_data_cur.close();

		// Sort number 0 is already at the top, so nothing is moved.
		if (shelf_sort_no <= 0) {
			return false;
		}

		Cursor shelf_cur = this.getAllShelfsSortOrder(true);
		if ( shelf_cur == null ) {
			return false;
		}
		while (shelf_cur.moveToNext() ) {
			int id = shelf_cur.getInt(SHELF_NO_ID);
			int sort_no = shelf_cur.getInt(SHELF_NO_SORTNO);

			// Swaps the target with the shelf just above it: with the target at 2, the target
			// becomes 1 and the shelf at 1 becomes 2.
			if ( sort_no == shelf_sort_no ) {
					// 対象本棚を一つ上へ
					Log.d(TAG, "nowshelf-1:" + id);
					int ch_order = sort_no - 1;
					this.updateShelfOrder(id, ch_order);
			}
			else if ( sort_no == (shelf_sort_no -1) ) {
					// 一つ上の本棚を下へ
					Log.d(TAG, "shelf + 1:" + id);
					this.updateShelfOrder(id, sort_no + 1);
			}
		}
		// The resort that follows renumbers all shelves so the sequence stays 0..n-1 after the
		// swap.
		shelf_cur.close();

		// リライト
		this.resortBookshelfOrder();

		return true;
	}



	/**
	 * 本棚の順番を下がる
	 * @param shelf_order 本棚ID（対象本棚）
	 * @return
	 */
	public boolean downShelfOrder(int shelf_order) {
		// 本棚データ取得
		Cursor shelf_data_cur = this.getShelfData(shelf_order);
		if ( shelf_data_cur == null ) {
			return false;
		}

        shelf_data_cur.moveToNext();

		int shelf_sort_no = shelf_data_cur.getInt(SHELF_NO_SORTNO);

		shelf_data_cur.close();

		// The first check reads the target's current sort number; the loop then swaps it with the
		// shelf one place below.
		if (shelf_sort_no <= 0) {
			return false;
		}

		Cursor shelf_cur = this.getAllShelfsSortOrder(true);
		if ( shelf_cur == null ) {
			return false;
		}
		while (shelf_cur.moveToNext() ) {
			int id = shelf_cur.getInt(SHELF_NO_ID);
			int sort_no = shelf_cur.getInt(SHELF_NO_SORTNO);

			// With the target at 1, the target becomes 2 and the shelf at 2 becomes 1; if the
			// target is last (shelves 0,1,2, target 2) it becomes 3, nothing matches 3, and the
			// resort returns it to 2.
			if ( sort_no == shelf_sort_no ) {
					// 対象本棚を一つ下へ
					Log.d(TAG, "nowshelf+1:" + id);
					int ch_order = sort_no + 1;
					this.updateShelfOrder(id, ch_order);
			}
			else if ( sort_no == (shelf_sort_no + 1) ) {
					// 一つ下の本棚を上へ
					Log.d(TAG, "shelf-11:" + id);
					this.updateShelfOrder(id, sort_no - 1);
			}
		}
		shelf_cur.close();


		// リライト
		this.resortBookshelfOrder();


		return true;
	}


	/**
	 * Returns zero or one row, with columns in SHELF_NO_* order.
	 */
	public Cursor getShelfData(int shelf_id) {

		String[] columns = new String[] {SHELF_COL_ID, SHELF_COL_NAME, SHELF_COL_REGIST_DATE, SHELF_COL_SORT_NO};
		Cursor cr = db.query(SHELF_TABLE_NAME, columns, SHELF_COL_ID + " = ?", new String[]{Integer.toString(shelf_id)},
				null, null, null, null);
		return cr;
	}

	public boolean updateShelfName(int id, String shelfname ){
		ContentValues args = new ContentValues(1);

		args.put(SHELF_COL_NAME, shelfname);

		// The update count is ignored, so the method returns true even when no shelf has that id.
		db.update(SHELF_TABLE_NAME, args, SHELF_COL_ID + " = ?", new String[]{Integer.toString(id)});
		return true;
	}

	/**
	 * 本棚のorder noを上書き
	 * @param id　本棚ID
	 * @param order　本棚順番
	 * @return
	 */
	public boolean updateShelfOrder(int id, int order ){
		// Writes a single shelf's sort number without adjusting any other shelf; callers follow up
		// with resortBookshelfOrder to restore a contiguous sequence.
		ContentValues args = new ContentValues(1);

		args.put(SHELF_COL_SORT_NO, Integer.valueOf(order));

		db.update(SHELF_TABLE_NAME, args, SHELF_COL_ID + " = ?", new String[]{Integer.toString(id)});
		return true;
	}

	/**
	 * 新しい本のデータがあり、shelf_noの本棚に入る
	 * @param prd_id
	 * @param title
	 * @param bookPath
	 * @param openLR
	 * @param maxPage
	 * @param descrpt
	 * @param user_id
	 * @param targetShelf
	 * @param rental_end
	 * @return
	 */
	public boolean setNewBookData(String prd_id, String title, String bookPath,
			int openLR, int maxPage, String descrpt, String user_id, int targetShelf, String rental_end) {

        Log.d(TAG, "setNewBookData");
        Cursor cur = this.getBookData(prd_id);

        // moveToFirst succeeds only when the id already exists; that path refreshes the book's
        // fields, leaves its shelf membership unchanged and ignores targetShelf.
        if ( cur != null && cur.moveToFirst() && cur.getColumnCount() >= 1 ) {
    		// 登録済みの本は更新
            Log.d(TAG, "setNewBookData:update");
            this.updateBookData(prd_id, title, bookPath, openLR, maxPage, descrpt, user_id, rental_end );
        } else {
            Log.d(TAG, "setNewBookData:newData");
    		ContentValues initialValues = new ContentValues(6);
    		initialValues.put(BOOK_COL_ID, prd_id);
    		initialValues.put(BOOK_COL_TITLE, title);
    		initialValues.put(BOOK_COL_EXT, bookPath);
    		initialValues.put(BOOK_COL_OPENLR, Integer.valueOf(openLR));
    		initialValues.put(BOOK_COL_MAXPAGE, Integer.valueOf(maxPage));
    		initialValues.put(BOOK_COL_DESCRIPTION, descrpt);
    		// Both timestamps receive the same current time at insert.
    		initialValues.put(BOOK_COL_REGIST_DATE, dateFormat.format(new Date()));
    		initialValues.put(BOOK_COL_UPDATE_DATE, dateFormat.format(new Date()));
    		// ContentValues holds one value per key, so the later put of BOOK_COL_NEW replaces
    		// this Boolean with Integer 1.
    		initialValues.put(BOOK_COL_NEW, Boolean.valueOf(true));
    		initialValues.put(BOOK_COL_UID, user_id);
    		initialValues.put(BOOK_COL_RENTAL_END, rental_end);			// レンタル期限
    		initialValues.put(BOOK_COL_NEW, Integer.valueOf(1));

    		db.insert(BOOK_TABLE_NAME, null, initialValues);

            // A newly inserted book is prepended to the target shelf's id list.
            this.setBookRelation(prd_id, targetShelf, true);
        }


		// Closes the lookup cursor after either branch.
		cur.close();


		return true;
	}

/**
 * 本情報更新
 * @param prd_id
 * @param title
 * @param bookPath
 * @param openLR
 * @param maxPage
 * @param descrpt
 * @param user_id
 * @param rental_end
 * @return
 */
	public boolean updateBookData(String prd_id, String title, String bookPath,
			int openLR, int maxPage, String descrpt, String user_id, String rental_end ) {

		// Registration date, update date and new flag are not part of this update.
		ContentValues args = new ContentValues(1);

		// Every column except the dates and the new flag is rewritten, including _id with the same
		// value it is matched on.
		args.put(BOOK_COL_ID, prd_id);
		args.put(BOOK_COL_TITLE, title);
		args.put(BOOK_COL_EXT, bookPath);
		args.put(BOOK_COL_OPENLR, Integer.valueOf(openLR));
		args.put(BOOK_COL_MAXPAGE, Integer.valueOf(maxPage));
		args.put(BOOK_COL_DESCRIPTION, descrpt);
		args.put(BOOK_COL_UID, user_id);
		args.put(BOOK_COL_RENTAL_END, rental_end);

		// The primary key on _id limits this to one row; an unknown id updates nothing and the
		// method still returns true.
		db.update(BOOK_TABLE_NAME, args, BOOK_COL_ID + " = ?", new String[]{prd_id});

		return true;
	}

	/**
	 * 本データと本棚リレーションを削除
	 * @param prd_id
	 * @param kido_book
	 * @return
	 */
	public boolean deleteBookData( String prd_id, boolean kido_book) {

        if ( prd_id.length() < 0) {
            return false;
        }


        boolean bret = false;

		// Shelf relations are cleaned up only when a book row was actually deleted.
		int del_stat = db.delete(BOOK_TABLE_NAME, BOOK_COL_ID + " = ?", new String[]{prd_id});
        Log.d(TAG, "deleteBookData::prd_id=" + prd_id + "status=" + del_stat);
        if ( del_stat > 0 ) {

            // 本棚リレーションを削除
            bret = this.dellBookRelationByPrdId(prd_id);

    	} else {
            // 削除失敗
            Log.e(TAG, "deleteBookData:delete book data error prd_id=" + prd_id);
    	}

        if ( bret ) {
            return true;

        } else {
            Log.e(TAG, "deleteBookData:dellBookRelation error prd_id=" + prd_id);
            return false;
        }

	}

	public Cursor getAllBooks() {
		// All columns in table order, matching the BOOK_NO_* positions.
		return db.query(BOOK_TABLE_NAME, null, null, null, null, null, null);
	}

	public int getBookCount() {

		Cursor cr = this.getAllBooks();
		if ( cr.getColumnCount() <1 ) {
			// データなし
			Log.w(TAG, "getBookCount:No Book Data...");
			cr.close();
			return 0;
		}
		// getCount is the number of book rows.
		int num = cr.getCount();
		cr.close();
		return num;
	}

	/**
	 * コンテンツ詳細取得
	 * @param prd_id
	 * @return
	 */
	public Cursor getBookData(String prd_id){
		String[] columns = new String[] { BOOK_COL_ID, BOOK_COL_TITLE, BOOK_COL_EXT, BOOK_COL_OPENLR,
                BOOK_COL_MAXPAGE, BOOK_COL_DESCRIPTION, BOOK_COL_REGIST_DATE, BOOK_COL_UPDATE_DATE, BOOK_COL_NEW,
                BOOK_COL_UID, BOOK_COL_RENTAL_END};
		// At most one row, because _id is the primary key of t_book.
		Cursor cr = db.query(BOOK_TABLE_NAME, columns, BOOK_COL_ID + " = ?", new String[]{prd_id},
				null, null, null, null);
		return cr;
	}

	/**
	 * 全部の本棚リレーションのカーソル
	 * @return
	 */
	public Cursor getAllRelations(){

		// All relation rows with columns in RELATION_NO_* order.
		return db.query(RELATION_TABLE_NAME, null, null, null, null, null, null);
	}

	/**
	 * 指定本棚のリレーションのカーソル
	 * @param shelf_id
	 * @return
	 */
	private Cursor getRelationsByShelfID( int shelf_id ){

		// Matches the shelf id against the relation _id, giving zero or one row.
		return db.query(RELATION_TABLE_NAME, null, RELATION_COL_SHELFNO + " = ?",
                new String[]{Integer.toString(shelf_id)}, null, null, null, null);
	}



	/**
	 *
	 * @param prd_id　コンテンツID
	 * @param shelf_no　本棚番号（0～棚数分）
	 * @return
	 */
	public boolean setBookRelation( String prd_id, int shelf_no ) {

		// Delegates to the three-argument form with update_id set to false.
		return setBookRelation(prd_id, shelf_no, false);
	}

	public boolean setBookRelation( String prd_id, int shelf_no, boolean update_id ) {

        Log.d(TAG, "setRelation:prd_id=" + prd_id + "shelf_no=" + shelf_no);

        // The relation row is keyed by the shelf number itself.
        Cursor cur = this.getRelationsByShelfID(shelf_no); // shelf_no と_id は同様
        if ( cur != null && cur.getCount() > 0){
            cur.moveToFirst();
            int shelf_no_now = cur.getInt(RELATION_NO_SHELFNO);
            String order_list_now = cur.getString(RELATION_NO_ORDER_LIST);
            if ( shelf_no_now != shelf_no ) {
                Log.e(TAG, "dsetBookRelation:err shelf id is not match.");
                return false;
            }
            cur.close();
            // 文字列検索でcontents idが存在するどうか確認
            if ( ("," + order_list_now).indexOf("," + prd_id + ",") != -1 ) {
                Log.w(TAG, "setBookRelation:contents is already exists.:" + prd_id);
                return true;
            }
            // New ids go to the front: adding "b3" to "b1,b2," gives "b3,b1,b2,".
            String new_order_list = prd_id + "," + order_list_now;
            ContentValues args = new ContentValues(1);
            args.put(RELATION_COL_ORDER_LIST, new_order_list);
            db.update(RELATION_TABLE_NAME, args, RELATION_COL_SHELFNO + " = ?", new String[]{Integer.toString(shelf_no)});
            Log.d(TAG, "updateBookRelation:update order.:" + shelf_no);

            return true;


        } else {
            Log.d(TAG, "setBookRelation:err no shelf data.");
            // The first book on a shelf creates its relation row, e.g. "b3,".
            String new_order_list = prd_id + ",";

            // 本棚に本のデータがない場合
            ContentValues initialValues = new ContentValues(2);
            initialValues.put(RELATION_COL_SHELFNO, shelf_no);
            initialValues.put(RELATION_COL_ORDER_LIST, new_order_list);
            Log.d(TAG, "setBookRelation:set Book relation:" + shelf_no +"::"+ new_order_list);

            db.insert(RELATION_TABLE_NAME, null, initialValues);

            Log.d(TAG, "setBookRelation:set Book relation");
            return true;
        }

	}

	/**
	 * 本棚のリレーション情報を更新
	 * @param shelf_no
	 * @param order_map
	 * @return
	 */
	public boolean updateBookRelation( int shelf_no, HashMap<Integer, String> order_map) {

		Log.d(TAG, "updateBookRelation: shelf_no=" + shelf_no);
        // Arrays.sort on boxed Integer keys orders them numerically, so values are joined in key
        // order: {2:"b1", 0:"b7", 1:""} gives "b7,b1," with the empty value skipped.
        Object[] keyArray = order_map.keySet().toArray();
        // キーでソートする
        Arrays.sort(keyArray);
        String order_list = "";
        for ( int i = 0; i < keyArray.length; i++) {
            String prd_id = order_map.get(keyArray[i]);
            if ( prd_id.length() < 1 ) continue;

            order_list += prd_id + ",";

        }

        int ol_length = order_list.length();
        // Each kept id adds at least two characters, so a length of 1 or less means nothing was
        // kept; the existing row is then left unchanged and false is returned.
        if ( ol_length <= 1) {
            // 本の個数が0になる場合はリレーションが設定しない
            return false;
        }


		ContentValues args = new ContentValues(1);
		args.put(RELATION_COL_ORDER_LIST, order_list);
		// Only updates an existing relation row; none is inserted for a shelf without one.
		db.update(RELATION_TABLE_NAME, args, RELATION_COL_SHELFNO + " = ?", new String[]{Integer.toString(shelf_no)});
		Log.d(TAG, "updateBookRelation:update order.:" + shelf_no);

		return true;
	}

	/**
	 * 本棚のから本削除
	 * @param prd_id
	 * @param shelf_id
	 * @return
	 */
	private boolean dellBookRelation( String prd_id, int shelf_id ) {

        Log.d(TAG, "dellBookRelation: shelf_id=" + shelf_id + "prd_id=" + prd_id);
        // Reads the shelf's relation row before rebuilding its list without the given id.
        Cursor cur = this.getRelationsByShelfID(shelf_id); // shelf_id と_id は同様
        if ( cur != null && cur.getCount() > 0){
            cur.moveToFirst();
            int shelf_id_now = cur.getInt(RELATION_NO_SHELFNO);
            String order_list_now = cur.getString(RELATION_NO_ORDER_LIST);
            if ( shelf_id_now != shelf_id ) {
                Log.e(TAG, "dsetBookRelation:err shelf id is not match.");
                return false;
            }
            cur.close();
            // 文字列検索でcontents idが存在するどうか確認
            int idx = order_list_now.indexOf(prd_id);
            if ( idx == -1 ) {
                Log.e(TAG, "dellBookRelation:err no book relation.");
                return true;
            }

            String new_order_list = "";
            int i;
            // Rebuilds the list from exact matches only: removing "b1" from "b3,b1,b2," gives
            // "b3,b2,".
            String[] arrlist = order_list_now.split(",");
            for(i=0; i < arrlist.length; i++) {
                String ls = arrlist[i];
                if ( ls.equals(prd_id)) {
                    Log.d(TAG, "dellBookRelation:delete book data.");
                    continue;
                }

                new_order_list += ls + ",";
            }

            int ol_length = new_order_list.length();
            // An empty rebuilt list deletes the relation row, so no shelf keeps a row with an
            // empty list.
            if ( ol_length < 1) {
                // 本の個数が0になる場合は本棚IDを削除する
                this.dellBookRelationByShelfId(shelf_id);
                return true;
            }


            ContentValues args = new ContentValues(1);
            args.put(RELATION_COL_ORDER_LIST, new_order_list);
            Log.d(TAG, "updateBookRelation:update order.:" + shelf_id + "list=" + new_order_list);
            db.update(RELATION_TABLE_NAME, args, RELATION_COL_SHELFNO + " = ?", new String[]{Integer.toString(shelf_id)});
            Log.d(TAG, "updateBookRelation:update order.:" + shelf_id);

            return false;


        } else {
            Log.e(TAG, "dellBookRelation:err no shelf data.");
            return false;
        }

	}

    /**
     * 本棚により本データを削除
     * @param shelf_id
     * @return
     */
    private boolean dellBookRelationByShelfId( int shelf_id ) {
        Log.d(TAG, "dellBookRelationByShelfId shelf_id:" + shelf_id);

        // The id is quoted as text; SQLite applies the column's INTEGER affinity to the compared
        // value, so '3' matches the stored 3.
        int del_stat = db.delete(RELATION_TABLE_NAME, RELATION_COL_SHELFNO + " = '" + shelf_id + "'", null);

        if ( del_stat > 0 ) {
            return true;
        }
        return false;

    }

    /**
     * 全本棚リレーションを検索して、contentsを削除
     * @param prd_id
     * @return
     */
    private boolean dellBookRelationByPrdId(String prd_id) {
        Log.d(TAG, "dellBookRelationByPrdId prd_id:" + prd_id);
        // リレーションデータから全体の本棚検索して削除
        HashMap<Integer, String[]> relation_hash = this.getAllRelationData();

        Set<Integer> k = relation_hash.keySet();
        for ( Iterator i = k.iterator() ; i.hasNext() ;) {
            int shelf_id = (Integer)i.next();
            String[] prd_ids = relation_hash.get(shelf_id);
            for ( int k2 = 0; k2 < prd_ids.length; k2++ ) {
                String ids = prd_ids[k2];

                if ( ids.equals(prd_id) ) {
                    Log.d(TAG, "delete relation data");
                    this.dellBookRelation(ids, shelf_id);
                }
            }
        }

        return true;
    }

    /**
     * 本と本棚の移動
     * @param prd_ids
     * @param move_from_id
     * @param move_to_id
     * @return
     */
	public boolean changeMultiBookRelation( ArrayList<String> prd_ids, int move_from_id, int move_to_id ) {
		// Delegates with update_id false.
		return this.changeMultiBookRelation( prd_ids, move_from_id, move_to_id, false);
	}

	public boolean changeMultiBookRelation( ArrayList<String> prd_ids, int move_from_id, int move_to_id, boolean update_id ) {

		// 移動 from -> to
        int pcnt = prd_ids.size();
        // Each id is removed from the source shelf and then prepended to the destination, so
        // moving [a, b] onto a shelf holding "c," gives "a,c," and then "b,a,c,".
        for (int i=0; i<pcnt; i++){
        	String prd_id = prd_ids.get(i);
    		// delete from book shelf
            this.dellBookRelation( prd_id, move_from_id );
    		// set to book shelf
            this.setBookRelation( prd_id, move_to_id, false );

        }

		return true;
	}

	// DB作成/更新用初期構造保持
	private class PapyDBHelper extends SQLiteOpenHelper {
		/**
		 * Kept so onCreate and onUpgrade can read string resources and write private files and
		 * preferences.
		 */
		private Context mContext;

		public PapyDBHelper(Context context) {
            // DB_VERSION is 2, so opening a version-1 database runs onUpgrade and a missing file
            // runs onCreate.
            super( context, DB_NAME, null, DB_VERSION );

			this.mContext = context;
		}

		// DB新規作成
		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps deleted shelf ids from being reused for new shelves.
			String s_sql =
				"CREATE TABLE "+
					SHELF_TABLE_NAME+" ("+
						SHELF_COL_ID +" INTEGER PRIMARY KEY  AUTOINCREMENT not null, "+
						SHELF_COL_NAME +" TEXT not null, "+
						SHELF_COL_REGIST_DATE +" DATE, "+
						SHELF_COL_SORT_NO +" INTEGER"+
					");";
			db.execSQL(s_sql);

			String b_sql =
				"CREATE TABLE "+
					BOOK_TABLE_NAME+" ("+
						BOOK_COL_ID +" TEXT PRIMARY KEY not null, "+
						BOOK_COL_TITLE +" String not null, "+
						BOOK_COL_EXT +" String, "+
						BOOK_COL_OPENLR +" INTEGER, "+
						BOOK_COL_MAXPAGE +" INTEGER, "+
						BOOK_COL_DESCRIPTION +" String, "+
						BOOK_COL_REGIST_DATE +" DATE, "+
						BOOK_COL_UPDATE_DATE +" DATE, "+
						BOOK_COL_NEW +" INTEGER, "+
						BOOK_COL_UID +" String, "+		// log in ユーザid
						BOOK_COL_RENTAL_END +" DATE"+	// レンタル期限
					 ");";

			db.execSQL(b_sql);

			// The primary key on the relation _id allows exactly one list row per shelf.
			String r_sql =
                "CREATE TABLE "+
                    RELATION_TABLE_NAME+" ( "+
                    RELATION_COL_SHELFNO +" INTEGER not null, "+
                    RELATION_COL_ORDER_LIST +" String not null, PRIMARY KEY ("+
                    RELATION_COL_SHELFNO +")"+
                ");";

			db.execSQL(r_sql);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ContentValues contentValues = new ContentValues(2);
			// On a fresh table these two inserts receive ids 1 and 2 with sort numbers 0 and 1; id
			// 1 is the shelf deleteShelfData never deletes and uses as the fallback.
			contentValues.put(SHELF_COL_NAME, mContext.getString(R.string.com_main_shelfname));
			contentValues.put(SHELF_COL_REGIST_DATE, sdf.format(new Date()));
			contentValues.put(SHELF_COL_SORT_NO, Integer.valueOf(0));

			db.insert(SHELF_TABLE_NAME, null, contentValues);


			ContentValues contentValues3 = new ContentValues(2);
			contentValues3.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
			contentValues3.put(SHELF_COL_REGIST_DATE, sdf.format(new Date()));
			contentValues3.put(SHELF_COL_SORT_NO, Integer.valueOf(1));

			db.insert(SHELF_TABLE_NAME, null, contentValues3);


			// Creates the user table and seeds the single row with _id 1 and empty values, the row
			// that getUserData and updateUserData address.
			String u_sql =
		                "CREATE TABLE "+
		                	USER_TABLE_NAME+" ("+
		                	USER_COL_ID +" INTEGER PRIMARY KEY  AUTOINCREMENT not null, "+
		                    USER_COL_MAIL +" TEXT, "+
		                    USER_COL_PASS +" TEXT, "+
		                    USER_COL_KEY +" TEXT, "+
		                    USER_COL_MAIL_SAVE +" INTERGER, "+
		                    USER_COL_PASS_SAVE +" INTERGER"+
		                 ");";

	        db.execSQL(u_sql);

	        ContentValues ContentVal = new ContentValues(6);
	        ContentVal.put(USER_COL_ID, Integer.valueOf(1));
	        ContentVal.put(USER_COL_MAIL, "");
	        ContentVal.put(USER_COL_PASS, "");
	        ContentVal.put(USER_COL_KEY, "");
	        ContentVal.put(USER_COL_MAIL_SAVE, Integer.valueOf(0));
	        ContentVal.put(USER_COL_PASS_SAVE, Integer.valueOf(0));

	        db.insert(USER_TABLE_NAME, null, ContentVal);


		}

		// DBバージョンアップ時の移行処理
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
			// Only an upgrade from version 1 does any work; other old versions pass through
			// unchanged.
			if(oldVersion==1){
				Log.d(TAG, "DB version up 1");

				try {
					// Writes the literal text to a private app file; any I/O failure is only
					// printed and the upgrade continues.
					FileOutputStream fos = mContext.openFileOutput("papy_app_ver_up", Context.MODE_PRIVATE);
					PrintWriter writer;
					writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
					writer.print("2.1.0");
					writer.close();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}




		        // Version 1 databases receive the second default shelf at sort number 1, matching
		        // what onCreate seeds.
		        ContentValues contentValues3 = new ContentValues(2);
		        contentValues3.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
		        contentValues3.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
		        contentValues3.put(SHELF_COL_SORT_NO, Integer.valueOf(1));

		        db.insert(SHELF_TABLE_NAME, null, contentValues3);


		        String u_sql =
		                "CREATE TABLE "+
		                	USER_TABLE_NAME+" ("+
		                	USER_COL_ID +" INTEGER PRIMARY KEY  AUTOINCREMENT not null, "+
		                    USER_COL_MAIL +" TEXT, "+
		                    USER_COL_PASS +" TEXT, "+
		                    USER_COL_KEY +" TEXT, "+
		                    USER_COL_MAIL_SAVE +" INTERGER, "+
		                    USER_COL_PASS_SAVE +" INTERGER"+
		                 ");";

		        db.execSQL(u_sql);

		        // The settings are read into loginSetting before the "papyLoginSetting"
		        // preferences are cleared, so the values are still available for the new user row
		        // below.
		        LoginSetting loginSetting = PapyLoginSettingManager.getSettingData(mContext);
		        SharedPreferences settingFile = mContext.getSharedPreferences("papyLoginSetting", Context.MODE_PRIVATE);
		        settingFile.edit().clear().commit();


		        String keyStr = loginSetting.getKeyStr();
		        // The save flags become 1 or 0, and the mail and password carry over only when
		        // their flag is set; otherwise empty strings are stored.
		        int idSave = loginSetting.getSaveId() ? 1 : 0;
		        int passSave = loginSetting.getSavePass() ? 1 : 0;
		        String id = idSave == 1 ? loginSetting.getIdEnc() : "";
		        String passwd = passSave == 1 ? loginSetting.getPassEnc() : "";

		        ContentValues contentValues = new ContentValues(6);
		        contentValues.put(USER_COL_ID, Integer.valueOf(1));
		        contentValues.put(USER_COL_MAIL, id);
		        contentValues.put(USER_COL_PASS, passwd);
		        contentValues.put(USER_COL_KEY, keyStr);
		        contentValues.put(USER_COL_MAIL_SAVE, idSave);
		        contentValues.put(USER_COL_PASS_SAVE, passSave);

		        // Inserts the migrated settings as the user row with _id 1, the row that
		        // getUserData reads and updateUserData overwrites.
		        db.insert(USER_TABLE_NAME, null, contentValues);

			}

		}
	}
}
