/*
 * Shows the bookshelves stored in the database as a list and returns the chosen shelf to the
 * caller, or moves a set of checked books onto a tapped shelf. The mode is fixed in onCreate from
 * the intent: a non-empty comma-separated book id extra turns on book-move mode, which hides the
 * add and edit buttons. Otherwise a row tap returns that shelf's sort number, and the edit button
 * toggles edit mode, where rows show rename, up, down and delete buttons. Each database change
 * opens db_adapter, writes, calls reloadShelfData to rebuild book_data_manager and a new
 * ShelfAdapter, then closes it. Rows carry a ShelfViewholder tag whose shelf_id the item click
 * reads.
 */
package com.alteza.en_app.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.bookdata.BookDataManager;
import com.alteza.en_app.data.bookdata.ShelfData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.sqlite.PapyDBManager;

import java.util.ArrayList;

/**
 * 本棚設定begin.
 *
 */
public class BookshelfListActivity extends PapyBaseActivity {
	/**
	 * Log tag, taken from the class's simple name.
	 */
	private static final String TAG = BookshelfListActivity.class.getSimpleName();
	
    /**
     * Intent extra key for the int id of the shelf the caller is showing. It defaults to 1 when
     * absent, marks that shelf's row with a check image, and is the source shelf when books are
     * moved.
     */
    public static final String INTENT_KEY_SHELF_ID = "shelf_id";
    /**
     * Intent extra key for the comma-separated book ids to move. A non-empty value switches the
     * screen into book-move mode.
     */
    public static final String INTENT_KEY_CHECKED_ITEM_LIST = "checked_item";

	private ListView list_view;
	private Button button_back;
	private Button button_add_shelf;
	private Button button_edit_shelf;
	private TextView text_page_title;
	
	/**
	 * Holds the most recent dialog from any helper here. Each helper overwrites it, then uses it
	 * to look up the title divider.
	 */
	private AlertDialog list_alertDlg = null;
	
	/**
	 * Replaced by a new manager on every setBookShelfdata call, so it always holds the list from
	 * the last database read.
	 */
	private BookDataManager book_data_manager;
	
	/**
	 * A new adapter is built on every reload rather than refilled.
	 */
	private ShelfAdapter shelf_adapter;
	
	/**
	 * Kept closed between uses. Every caller wraps its database work, including reloads, in open()
	 * and close().
	 */
	private PapyDBAdapter db_adapter;
	
	/**
	 * While true, rows show their edit controls and a plain row tap is ignored. The edit button
	 * toggles it; the back button and back key clear it.
	 */
	private boolean flg_edit_mode = false;
	
	/**
	 * Set only in onCreate, from whether any checked book ids arrived.
	 */
	private boolean flg_book_move_mode = false;
	private ArrayList<String> checked_item_array;
	/**
	 * Shelf id from the intent, with the same default of 1 used in onCreate.
	 */
	private int first_shelf_id = 1;
	
