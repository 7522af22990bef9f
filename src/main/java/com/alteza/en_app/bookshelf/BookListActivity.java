/*
 * Lists the books held in the local database, each with its shelf name. Tapping a book opens it
 * after a rental-expiry check, and in edit mode a row button deletes the book. setBookDataManager
 * reads shelves, books and shelf-to-book relations into a BookDataManager and fills
 * book_data_array, which BookAdapter renders row by row. A tap goes through viewerStartCheckDialog
 * to startViewer. A deletion goes from the row button through showDeleteBookDialog to
 * deleteContents, which calls reloadData to rebuild the data and the adapter. flg_edit_mode is
 * shared by the tap listener, the adapter and the edit button, and it is read again on every
 * redraw.
 */
package com.alteza.en_app.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.bookdata.BookDataManager;
import com.alteza.en_app.data.bookdata.ShelfData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

//
//  書籍リスト画面アクティビティ
//
public class BookListActivity extends PapyBaseActivity {
    private static final String TAG = "BookListActivity";

    /**
     * Toggled by the edit button. While it is true, list taps are ignored and each row shows a
     * delete button.
     */
    private boolean	flg_edit_mode = false;

    private ListView  list_view;
    private Button button_back;
    private Button button_edit_book;
    /**
     * Replaced by reloadData, because each reload builds a new book list object.
     */
    BookAdapter book_adapter;


    /**
     * Filled by setBookDataManager in cursor order; list view positions index directly into it.
     */
    private ArrayList<BookData> book_data_array;
    /**
     * Product ids of epub and epubx books, rebuilt on each load.
     */
    private ArrayList<String>   book_data_array_epub;
    private BookDataManager book_data_manager;

    /**
     * Holds the most recently shown delete or limit-over dialog.
     */
    private AlertDialog last_AlertDlg = null;

    // ---------------------------------------------------
    // 画面の初期化
    // ---------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // -----------------------------
        // タイトルバーを無効とする
        // -----------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // -----------------------------
        // XMLのLayoutをviewにセット
        // -----------------------------
        setContentView(R.layout.activity_book_list);

        // -----------------------------
        // レイアウトからハンドルを取得
        // -----------------------------
        getViews();
        // Depends on getViews having run first, since it attaches listeners to the buttons that
        // getViews looks up.
        setListeners();

        // -----------------------------
        // 初期化
        // -----------------------------
        list_view = findViewById(R.id.BookList_ListView_main);

        // Must run before the adapter is built, because it creates the list the adapter wraps.
        setBookDataManager();