	/**
	 * Spinner shown while checked books are moved to another shelf.
	 */
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bookshelf_list);
		
        Intent priIntent = getIntent();
        // When the extra is missing, shelf 1 is treated as the current shelf.
        first_shelf_id = priIntent.getIntExtra(INTENT_KEY_SHELF_ID, 1);
        
        String checked_id = priIntent.getStringExtra(INTENT_KEY_CHECKED_ITEM_LIST);
        if (checked_id == null) {
            checked_id = "";
        }
        // The capacity of 50 is only an initial size; the list grows as needed.
        checked_item_array = new ArrayList<String>(50);
        // A null or empty extra leaves the list empty. Otherwise the extra is split on commas and
        // each piece is kept as a book id string.
        if (checked_id.length() > 0) {
            String[] stmp =  checked_id.split(",");
            for (int i = 0; i < stmp.length; i++) {
                checked_item_array.add(stmp[i]);
                // Example: an extra of "12,40" yields two entries, "12" and "40", which also makes
                // book-move mode true below.
                Log.d(TAG, "checked_id=" + stmp[i]);
            }
        }
        // Book-move mode is on exactly when at least one id was parsed.
        flg_book_move_mode = false;
        if (checked_item_array.size() > 0) {
            flg_book_move_mode = true;
        }

        // Must run after flg_book_move_mode is set, because setViews hides buttons according to
        // it.
        setViews();
        setListeners();

        list_view = (ListView)findViewById(R.id.EditShelf_ListView_main);

        // The adapter is opened only for the initial read and closed right after.
        db_adapter = new PapyDBAdapter(BookshelfListActivity.this);
        db_adapter.open();

        // On failure an error dialog whose OK finishes the activity is shown, and the early return
        // leaves the list without an adapter or click listener.
        if (setBookShelfdata() == false) {
            db_adapter.close();
        	showAleartFinishDialog(getString(R.string.pg_dialog_error), getString(R.string.err_msg_no_bookshelf_info));
        	return;
        }
        db_adapter.close();

        // アダプタの設定
        shelf_adapter = new ShelfAdapter(
        		this, 
        		R.layout.activity_bookshelf_list,
        		getShelfListData());

        // リストビューに表示
        list_view.setAdapter(shelf_adapter);

        // Installs the row click handling and registers the list for long-press handling.
        setListViwListner();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 画面部品を設定する.
	 */
	private void setViews(){
		// Binds the header views that setListeners and change_edit_mode_view use later.
		button_back = (Button)findViewById(R.id.EditShelf_Button_back);
		button_add_shelf = (Button)findViewById(R.id.EditShelf_Button_add_shelf);
		button_edit_shelf = (Button)findViewById(R.id.EditShelf_Button_edit);
		text_page_title = (TextView)findViewById(R.id.EditShelf_Text_title);
		
		// In book-move mode, the add and edit buttons are hidden, so edit mode cannot be entered,
		// and the title changes to the move-to-shelf text.
		if (flg_book_move_mode == true) {
    		button_add_shelf.setVisibility(View.INVISIBLE);
    		button_edit_shelf.setVisibility(View.INVISIBLE);
    		text_page_title.setText(getString(R.string.bookshelf_list_ch_mv_shelf));
    	}
		return;
	}
	
	//*********************************************************************************************
	// * onKeyDown()
	// *              < Override >
	// * @param keyCode キーコード
	// * @param event 入力イベント
	// * @return
	// *********************************************************************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        
		// Only the back key is handled here. Other keys return false without calling super.
		switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:         // バックキー
		        
		    // Back first leaves edit mode and redraws the rows. It finishes only when not editing,
		    // and sets no result in that case.
		    if (flg_edit_mode == true) {
		    	flg_edit_mode = false;
		    	change_edit_mode_view();
		    	updateView();
		    } else {
		    	finish();
		    }
		    // Returning true marks the back key as consumed.
		    return true;                    // これ以上処理を行わない
		    
		    default:
		    // 何もしない
		    break;
		}
		return false;
	}
	
	/**
	 * 画面部品のリスナーを設定する.
	 */
	private void setListeners(){
		// Each button gets its own listener instance; onClick tells them apart by view id.
		button_back.setOnClickListener(new EditShelfButtonClickListener());
		button_add_shelf.setOnClickListener(new EditShelfButtonClickListener());
		button_edit_shelf.setOnClickListener(new EditShelfButtonClickListener());
	}
	
	//*********************************************************************************************
	// *
	// * <処理内容>
	// * 		 ・ボタンクリック時のリスナー
	// *
	// *********************************************************************************************
	private class EditShelfButtonClickListener implements View.OnClickListener {
		
		//*****************************************************************************************
		// * onClick()
		// *              < Override >
		// * @param v ビュー
		// *****************************************************************************************
		@Override
		public void onClick(View v) {
		    
		    // 戻るボタン
		    if(v.getId() == R.id.EditShelf_Button_back) {  
		    	// Behaves like the back key: leave edit mode if active, otherwise finish.
		    	if (flg_edit_mode == true) {
			    	flg_edit_mode = false;
			    	change_edit_mode_view();
			    	updateView();
			    } else {
			    	finish();
			    }
		    
		    // 本棚を追加するボタン
		    } else if (v.getId() == R.id.EditShelf_Button_add_shelf) {
		    	EditText shelf_name_text = new EditText(v.getContext());
		    	// Suggested name used both as the input hint and as the name when the user enters
		    	// nothing.
		    	final String tmp_shelf_name = book_data_manager.getTmpShelfName(getApplicationContext());
		    	
		        // 50件制限を越えていたらin error dialog
		        if (book_data_manager.getShelfNum() >= PapylessCommClass.MAX_SHELF_NUM){
		            // Once the shelf count reaches MAX_SHELF_NUM, only this notice is shown, and
		            // the return skips the add dialog. The count comes from book_data_manager as
		            // of the last reload.
		            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.MyAlertDialogStyle);
		            builder.setTitle(getString(R.string.pg_dialog_confirm));
		            builder.setMessage(getString(R.string.pg_dialog_shelf_limit_over, String.valueOf(PapylessCommClass.MAX_SHELF_NUM)));
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	return;
		                }});
		            list_alertDlg = builder.create();
		            list_alertDlg.show();
		            Resources res = getResources();
					// Looks up the platform's title divider by name to recolor it. Some themes
					// have no such view, so the lookup can yield null and is checked.
					int dividerId = res.getIdentifier("titleDivider", "id", "android");
					View divider = list_alertDlg.findViewById(dividerId);
					if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		            return;
		        }
		    	shelf_name_text.setHint(tmp_shelf_name);
		    	
		        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.MyAlertDialogStyle)
		                .setIcon(android.R.drawable.ic_dialog_info)
		                .setTitle(getString(R.string.shelflist_add_shelf))
		                .setView(shelf_name_text)
		                .setPositiveButton( "OK", 
		                     new DialogInterface.OnClickListener() {
		                         public void onClick(DialogInterface dialog, int whichButton) {
		                        	 // Empty input falls back to the suggested name. This path
		                        	 // applies no length cap, unlike the rename dialog.
		                        	 String tmp_name = tmp_shelf_name;
		                             String inputText = shelf_name_text.getText().toString();
		                             if(inputText.length() >= 1){
		                            	 tmp_name = inputText;
		                             }
		                             Log.d(TAG, "new shelf_name="+tmp_name);
		                             // The adapter must stay open through reloadShelfData, because
		                             // the reload queries it before close() runs.
		                             db_adapter.open();
		                             db_adapter.setNewShelfData(tmp_name);
		                             reloadShelfData();
		                             db_adapter.close();
		                         }
		                     });
		        builder.setNegativeButton(getString(R.string.pg_dialog_cancel),
		             new DialogInterface.OnClickListener() {
		                 @Override
		                 public void onClick(DialogInterface dialog, int which) {
		                 }
		             });
		        list_alertDlg = builder.create();
		        list_alertDlg.show();
		        Resources res = getResources();
				int dividerId = res.getIdentifier("titleDivider", "id", "android");
				View divider = list_alertDlg.findViewById(dividerId);
				if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		        
		    } else if(v.getId() == R.id.EditShelf_Button_edit) {  
		    	// Toggles edit mode, relabels the button, and has the adapter rebind rows so their
		    	// control visibility follows the new flag.
		    	flg_edit_mode = !flg_edit_mode;
		    	change_edit_mode_view();
		    	updateView();
		    }
		}
	}
	
	private void change_edit_mode_view() {
		// The button label shows the action the next tap will take: end editing or start editing.
		if (flg_edit_mode == true) {
			 button_edit_shelf.setText(getString(R.string.shelf_end_edit_mode));
		} else {
			button_edit_shelf.setText(getString(R.string.shelflist_edit));
		}
	}
	
	private void startWaitDialog() {
        // A new spinner is built only when none is currently showing, so repeated calls do not
        // stack dialogs.
        if ((dialog == null) || !dialog.isShowing()) {
            dialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            dialog.setTitle(getString(R.string.bookshelf_list_move_book_title));
            dialog.setMessage(getString(R.string.bookshelf_list_move_book_body));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss it while books are being moved.
            dialog.setCancelable(false);
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.show();
        }
    }

    private void stopDialog() {
        // Expects startWaitDialog to have run first, because dialog is dereferenced without a null
        // check.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
	
	//*********************************************************************************************
	// * setListViwListner()
	// *
	// * <処理内容>
	// *      ・リストビューの要素のクリックリスナー
	// * @return 
	// *********************************************************************************************
	private boolean setListViwListner () {
		
		// Returns false without installing anything when the list view was not found.
		if (list_view == null) {
			return false;
		}
		
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override   // リスト要素選択時処理
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListViewから選択されたViewの「ShelfViewholder」を取得
                ShelfViewholder holder = (ShelfViewholder)view.getTag();
                // The shelf id comes from the holder, which getView refreshes on every bind, so
                // recycled rows report their current shelf.
                int select_shelf_no = holder.shelf_id;
                // In book-move mode, a tap on any row, including the current shelf, moves the
                // books and then closes the screen.
                if (flg_book_move_mode == true) {
                	// move book logic here.
                	if (checked_item_array.size() > 0) {
                   	 	// The move runs synchronously on the main thread between showing and
                   	 	// dismissing the spinner.
                   	 	startWaitDialog();
                   	 	db_adapter.open();
                   	 	// Moves every checked book id from the shelf given in the intent to the
                   	 	// tapped shelf.
                   	 	db_adapter.changeMultiBookRelation(checked_item_array, first_shelf_id, select_shelf_no);
                   	 	db_adapter.close();
                   	 	stopDialog();
                	}
                	Intent retIntent = new Intent();
	                // Here the result carries the row position. In normal mode, moveToShelf
	                // returns the shelf's stored sort number instead.
	                retIntent.putExtra("sort_no", position);
	                BookshelfListActivity.this.setResult(Activity.RESULT_OK, retIntent);
	                BookshelfListActivity.this.finish();
                } else {
                	// Outside both modes, a tap returns the chosen shelf. In edit mode, taps on
                	// the row itself do nothing.
                	if (flg_edit_mode != true) {
                		moveToShelf(position, select_shelf_no);
                	}
                }
            }
        });

        // コンテキスト（長押し）メニューの設定
        registerForContextMenu(list_view);
        // Reports that the listener and context-menu registration were installed.
        return true;
	}
	
   /**
    * Needs db_adapter open, since setBookShelfdata queries it; every caller opens before the call
    * and closes after it.
    */
   private void reloadShelfData () {
       // On a failed read, the same finishing error dialog as onCreate is shown, and the old
       // adapter stays on the list.
       if (setBookShelfdata() == false) {
    	   showAleartFinishDialog(getString(R.string.pg_dialog_error), getString(R.string.err_msg_no_bookshelf_info));
           return;
       }

       // アダプタの設定
       shelf_adapter = new ShelfAdapter(
        		this, 
        		R.layout.activity_bookshelf_list,
        		getShelfListData());

       // リストビューに表示
       list_view.setAdapter(shelf_adapter);

       // Re-installs the row click listener, replacing the previous one, and registers the context
       // menu again.
       setListViwListner();
	}
   
   //********************************************************************************************
 	// * updateView()
 	// *
 	// * <処理内容>
 	// *          ・部品の更新
 	// *
 	// *********************************************************************************************
 	private void updateView () {
 		
 		// Makes the list call getView again, so each row re-evaluates its buttons against
 		// flg_edit_mode. The data is not re-read.
 		shelf_adapter.notifyDataSetChanged();
 		list_view.invalidate();
       
 		return;
 	}
	
	/**
	 * DBのshelfデータを元にbook_data_managerの本棚ArrayListを作成する。
	 * 取得したデータにはソートをかける。
	 * @return true 成功
	 * @return false 失敗
	 */
	private boolean setBookShelfdata() {
		
		// BookshelfDataのインスタンスを生成する
		book_data_manager = new BookDataManager();
		
		// DBから取得するshelf情報の格納先
		int db_shelf_no = 0;
		// These locals hold one cursor row at a time before it is handed to the manager.
		String db_shelf_name = "";
		String date_time = "";
		int sort_no = 0;

		// DBからShelf情報を取得する
		Cursor shelf_C = db_adapter.getAllShelfs();

        // Shelf情報が取れなかったらエラー
        if(shelf_C.getColumnCount() < 1){
        	// The check is on column count, not row count. A query with columns but no rows passes
        	// and yields an empty shelf list.
        	Log.e(TAG, "Error::No Shelf Data.");
        	return false;
        }
        
        // Columns are read by position: 0 shelf number, 1 name, 2 date-time, 3 sort number. This
        // must match the column order of getAllShelfs.
        while(shelf_C.moveToNext()) {

        	db_shelf_no = shelf_C.getInt(0);
        	db_shelf_name = shelf_C.getString(1);
        	date_time = shelf_C.getString(2);
        	sort_no = shelf_C.getInt(3);
        	Log.d(TAG, "shelf="+db_shelf_no+"," + db_shelf_name + "," + date_time + "," + sort_no);
        	

        	book_data_manager.addBookShelf(db_shelf_no, db_shelf_name, date_time, sort_no);
        }
        
        // The cursor is closed before sorting, since all its rows have already been copied into
        // the manager.
        shelf_C.close();
        
        // Row order on screen comes from this sort, not from the query order.
        book_data_manager.sortBookShelf();

		// true means the shelf list was rebuilt, even if it is empty.
		return true;
	}
	
	/**
	 * book_data_managerから本棚リストを取得する。
	 * @return shelf_data_array の参照
	 */
	private ArrayList<ShelfData> getShelfListData(){
		
			// Returns the manager's own list, so the adapter and the manager share one list
			// instance.
			return book_data_manager.getShelfArray();
	}
	
	/**
	 * 本棚リストのアダプター
	 */
	private class ShelfAdapter extends ArrayAdapter<ShelfData> {

		/**
		 * Inflater for the row layout, obtained from the context in the constructor.
		 */
		private LayoutInflater inflater;
		/**
		 * The same list passed to super; getView and the button listeners index into it.
		 */
		private ArrayList<ShelfData> items;
		
		/**
		 * @param context
		 * @param resource
		 * @param items
		 */
		public ShelfAdapter(Context context, int resource, ArrayList<ShelfData> items) {
			// The resource passed here is not used for rows, because getView inflates its own row
			// layout without calling super.
			super(context, resource, items);
			this.items = items;
			// LayoutInflaterの取得
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * @param context
		 * @param resource
		 * @param textViewResourceId
		 * @param items
		 */
		public ShelfAdapter(Context context, int resource, int textViewResourceId, ArrayList<ShelfData> items) {
			// Same setup as the first constructor, plus the text view id handed to the
			// ArrayAdapter superclass.
			super(context, resource, textViewResourceId, items);
			this.items = items;
			// LayoutInflaterの取得
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * ＜処理＞
		 *    ・リストビューを作成し表示する。
		 *
		 * @param position 位置
		 * @param convertView 以前のビュー
		 * @param parent 親ビュー
		 * @return 行のビュー
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ShelfViewholder holder;

			// convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
			if (null == convertView) {
				// A holder is created only for newly inflated rows. Recycled rows get theirs back
				// from the view tag.
				holder = new ShelfViewholder();

				// リストレイアウト用のXMLからViewを作る処理
				convertView = inflater.inflate(R.layout.listview_col_bookshelf, null);

				// リストレイアウト内の部品を保持する為のオブジェクト
				holder.shelf_name = (TextView)convertView.findViewById(R.id.ListViewColShelf_Text_title);
				holder.button_dummy = (Button)convertView.findViewById(R.id.ListViewColShelf_Button_dummy);
				holder.button_change = (Button)convertView.findViewById(R.id.ListViewColShelf_Button_change_name);
				holder.button_up = (Button)convertView.findViewById(R.id.ListViewColShelf_Button_order_up);
				holder.button_down = (Button)convertView.findViewById(R.id.ListViewColShelf_Button_order_down);
				holder.button_del = (Button)convertView.findViewById(R.id.ListViewColShelf_Button_del);
				holder.check_image = (ImageView)convertView.findViewById(R.id.ListViewColShelf_Image_check);
				holder.linear_layout_second = (LinearLayout)convertView.findViewById(R.id.ListViewColShelf_linearLayout_second);


				// view にホルダーをタグする
				convertView.setTag(holder);

			}
			else {
				// 既存オブジェクトを利用
				holder = (ShelfViewholder)convertView.getTag();
			}
			
			// Guard checks run before binding. If they return early, the row keeps whatever it
			// showed before.
			if(items == null ) return convertView;
			if(items.size() < position) return convertView;

			// テキストビューに本棚名を設定
			final ShelfData p = items.get(position);
			if (p != null) {
				// Refreshed on every bind, because a recycled row may now show a different shelf.
				holder.shelf_id = p.getShelfNo();
				if (holder.shelf_name != null) {
					holder.shelf_name.setText(p.getShelfName());
				}
			    if (holder.button_del != null) {
					// The position is stored on the button, so one listener can find its row when
					// clicked, even after the view is recycled.
					holder.button_del.setTag(position);
			    	// Row 0, the first shelf after sorting, never offers delete. Other rows offer
			    	// it only in edit mode, and the listener is attached only when the button is
			    	// visible.
			    	if ((position == 0) || (flg_edit_mode == false)){
			    		holder.button_del.setVisibility(View.INVISIBLE);
			    	} else {
			    		holder.button_del.setVisibility(View.VISIBLE);
			    		holder.button_del.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								int sel_num = (Integer)view.getTag();
								// The shelf is taken from items at click time using the tagged
								// position, then passed to the confirmation dialog.
								ShelfData del_shelf_data = items.get(sel_num);
								showDeleteShelfDialog(del_shelf_data);
							}
						});
			    	}
			    }
			    
			    // The dummy button is always hidden.
			    holder.button_dummy.setVisibility(View.INVISIBLE);
				

			    // The check mark marks the shelf the caller came from, but only outside edit mode.
			    if ((p.getShelfNo() == first_shelf_id) && (flg_edit_mode == false)) {
			    	holder.check_image.setVisibility(View.VISIBLE);
			    } else {
			    	holder.check_image.setVisibility(View.INVISIBLE);
			    }

			    // The second button row is removed from layout (GONE) for row 0 and whenever edit
			    // mode is off.
			    if ((position == 0) || (flg_edit_mode == false)) {
			    	holder.linear_layout_second.setVisibility(View.GONE);
			    } else {
			    	holder.linear_layout_second.setVisibility(View.VISIBLE);
			    }
			    
			    if (holder.button_change != null) {
					holder.button_change.setTag(position);
			    	// Rename follows the same rule as delete: hidden for row 0 and outside edit
			    	// mode.
			    	if ((position == 0) || (flg_edit_mode == false)){
			    		holder.button_change.setVisibility(View.GONE);
			    	} else {
			    		holder.button_change.setVisibility(View.VISIBLE);
			    		holder.button_change.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								Log.d(TAG, "change");
								int sel_num = (Integer)view.getTag();
								ShelfData q = items.get(sel_num);
								int sel_no = q.getShelfNo();
								// Passes the shelf number, not the position; the dialog looks the
								// shelf up again in book_data_manager.
								showEditShelfNameDialog(sel_no);
							}
						});
			    	}
			    }
			    
			    if (holder.button_up != null) {
					holder.button_up.setTag(position);
			    	// Up is hidden on rows 0 and 1, so no shelf can move above row 0. Example: the
			    	// row at position 2 can move up to position 1, but position 1 cannot move into
			    	// 0.
			    	if ((position == 0) || (position == 1) || (flg_edit_mode == false)){
			    		holder.button_up.setVisibility(View.GONE);
			    	} else {
			    		holder.button_up.setVisibility(View.VISIBLE);
			    		holder.button_up.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								Log.d(TAG, "up shelf order");
								int sel_num = (Integer)view.getTag();
								ShelfData q = items.get(sel_num);
								int sel_no = q.getShelfNo();
								// Open, reorder, then reload, which builds a new adapter, and
								// close last, because the reload reads the database.
								db_adapter.open();
								PapyDBManager db_mng = new PapyDBManager();
								db_mng.upShelfOrder(db_adapter, sel_no);
								reloadShelfData();
								db_adapter.close();
							}
						});
			    	}
			    }
			    
			    if (holder.button_down != null) {
					holder.button_down.setTag(position);
			    	// Down is hidden on row 0 and on the last row. Example: with 5 shelves, only
			    	// positions 1 to 3 show down.
			    	if ((position == 0) || (position == (items.size()-1)) || (flg_edit_mode == false)){
			    		holder.button_down.setVisibility(View.GONE);
			    	} else {
			    		holder.button_down.setVisibility(View.VISIBLE);
			    		holder.button_down.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								Log.d(TAG, "up shelf order");
								int sel_num = (Integer)view.getTag();
								ShelfData q = items.get(sel_num);
								int sel_no = q.getShelfNo();
								db_adapter.open();
								PapyDBManager db_mng = new PapyDBManager();
								// Same open, reorder, reload, close sequence as the up button,
								// moving the shelf the other way.
								db_mng.downShelfOrder(db_adapter, sel_no);
								reloadShelfData();
								db_adapter.close();
							}
						});
			    	}
			    }
			}

			return convertView;
		}
	}
	
	/**
	 * Row view cache stored as the row's tag. shelf_id is what the list item click reads to
	 * identify the tapped shelf.
	 */
	private static class ShelfViewholder {
		TextView shelf_name;
		Button button_dummy;
		Button button_change;
		Button button_up;
		Button button_down;
		Button button_del;
		ImageView check_image;
		int shelf_id;
		LinearLayout linear_layout_second;
	}
	
	//*********************************************************************************************
	// * moveToShelf()
	// *
	// * <処理内容>
	// * 		選択した本棚の並び順を結果として返し、画面を閉じる。
	// * *********************************************************************************************
	private void moveToShelf(int position, int shelf_id){
		
		// The shelf is found by its id, not by list position, and its stored sort number becomes
		// the result returned to the caller.
		ShelfData shelf_data = book_data_manager.getShelfData(shelf_id);
		Intent retIntent = new Intent();
        retIntent.putExtra("sort_no", shelf_data.getSortNo());
        BookshelfListActivity.this.setResult(Activity.RESULT_OK, retIntent);
        // Finishes right after setting the result, so the caller receives RESULT_OK with sort_no.
        BookshelfListActivity.this.finish();
	}
	
	private void showDeleteShelfDialog (final ShelfData shelf_data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfListActivity.this, R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.pg_dialog_confirm));
        // The confirmation message includes the shelf's name.
        builder.setMessage(getString(R.string.pg_dialog_deleteshelf, shelf_data.getShelfName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	db_adapter.open();
            	// Deletes by shelf number, then reloads while the adapter is still open, so the
            	// list drops the row.
            	db_adapter.deleteShelfData(shelf_data.getShelfNo());
            	reloadShelfData();
            	db_adapter.close();
            }});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Back or an outside touch dismisses this dialog without deleting anything.
        builder.setCancelable(true);
        list_alertDlg = builder.create();
        list_alertDlg.show();
        Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = list_alertDlg.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	}
	
	/**
	 * Not cancelable, so OK, which finishes the activity, is the only way out.
	 */
	private void showAleartFinishDialog (String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfListActivity.this, R.style.MyAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		finish();
            }
        }
        );
        builder.setCancelable(false);
        builder.create();
        // The dialog from this create() is the one kept and shown.
        list_alertDlg = builder.create();
        list_alertDlg.show();
        Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = list_alertDlg.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	}
	
	private void showEditShelfNameDialog (final int shelf_id_origin){
		// Looks up the shelf by number in the list from the last reload.
		final ShelfData shelf_data = book_data_manager.getShelfData(shelf_id_origin);
		
		// If the shelf is not found, a finishing error dialog is shown, closing the screen once
		// acknowledged.
		if (shelf_data == null) {
			showAleartFinishDialog(getString(R.string.err_msg_edit_shelf_name_title), getString(R.string.err_msg_cannot_get_shelf_info));
			return;
		}
		
    	final EditText shelf_name_text = new EditText(BookshelfListActivity.this);
        shelf_name_text.setInputType(InputType.TYPE_CLASS_TEXT);
        // selected shelf's name set as the initial text.
        final String tmp_shelf_name = shelf_data.getShelfName();
        Log.d(TAG, "now shelf_name="+tmp_shelf_name);
        // Prefilled with the current name, so accepting without editing keeps it.
        shelf_name_text.setText(tmp_shelf_name);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfListActivity.this, R.style.MyAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.bookshelf_rename_shelf_title))
                .setView(shelf_name_text)
                .setPositiveButton( "OK", 
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                        	 String tmp_name = tmp_shelf_name;
                             String inputText = shelf_name_text.getText().toString();
                             // An empty input keeps the old name.
                             if(inputText.length() >= 1){
                            	 tmp_name = inputText;
                             }
                             // Names of MAX_SHELF_NAME characters or more are cut to their first
                             // MAX_SHELF_NAME characters. A name exactly that long comes out
                             // unchanged.
                             if (tmp_name.length() >= PapylessCommClass.MAX_SHELF_NAME) {
                            	 tmp_name = tmp_name.substring(0, PapylessCommClass.MAX_SHELF_NAME);
                             }
                             Log.d(TAG, "new shelf_name="+tmp_name);
                             db_adapter.open();
                             PapyDBManager db_mng = new PapyDBManager();
                             // Updates by shelf number, then reloads so the list shows the new
                             // name.
                             db_mng.updateShelfName(db_adapter, shelf_data.getShelfNo(), tmp_name);
                             reloadShelfData();
                             db_adapter.close();
                         }
                     });
        builder.setNegativeButton(getString(R.string.pg_dialog_cancel),
             new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
             });
        list_alertDlg = builder.create();
        list_alertDlg.show();
        Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = list_alertDlg.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	}
	
	//*****************************************************************************************
	// *  showBookShelfListDialog()
	// * 
	// * <処理内容>
	// *      ・本棚に対する操作を選択するダイアログを作成
	// * 
	// * @param selected_num リスト選択位置
	// * @param shelf_id 本棚ID
	// *****************************************************************************************
	private void showBookShelfListDialog(final int selected_num, final int shelf_id) {
	    CharSequence[] sequences; 
	    sequences = new CharSequence[]{
	    	getString(R.string.bookshelf_move_to_shelf),
	    	getString(R.string.bookshelf_rename_shelf_title)
	    };
	    // Row 0 gets only the move option, which keeps the first shelf from being renamed here as
	    // well.
	    if (selected_num == 0) {
	    	sequences = new CharSequence[]{
		    	getString(R.string.bookshelf_move_to_shelf)
		    };
	    }
	    final CharSequence[] items = sequences;
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfListActivity.this, R.style.MyAlertDialogStyle);
	    builder.setTitle(getString(R.string.pg_dialog_confirm));
	    
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int item) {
				Log.d(TAG, items[item] + " Selected");
				// Index 0 is always the move option. Index 1, rename, exists only for rows other
				// than 0.
				if (item != 1){
					// Returns the shelf's sort number and finishes, the same as a plain tap in
					// normal mode. No books are moved on this path.
					moveToShelf(selected_num, shelf_id);
					return;
				}
				showEditShelfNameDialog(shelf_id);
			}
	    });
	    
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    
	    // Cancel, back, or an outside touch dismisses the dialog without any action.
	    builder.setCancelable(true);
	    list_alertDlg = builder.create();
	    list_alertDlg.show();
        Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = list_alertDlg.findViewById(dividerId);
		if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	    
	}
	
	//*****************************************************************************************
	// *          onCreateContextMenu()
	// *             < Override >
	// * 
	// * <処理内容>
	// 		  ・リストビュー長押し時に本棚の操作ダイアログを表示
	// * 
	// * @param menu コンテキストメニュー
	// * @param v 対象ビュー
	// * @param menuInfo メニュー情報
	// *****************************************************************************************
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
 		// Adds no items to the menu. A long press instead opens this screen's own shelf action
 		// dialog.
 		super.onCreateContextMenu(menu, v, menuInfo);

 		// The cast holds because only the list view is registered for context menus, and it
 		// supplies adapter position info.
 		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

 		ListView listView = (ListView)v;

 		// Takes the ShelfData at the long-pressed position from the current adapter, then passes
 		// its position and shelf number on.
 		ShelfData item = (ShelfData)listView.getItemAtPosition(info.position); 

 		showBookShelfListDialog(info.position, item.getShelfNo());
	}

}