        // The layout id passed here is not used for rows; BookAdapter.getView inflates
        // listview_col_book itself.
        book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);
        list_view.setAdapter(book_adapter);

        setListViwListner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs; the list is not reloaded when the activity resumes.
        Log.d(TAG, "onResume");
    }

    // ----------------------------------------
    // レイアウトからハンドルを取得
    // ----------------------------------------
    private void getViews() {
        Log.d(TAG, "getViews");

        button_back = findViewById(R.id.BookList_Button_back);
        button_edit_book = findViewById(R.id.BookList_Button_edit);
    }

    // ----------------------------------------
    // ボタンクリックイベントのリスナー設定
    // ----------------------------------------
    private void setListeners() {
        Log.d(TAG, "setListeners");

        button_back.setOnClickListener(new BookListButtonClickListener());
        button_edit_book.setOnClickListener(new BookListButtonClickListener());
    }

    // ----------------------------------------
    // 表示の更新
    // ----------------------------------------
    private void updateView() {
        Log.d(TAG, "updateView");

        // Makes each visible row rerun getView, which picks up the current flg_edit_mode.
        book_adapter.notifyDataSetChanged();
        list_view.invalidate();
    }

    // ----------------------------------------
    // データ再取得および表示の更新
    // ----------------------------------------
    private void reloadData() {
        Log.d(TAG, "reloadData");
        // This call assigns a new list object to book_data_array, while the old adapter still
        // holds the previous list, so the adapter is recreated and set again.
        setBookDataManager();
        book_adapter = null;
        book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);
        list_view.setAdapter(book_adapter);

        setListViwListner();
        updateView();
    }

    // ---------------------------------------------------
    // リストViwのタップリスに設定
    // ---------------------------------------------------
    private boolean setListViwListner(){
        // The listener reads book_data_array at tap time, so it follows whichever list the latest
        // reload produced.
        Log.d(TAG, "setListViwListner");

        if(list_view == null) {
            return false;
        }

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> AdapterView, View view, int position, long id) {
                // In edit mode taps do nothing; deletion goes through the row's button instead.
                if( flg_edit_mode == false ) {
                    // ブックデータ取得
                    BookData book_data = book_data_array.get(position);

                    // 閲覧確認ダイアログを表示
                    viewerStartCheckDialog(book_data);
                }
            }
        });

        return true;
    }

    // ---------------------------------------------------
    // 書棚&書籍データのセットアップ
    // ---------------------------------------------------
    private boolean setBookDataManager() {
        // Returns false when either query yields a cursor with no columns. A table that has
        // columns but no rows passes the check and simply adds nothing.
        Log.d(TAG, "setBookDataManager");

        //-- DBオブジェクト作成
        PapyDBAdapter db_papy = new PapyDBAdapter(this);

        //-- DBオープン
        db_papy.open();

        //-- 書棚データリスト作成
        book_data_manager = new BookDataManager();

        //-- 書棚リスト取得
        Cursor c = db_papy.getAllShelfsSortOrder(true);
        // Tests the column count, not the row count.
        if( c.getColumnCount() < 1 ) {
            Log.e(TAG, "No Shelf Data...");
            return false;
        }

        //-- 書棚リストを書棚データリストに追加
        while (c.moveToNext()) {
            // Shelf cursor columns are, in order: 0 id, 1 name, 2 registration date, 3 sort id.
            int    shelf_id   = c.getInt(0);
            String shelf_name = c.getString(1);
            String regist_date = c.getString(2);
            int    sort_id    = c.getInt(3);

            book_data_manager.addBookShelf(shelf_id, shelf_name, regist_date, sort_id);
            Log.d(TAG, "shelf=" + shelf_id + "," + shelf_name + "," + regist_date + "," + sort_id);
        }
        c.close();

        //-- 書棚データソート
        book_data_manager.sortBookShelf();

        //-- 書籍リスト取得
        c = db_papy.getAllBooks();
        if( c.getColumnCount() < 1 ) {
            Log.w(TAG, "No Book Data...");
            return false;
        }

        // Fresh lists on every call, with an initial capacity of 100 entries.
        this.book_data_array = new ArrayList<>(100);
        this.book_data_array_epub = new ArrayList<>();

        //-- 書籍リストを書籍データリストに追加
        while (c.moveToNext()) {
            // Book cursor columns are read as 0 product id, 1 name and 2 type, then 3 openlr, 4
            // page count, 5 description, 6 registration date and 7 update date.
            String prd_id = c.getString(0);
            String prd_name = c.getString(1);
            String type     = c.getString(2);

            if( type.equals("epub") || type.equals("epubx") ) {
                this.book_data_array_epub.add(prd_id);
            }

            int    openlr = c.getInt(3);
            int    page_max = c.getInt(4);
            String description = c.getString(5);
            String regist_date = c.getString(6);
            String update_date = c.getString(7);
            // Column 10 is the rental end time, read ahead of columns 8 and 9. The new-book flag
            // counts as new only when its value is 1.
            String rental_end_time = c.getString(10);
            boolean flg_new = (c.getInt(8) == 1 ? true : false);
            String user_id = c.getString(9);

            book_data_manager.addBook(prd_id, prd_name, type, openlr, page_max, description, regist_date, update_date, flg_new, user_id, rental_end_time);

            // The row list takes the manager's record for this id, so list order follows cursor
            // order.
            BookData book_data = book_data_manager.getBookData(prd_id);
            book_data_array.add(book_data);
        }

        Log.d(TAG, "koko " + book_data_array_epub);
        c.close();

        book_data_manager.sortBookShelf();

        PapyDataManager data_manager = new PapyDataManager();

        //-- 関連データを全取得
        HashMap<Integer, String[]> relation_datas = data_manager.getAllRelationData(db_papy);

        //-- 各書棚毎に関連データを取得し書籍データ内の書棚データを最新の状態にする
        for (Integer shelf_id : relation_datas.keySet()) {

            // Numbering restarts for each shelf and counts only non-empty ids. For example, for A,
            // an empty id and then B on one shelf, A gets 1 and B gets 2.
            int sort_id = 0;
            String[] book_relations = relation_datas.get(shelf_id);

            for (int i = 0; i < book_relations.length; i++) {
                String prd_id = book_relations[i];

                if( prd_id.length() < 1 ) {
                    continue;
                }


                sort_id++;

                Log.d(TAG, "relation=" + prd_id + "," + shelf_id + "," + sort_id);

                // Records the book's position within that shelf in the manager.
                book_data_manager.setBookSort(shelf_id, prd_id, sort_id);
            }

        }

        db_papy.close();
        return true;
    }

    //削除確認ダイアログ
    private void showDeleteBookDialog(final BookData book_data) {
        Log.d(TAG, "showDeleteBookDialog:OK:id=" + book_data.getPrdID());

        // ダイアログの設定
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(BookListActivity.this,
                R.style.MyAlertDialogStyle);

        alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
        alertDlg.setMessage(getString(R.string.pg_dialog_deletebook, book_data.getTitle()));
        // OK deletes only when the product id is non-empty; Cancel only logs.
        alertDlg.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OKがクリックされた時の処理
                        if(book_data.getPrdID() != null && book_data.getPrdID().length() > 0) {
                            Log.d(TAG, "delete contents:id=" + book_data.getPrdID());
                            deleteContents(book_data.getPrdID());
                        } else {
                            Log.e(TAG, "delete contents id is null.");
                        }
                    }
                });
        alertDlg.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelがクリックされた時の処理
                        Log.d(TAG, "canceled::delete contents:id=" + book_data.getPrdID());
                    }
                });

        // Back cancels the dialog without deleting anything.
        alertDlg.setCancelable(true);
        // ダイアログの作成
        last_AlertDlg = alertDlg.create();
        last_AlertDlg.show();

        // Recolors the platform title divider after show, once the dialog's views exist; the
        // lookup may find no view, hence the null check.
        Resources res = getResources();
        int resourceId = res.getIdentifier("titleDivider", "id", "android");
        View divider = last_AlertDlg.findViewById(resourceId);
        if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));

    }

    //削除
    private void deleteContents(String prd_id) {

        // Uses the application context for the database and the delete call, then reloads the
        // screen.
        Log.d(TAG, "delete contents:id=" + prd_id);

        //-- DBオブジェクト作成
        PapyDBAdapter db_papy = new PapyDBAdapter(getApplicationContext());
        //-- DBオープン
        db_papy.open();

        // 本棚コンテンツ削除(空になった本棚削除も同時に行う)
        PapyDataManager data_manager = new PapyDataManager();
        data_manager.deleteBook(getApplicationContext(), db_papy, prd_id);
        db_papy.close();
        // Rereads everything from the database instead of removing a single row, because the
        // delete can also remove a shelf that became empty.
        reloadData();
    }

    //閲覧確認ダイアログ
    private void viewerStartCheckDialog(final BookData book_data) {

        Log.d(TAG, "viewerStartCheckDialog:id=" + book_data.getPrdID());

        // ダイアログの設定
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(BookListActivity.this,
                R.style.MyAlertDialogStyle);

        // Reading is allowed unless the rental has expired.
        boolean flg_confirm = true;

        //--
        long limit_time = book_data.getRentalEndTime2();
        // Current time in whole seconds, for comparison with the rental end value.
        long cur_time = System.currentTimeMillis() / 1000;

        Log.d(TAG, "limit_time:" + limit_time);
        // A limit of exactly 9999 skips the expiry check. Otherwise the book counts as expired
        // only when the current second is strictly past the limit: with a limit of 1000, time 1000
        // still opens the book, while time 1001 shows the limit-over dialog.
        if( limit_time != 9999 ) {
            if (cur_time > limit_time) {
                flg_confirm = false;
                Log.d(TAG, "limit over:" + cur_time + ">" + limit_time);
            }
        }

        if( flg_confirm ) {
            alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
            alertDlg.setMessage(getString(R.string.pg_dialog_readbook, book_data.getTitle()));
            alertDlg.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OKがクリックされた時の処理
                            startViewer(book_data);
                        }
                    });
            alertDlg.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelがクリックされた時の処理
                        }
                    });
            // ダイアログの作成
            AlertDialog alertDialog = alertDlg.create();
            alertDialog.show();

        } else {

            // An expired book gets a message with its title and end date, and only an OK button,
            // which closes the dialog.
            alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
            alertDlg.setMessage(getString(R.string.pg_dialog_limit_over, book_data.getTitle(), book_data.getRentalEndDev()));
            alertDlg.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OKがクリックされた時の処理

                        }
                    });

            // ダイアログの作成
            last_AlertDlg = alertDlg.create();
            last_AlertDlg.show();

            Resources res = getResources();
            int resourceId = res.getIdentifier("titleDivider", "id", "android");
            View divider = last_AlertDlg.findViewById(resourceId);
            if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));

        }
    }

    // ---------------------------------------------------
    // ビューワー起動
    // ---------------------------------------------------
    private void startViewer(BookData book_data) {
        // Opening is delegated to PapyViewerManager, with this activity as the context.
        Log.d(TAG, "startViewer:id=" + book_data.getPrdID());
        PapyViewerManager viewerManager = new PapyViewerManager();
        viewerManager.startViewer(this, book_data);
    }

    //--------------------------------------------
    // 書籍データを画面に表示するためのアダプターなんだと思う
    //--------------------------------------------
    private class BookAdapter extends ArrayAdapter<BookData> {
        private LayoutInflater inflater;
        /**
         * The same list object that was passed to the superclass; both getView and the delete
         * handler read through it.
         */
        ArrayList<BookData> items;

        //コンストラクタ
        public BookAdapter(Context context, int text_view_resource_id, ArrayList<BookData> items) {
            super(context, text_view_resource_id, items);

            //-- 書籍リストを保存
            this.items = items;

            //-- Viewの取得のためにInflaterオブジェクトの取得
            //-- Inflaters are used to explicitly "inflate" a ViewGroup into the appropriate View xml
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        //---------------------------------------
        // View取得
        // position は書籍の番号と同じだと思う
        // inflateは、ViewGroupレイアウトに明記的にViewを膨らます（のばす？）
        //---------------------------------------
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookViewholder holder;
            // Reuses a recycled row only when it carries a holder tag; otherwise it inflates a new
            // row and caches its child views in a holder.
            if (convertView == null || convertView.getTag() == null) {
                holder = new BookViewholder();
                convertView = this.inflater.inflate(R.layout.listview_col_book, null);

                //-- 書籍名称
                holder.book_name = (TextView) convertView.findViewById(R.id.ListViewColBook_TextView_book_name);
                //-- 棚名称
                holder.shelf_name = (TextView) convertView.findViewById(R.id.ListViewColBook_TextView_shelf_name);
                //-- 書籍削除ボタン
                holder.button_del = (Button) convertView.findViewById(R.id.ListViewColBook_Button_del);

                convertView.setTag(holder);
            } else {
                holder = (BookViewholder) convertView.getTag();
            }
            if (this.items != null) {
                if (this.items.size() >= position) {

                    // args positionに対応した位置の書籍情報を取得
                    BookData book_data = this.items.get(position);

                    if (book_data != null ) {
                        if (flg_edit_mode == true) {
                            holder.button_del.setVisibility(View.VISIBLE);
                            // The row index is stored in the button's tag and read back on click.
                            // getView rewrites the tag each time a recycled row is rebound, so the
                            // click targets the book the row currently shows.
                            holder.button_del.setTag(position);
                            holder.button_del.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int position = Integer.parseInt(v.getTag().toString());
                                    BookData book_data = BookAdapter.this.items.get(position);
                                    showDeleteBookDialog(book_data);
                                }
                            });

                        } else {
                            // INVISIBLE keeps the button's space, so rows keep their layout when
                            // edit mode toggles.
                            holder.button_del.setVisibility(View.INVISIBLE);
                        }

                        if (holder.book_name != null) {
                            holder.book_name.setText(book_data.getTitle());
                        }

                        if (holder.shelf_name != null) {
                            // A book with no shelf shows the unknown-name string and logs an
                            // error.
                            ShelfData shelf_data = book_data_manager.getOneShelfDataByPrdId(book_data.getPrdID());
                            String shelf_name = getString(R.string.pg_booklist_unknown_book_name);
                            if (shelf_data != null) {
                                shelf_name = shelf_data.getShelfName();
                            } else {
                                Log.e(TAG, "shelf name is nothing.");
                            }
                            holder.shelf_name.setText(shelf_name);
                        }
                    }
                }
            }
            return convertView;
        }
    }

    //--------------------------------------------
    // リストViw表示用ビューホルダー
    //--------------------------------------------
    private static class BookViewholder {
        TextView book_name;
        TextView shelf_name;
        Button button_del;
    }

    //--------------------------------------------
    // ボタンイベントリスナー
    //--------------------------------------------
    private class BookListButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Back finishes the activity. Edit toggles the mode, swaps the button label and
            // redraws the rows.
            if (v.getId() == R.id.BookList_Button_back) {
                finish();
            } else if (v.getId() == R.id.BookList_Button_edit) {
                flg_edit_mode = !flg_edit_mode;
                if( flg_edit_mode == true ) {
                    button_edit_book.setText(getString(R.string.pg_booklist_exit_edit_mode));
                } else {
                    button_edit_book.setText(getString(R.string.pg_booklist_edit_mode));
                }
                updateView();
            }
        }
    }

}
