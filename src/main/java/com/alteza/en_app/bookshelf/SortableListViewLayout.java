/*
 * Shows one shelf's books in a MyGridView and handles taps, edit-mode checks and drag-to-reorder.
 * setData must run first: it binds GridAdapter to the same list object kept in mList, and stores
 * the shelf id and BookDataManager that drop uses to save the new order. A long press copies the
 * row's image into a translucent window added through WindowManager, and an insert marker goes
 * into a second window. onInterceptTouchEvent then updates mPoint, moves both windows and
 * auto-scrolls near the edges, until up or cancel calls drop. A tap toggles a book's check flag in
 * edit mode, or else opens the viewer after the rental limit is checked.
 */
package com.alteza.en_app.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.bookdata.BookDataManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * 書庫画面のグリッドビューをカスタムしたクラス
 *
 */
public class SortableListViewLayout extends LinearLayout implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**ログTAG用 */
	private static final String TAG = "SortableListViewLayout";
	/**書庫リスト 1つの項目に入る構造体を記述します。 */
	private List<Map<String, ShelfBookData>> mList;

	/**グリッドビュー*/
	private MyGridView mGridView;
	/**ドラッグアンドドロップ用 */
	private ImageView mImage, mInsertImage;
	/**
	 * Fetched lazily, and used to add, move and remove the drag image and insert marker windows.
	 */
	private WindowManager mWm;
	/**
	 * Created once and changed in place on every move, then passed again to updateViewLayout.
	 */
	private WindowManager.LayoutParams mParams, mInsertParams;
	/**
	 * True from a long press until drop. moveDragItem reads it to choose between adding the
	 * windows and updating them, so it must stay false until after the first moveDragItem call.
	 */
	private boolean isDrag = false;
	/**ドラッグ対処のポジション */
	private int mDragPos = -1;
	/**
	 * First visible position when the drag started. drop subtracts it from mDragPos to find the
	 * child that was hidden at the start.
	 */
	private int mDragFirstPos = 0;
	/**
	 * Last pointer position, shared by moveDragItem, setInsertParams and drop. A cancel sets it to
	 * (-1, -1), so pointToPosition finds no item there and drop takes its restore branch.
	 */
	private PointF mPoint = new PointF();
	/**削除チェックモード */
	private boolean flg_edit_mode = false;
	/**書庫ID */
	private int shelf_id = 1;
	/**
	 * Holds the most recent expired-rental dialog.
	 */
	private AlertDialog list_alertDlg = null;

	/**書籍データの情報管理クラス */
	private BookDataManager book_data_manager = null;
	/** 書籍データ内の書籍データの一部のキー */
	public static final String KEY_BOOK_DATA = "book_data";
	public static final String KEY_TEST_ID = "test_id";

	/**ドラッグ中の書籍データのID */
	String drag_prd_id = "";
	/**
	 * While true, each scroll runnable posts itself again every 200 ms; stopScroll clears it and
	 * drops the pending step.
	 */
	private boolean isLoop = false;

	/**
	 * コンストラクタ
	 */
	public SortableListViewLayout(Context context) {
		super(context, null);
		return;
	}

	/**
	 * コンストラクタ
	 */
	public SortableListViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		return;
	}

	/**
	 * 書庫内の書籍データ設定
	 * @param data 書籍情報
	 * @param shelf_id 書庫番号
	 * @param book_data_manager 書籍データの情報管理クラス
	 */
	public void setData(List<Map<String, ShelfBookData>> data, int shelf_id, BookDataManager book_data_manager) {
		// The adapter and mList share one list object, so the reordering done in drop shows once
		// invalidateViews rebinds the rows.
		GridAdapter adapter = new GridAdapter(getContext(), R.layout.gridview_item, data);
		getListView().setAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		this.mList = data;
		this.book_data_manager = book_data_manager;
		this.shelf_id = shelf_id;
		return;
	}
	/**
	 * グリッドビュー取得
	 */
	private MyGridView getListView() {
		if (mGridView == null) {
			// The inflated layout must contain a MyGridView with this id, or every grid call here
			// fails.
			mGridView = (MyGridView) findViewById(R.id.gridview);
		}
		return mGridView;
	}
	/**
	 * 並び替え時のドラッグアイテム取得
	 */
	private ImageView getDragItem() {
		if (mImage == null) {
			// One ImageView serves every drag; onItemLongClick replaces its bitmap each time.
			mImage = new ImageView(getContext());
		}
		return mImage;
	}
	/**
	 * 移動先表示画像取得
	 */
	private ImageView getInserImage() {
		if (mInsertImage == null) {
			mInsertImage = new ImageView(getContext());
			// The marker bitmap is decoded only once and reused for all later drags.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mark_insert_here);
			mInsertImage.setImageBitmap(bitmap);
		}
		return mInsertImage;
	}

	/**
	 * WindowManager取得
	 */
	private WindowManager getWM() {
		if (mWm == null) {
			mWm = (WindowManager) getContext() .getSystemService(Context.WINDOW_SERVICE);
		}
		return mWm;
	}

	/**
	 * ドラッグアイテムの動き定義
	 */
	private WindowManager.LayoutParams getDragImageParams() {
		if (mParams == null) {
			mParams = new WindowManager.LayoutParams();
			mParams.gravity = Gravity.TOP | Gravity.LEFT;
			mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not focusable and not touchable, so the floating window never takes the touch stream
			// from this layout. Alpha 0.5 makes the dragged copy see-through.
			mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.windowAnimations = 0;
			mParams.x = 0;
			mParams.y = 0;
			mParams.alpha = 0.5f;
		}
		return mParams;
	}
	/**
	 * 移動先表示画像の動き定義
	 */
	private WindowManager.LayoutParams getInsertImageParams() {
		if (mInsertParams == null) {
			// Alpha is not set here, because setInsertParams sets it to 0 or 1 on every move.
			mInsertParams = new WindowManager.LayoutParams();
			mInsertParams.gravity = Gravity.TOP | Gravity.LEFT;
			mInsertParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mInsertParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mInsertParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			mInsertParams.format = PixelFormat.TRANSLUCENT;
			mInsertParams.windowAnimations = 0;
			mInsertParams.x = 0;
			mInsertParams.y = 0;
		}
		return mInsertParams;
	}

	/**
	 * Places the insert marker for the pointer's current grid position. When the pointer is over
	 * the dragged book itself, the marker is hidden with alpha 0. Otherwise it is anchored to a
	 * visible child: the hovered one if it is on screen; else the dragged book's child if its
	 * index is at least 1 and below the child count; else child 0.
	 */
	private void setInsertParams() {
		int drag_pos = getListView().pointToPosition((int) mPoint.x, (int) mPoint.y);
		/**表示中の一部含む 一番左のポジション */
		int frist = getListView().getFirstVisiblePosition();
		boolean flg_plus = false;

		// Hovering after the original position puts the marker at the anchor's right edge, and
		// hovering before it puts the marker at the left edge. Off-item positions (-1) count as
		// before.
		if(drag_pos > mDragPos){
			flg_plus = true;
		}
		if (drag_pos == mDragPos) {
			// 元の場所にある場合は挿入マークを非表示
			getInsertImageParams().alpha = 0;
		} else {
			// 元の場所じゃない場合は挿入マークを表示
			getInsertImageParams().alpha = 1;
			// 計算
			int visible_pos = drag_pos - frist;
			// The hovered item has a live child, so it is used as the anchor unchanged.
			if (visible_pos >= 0
					&& visible_pos < getListView().getChildCount()) {

			} else {
				if (mDragPos - frist > 0	&& mDragPos - frist < getListView().getChildCount()) {
					visible_pos = mDragPos - frist;
				} else {
					visible_pos = 0;
				}
			}
			// The anchor's on-screen rectangle is used because the marker is positioned as a
			// separate window with top-left gravity.
			View view = getListView().getChildAt(visible_pos);
			Rect r = new Rect();
			view.getGlobalVisibleRect(r);
			//Y座標は同じ
			getInsertImageParams().y = (r.top - getInserImage().getHeight() + 10);
			if(flg_plus){
				getInsertImageParams().x = r.right - getInserImage().getWidth();
			}
			else{
				getInsertImageParams().x = r.left - 5;
			}
		}
	}
	/**
	 * アイテムをクリックした時の挙動
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		//編集モードの場合はチェックを切り替える
		if(flg_edit_mode){
			// In edit mode the flag is flipped and the checkbox image is swapped directly on the
			// tapped view. getView redraws the same state from the flag when the row is rebound.
			ShelfBookData shelf_book_data = mList.get(position).get(KEY_BOOK_DATA);
			if(shelf_book_data.getFlgCheck() == true)
			{
				((GridBookViewholder)view.getTag()).image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
				shelf_book_data.setFlgCheck(false);
			}
			else{
				((GridBookViewholder)view.getTag()).image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
				shelf_book_data.setFlgCheck(true);
			}
			view.invalidate();
		}
		else{
			// Outside edit mode a tap never opens the viewer directly; the rental limit is checked
			// first.
			viewerStartCheckDialog(mList.get(position).get(KEY_BOOK_DATA).getBookData());
		}
	}
	/**
	 * ホールドした時の挙動
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {
		Log.d(TAG, "start drag, pos=" + position + ",id=" + id);
		// In edit mode the long press is consumed without starting a drag.
		if(flg_edit_mode){
			return true;
		}

		// Turning the cache off destroys any stale cached bitmap, so the rebuilt copy shows the
		// row as it looks now.
		view.setDrawingCacheEnabled(false);
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// ドラッグ用の画像を設定
		getDragItem().setImageBitmap(view.getDrawingCache());
		// 挿入場所の画像画像を設定
		getInserImage().setVisibility(View.VISIBLE);
		// 表示ポジションの一番左
		mDragFirstPos = getListView().getFirstVisiblePosition();
		// Adapter position of the dragged book. drop removes it from mList at this index.
		mDragPos = position;

		// The product id is remembered so setViewVisible can keep hiding whichever recycled child
		// shows this book while the grid scrolls.
		if(view.getTag().getClass() == GridBookViewholder.class){
			Log.d(TAG, "GetTag");
			GridBookViewholder tag = (GridBookViewholder)view.getTag();
			drag_prd_id = tag.prd_id;
			Log.d(TAG, "tag_id=" + tag.prd_id);
		}

		//ドラッグアイテム非表示に
		view.setVisibility(View.INVISIBLE);
		// Called while isDrag is still false, so the two windows are added here; isDrag is set
		// right after, so later calls only update them.
		moveDragItem();

		isDrag = true;
		// Paging is switched off for the drag and switched back on in drop.
		BookshelfActivity.setPagingFlag(false);

		return true;
	}
	/**
	 * タッチした座標を取得、またドラッグアイテムの移動を行う
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs on every intercepted event, so hidden and visible children stay right as the grid
		// recycles views during auto-scroll.
		setViewVisible();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			// Auto-scroll starts when half the drag image would pass an edge. With a 200 px image
			// in an 800 px layout, y < 100 scrolls back and y > 700 scrolls forward. The isLoop
			// check stops a second self-posting chain from starting.
			if (isDrag) {
				moveDragItem();
				if(mPoint.y - getDragItem().getHeight() / 2 < 0){
					if (!isLoop) startPrevScroll();
					isLoop = true;
				}
				else if(mPoint.y + getDragItem().getHeight() / 2 > getHeight())
				{
					if (!isLoop) startNextScroll();
					isLoop = true;
				}
				else{
					stopScroll();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// An aborted gesture drops nowhere: the book goes back to its place.
			mPoint.set(-1, -1);
			if (isDrag) {
				stopScroll();
				drop();
			}
			break;
		// The final point is stored before drop, so the book is inserted where the finger was
		// lifted.
		case MotionEvent.ACTION_UP:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			if (isDrag) {
				stopScroll();
				drop();
			}
			break;
		}
		// When no drag is active, events are never intercepted, so the grid gets taps and scrolls
		// as usual.
		if (isDrag) {
			return super.onInterceptTouchEvent(ev);
		} else {

			return false;
		}
	}
	/**
	 * ドラッグ中の各Viewの表示状態を更新する
	 */
	private void setViewVisible(){
		int frist = getListView().getFirstVisiblePosition();
		int last = getListView().getLastVisiblePosition();

		if(isDrag == true){

			// Visits each on-screen child (last - first + 1 of them). The child showing the
			// dragged book stays invisible, and any other hidden child is shown again.
			for(int i = 0;i <= (last - frist);i++){
				View item = getListView().getChildAt(i);
				if(item.getTag().getClass() == GridBookViewholder.class){
					Log.d(TAG, "GetTag");
					GridBookViewholder tag = (GridBookViewholder)item.getTag();
					Log.d(TAG, "tag_id=" + tag.prd_id);
					if(tag.prd_id.equals(drag_prd_id)){
						item.setVisibility(View.INVISIBLE);
					}
					else if(item.getVisibility() != View.VISIBLE){
						item.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else{
			// getCount is the adapter's item count and can exceed the child count, so the null
			// check skips indexes with no child.
			for(int i = 0; i < getListView().getCount(); i++){
				if(getListView().getChildAt(i) != null){
					getListView().getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
		}
		return;
	}

	/**
	 * ドラッグアイテムの移動処理
	 */
	private void moveDragItem() {
		// Centres the copy on the pointer. The ImageView has not been laid out before the first
		// drag, so its size may read 0 and the top-left corner lands on the pointer.
		getDragImageParams().x = (int) mPoint.x - getDragItem().getWidth() / 2;
		getDragImageParams().y = (int) mPoint.y - getDragItem().getHeight() / 2;
		setInsertParams();
		if (!isDrag) {
			// 追加処理
			getWM().addView(getDragItem(), getDragImageParams());
			getWM().addView(getInserImage(), getInsertImageParams());

		} else {
			// 移動処理
			getWM().updateViewLayout(getDragItem(), getDragImageParams());
			getWM().updateViewLayout(getInserImage(), getInsertImageParams());
		}
	}
	/**
	 * ドロップ処理
	 */
	private void drop() {
		// Both windows are removed first; this needs them to have been added, which holds whenever
		// isDrag is true.
		getWM().removeView(getDragItem());
		getWM().removeView(getInserImage());
		/**ドラッグ元が表示範囲内か判定する */
		if(mDragPos >= getListView().getFirstVisiblePosition() && mDragPos <= getListView().getLastVisiblePosition()){
			// 計算
			int visible_pos = mDragPos - mDragFirstPos;
			// 表示に
			if (visible_pos < getListView().getChildCount()) getListView().getChildAt(visible_pos).setVisibility(View.VISIBLE);
			// Also shows the child found from the current first visible position, since the grid
			// may have scrolled after the drag started.
			getListView().getChildAt(mDragPos - getListView().getFirstVisiblePosition())
										.setVisibility(View.VISIBLE);
		} else {
			// 表示範囲外の場合はドラッグ開始時の位置を基準に表示に
			int visible_pos = mDragPos - mDragFirstPos;
			// 表示に
			if (visible_pos < getListView().getChildCount()) getListView().getChildAt(visible_pos).setVisibility(View.VISIBLE);
		}
		MyGridView grid_view = getListView();
		// 挿入場所(変更後の位置)
		int pos = getListView().pointToPosition((int) mPoint.x, (int) mPoint.y);
		Log.d(TAG, "pos:" + pos);

		// 長さオーバーの配列の場合は挿入を行わない
		if (pos < this.mList.size() && pos >= 0) {
			// dragで取得した場所から項目を削除、その後挿入
			Map<String, ShelfBookData> item = mList.remove(mDragPos);
			// Remove-then-insert shifts the items in between by one. In a list of 5, moving index
			// 1 to 3 removes it (4 left) and adds it at 3, so index 2 to 3 move back one place.
			// The stored sort number is pos + 1, which makes it 1-based.
			mList.add(pos, item);
			//DB上のソートデータ変更
			book_data_manager.changeBookSort(shelf_id, item.get(KEY_BOOK_DATA).getBookData().getPrdID(), pos + 1);
		} else {
			// エラーメッセージを出し位置をリセット
			Toast.makeText(getContext(), getContext().getString(R.string.pg_slistview_back_old_pos),
						   Toast.LENGTH_SHORT).show();
		}
		int frist_pos = getListView().getFirstVisiblePosition();
		// Every child is shown again, whether the drop moved the book or not.
		for(int i = 0, j = getListView().getChildCount(); i < j; i++) {
			getListView().getChildAt(i).setVisibility(View.VISIBLE);
		}
		getInserImage().setVisibility(View.GONE);
		isDrag = false;
		BookshelfActivity.setPagingFlag(true);
		// Rebinding all rows makes the grid show the new order in mList.
		grid_view.invalidateViews();
	}
	/**
	 * 編集モード時か判定する　trueの場合[状態 : 書庫内の削除モード]
	 */
	public void setEditMode(boolean flg_edit_mode){
		// Taps follow the new mode at once, while checkbox visibility changes only when getView
		// binds rows again.
		this.flg_edit_mode = flg_edit_mode;
	}

	// アダプタ
	private class GridAdapter extends ArrayAdapter<Map<String, ShelfBookData>> {
		// レイアウト生成用
		private LayoutInflater inflater;
		/**
		 * The same list object as mList in the layout.
		 */
		List<Map<String, ShelfBookData>> items = null;
		/**
		 * コンストラクタ
		 * @param context 親コンテキスト
		 * @param list_item_id 使用するレイアウトのID
		 * @param items 表示用アイテムのリスト
		 */
		public GridAdapter(Context context, int list_item_id, List<Map<String, ShelfBookData>> items) {
			super(context, list_item_id,  items);
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * 各書籍の表示内容を設定する
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			GridBookViewholder holder;
			//convertViewを使い回し
			if(view == null){
				holder = new GridBookViewholder();
				// When view is null a row is inflated and its holder cached in the tag; otherwise
				// the recycled view's holder is reused.
				view = inflater.inflate(R.layout.gridview_item, null);

				holder.image_book = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_book);
				holder.image_check_box = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_checkbox);
				holder.image_new_mark = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_new_mark);
				holder.text_end = (TextView)view.findViewById(R.id.GridViewItem_TextView_book_limit);
				view.setTag(holder);

			}else{
				holder = (GridBookViewholder)view.getTag();
			}
			// 表示内容を設定
			if(items != null && items.size() >= position ){
				ShelfBookData shelf_book_data = items.get(position).get(KEY_BOOK_DATA);
				if(shelf_book_data.getBookData() != null){
					holder.prd_id = shelf_book_data.getBookData().getPrdID();
					String[] id_prd_id = shelf_book_data.getBookData().getPrdID().split("-");

					int id_seven = 0;
					// 商品IDの"-"以降の部分を数値として取得
					if(id_prd_id.length >= 2){
						id_seven = Integer.parseInt(id_prd_id[1]);
					}
					int book_data_id = id_seven;
					boolean flg_image = false;
					book_data_id %= 10;
					try {
						InputStream close_cover_in_stream = null;
						// The cover is read from the app's private files as "<product id>.jpg". If
						// the file is missing, or reading it throws, the no-image drawable is
						// shown instead.
						String cover_path = shelf_book_data.getBookData().getPrdID() + ".jpg";
						if (getContext().getFileStreamPath(cover_path).exists()) {
							flg_image = true;
							close_cover_in_stream = getContext().openFileInput(cover_path);
							Bitmap book_cover = BitmapFactory.decodeStream(close_cover_in_stream);
							holder.image_book.setImageBitmap(book_cover);
							close_cover_in_stream.close();
							flg_image = true;
						} else {
							Log.d(TAG, "cover=" + cover_path + "is not exists");
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
					if(flg_image){

					}
					else{
						holder.image_book.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
					}
					holder.image_book.invalidate();

					// The checkbox appears only in edit mode, and its image follows the stored
					// flag.
					if(flg_edit_mode == true){
						holder.image_check_box.setVisibility(View.VISIBLE);
						if(shelf_book_data.getFlgCheck() == true){
							holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
						}
						else{
							holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
						}
					}
					else{
						holder.image_check_box.setVisibility(View.GONE);
					}
					if(shelf_book_data.getBookData().getFlgNew() == true){
						holder.image_new_mark.setVisibility(View.VISIBLE);
					}
					else{
						holder.image_new_mark.setVisibility(View.GONE);
					}

					/**タイトル */
					String str_title = shelf_book_data.getBookData().getTitle();
					int str_size = str_title.length();
					// A title longer than 18 characters keeps its first 7 and last 8 characters. A
					// 20-character title becomes 15 characters.
					if(str_size > 18){
						str_title = str_title.substring(0, 7) + str_title.substring(str_size - 8);
					}

					String str_end = shelf_book_data.getBookData().getRentalEndYmdHisDevString();
					Context context = getContext();
					// A limit string starting with "9999" means no limit. Shorter than 12
					// characters gives the unknown-limit text. Otherwise characters 4-6 and 6-8
					// are joined with "/", and 8-10 and 10-12 with ":".
					if (str_end.startsWith("9999")) {
				        //無期限
				        holder.text_end.setText(context.getString(R.string.com_unlimited));
				    } else if (str_end.length() < 12) {
				        //書庫情報が更新されていない可能性あり
				        str_end = context.getString(R.string.pg_slistview_unknown_limit);
				        holder.text_end.setText(context.getString(R.string.pg_dialog_limit_over2,new Object[] { str_end }));
				    } else {
				        //安全な長さが確認できた場合のみ表示
				        str_end = str_end.substring(4,6) + "/" + str_end.substring(6,8) + " " + str_end.substring(8,10) + ":" + str_end.substring(10,12);
				        holder.text_end.setText(context.getString(R.string.pg_dialog_limit_over2,new Object[] { str_end }));
				    }
				}
			}

			return view;
		}

	}
	/***
	 * viewerを開始できるか判断し、期限切れの場合はダイアログを表示する
	 *
	 */
	private void viewerStartCheckDialog(BookData book_data) {
		// The limit is compared in seconds with the current time. The value 9999 means no limit,
		// and a limit equal to the current second still counts as valid.
		long time_limit = book_data.getRentalEndTime2();
		long current   = System.currentTimeMillis() / 1000L;    //秒単位

		Log.d(TAG,"limit_time:"+time_limit);

		if ((time_limit == 9999) || (current <= time_limit)) {	// 9999=無期限
			//期限内
			startViewer(book_data);
			return;
		} else {
	        //viewerは起動しない。
        	Log.d(TAG,"limit over:"+current+">"+time_limit);
	        //期限切れ
	    	String str_limit = book_data.getRentalEndYmdHisDevString();
	    	Context context = getContext();
	        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyAlertDialogStyle );
	        builder.setTitle(context.getString(R.string.pg_dialog_confirm));
			// Same 12-character check as in getView, but this format also keeps the first four
			// characters, followed by "/".
			if(str_limit.length() < 12){
				//書庫情報が更新されていない可能性あり
				str_limit = context.getString(R.string.pg_slistview_unknown_limit);
	        }else{
				//安全な長さが確認できた場合のみ表示
				str_limit = str_limit.substring(0,4) + "/" + str_limit.substring(4,6) + "/" + str_limit.substring(6,8) + " " + str_limit.substring(8,10) + ":" + str_limit.substring(10,12);	// 任意の書式
	        }
			Object[] ary_obj = new Object[] { book_data.getTitle() ,str_limit };
	        builder.setMessage(context.getString(R.string.pg_dialog_limit_over, ary_obj));
	         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	           }
	         });
			 list_alertDlg = builder.create();
			 list_alertDlg.show();
		     Resources r = getResources();
		     // The platform's title divider is looked up by name and recoloured only if this
		     // dialog has one.
		     int dividerId = r.getIdentifier("titleDivider", "id", "android");
		     View divider = list_alertDlg.findViewById(dividerId);
		     if (divider != null) {
		         divider.setBackgroundColor(r.getColor(R.color.renta_primary));
		     }
	        return;
		}
	}
	/**
	 * 閲覧する
	 * 本を開く、動作を行う
	 */
	private void startViewer(BookData book_data) {
		// 新刊であればフラグをなくす
		PapyDataManager pdm = new PapyDataManager();
		// The book's new mark is cleared before the viewer starts.
		pdm.removeNewBookData(getContext(), book_data.getPrdID());

		// ビューアを起動する
		PapyViewerManager pvm = new PapyViewerManager();
		pvm.startViewer(getContext(), book_data);

		return;
	}

	/**
	 * Each run scrolls 100 px over 200 ms, then posts itself again 200 ms later while isLoop is
	 * true. nextScroll does the same in the other direction.
	 */
	private Runnable prevScroll = new Runnable() {
		@Override
		public void run() {

			getListView().smoothScrollBy(-100, 200);
			if (isLoop) {
				startPrevScroll();
			}
		}
	};

	private Runnable nextScroll = new Runnable() {
		@Override
		public void run() {
			getListView().smoothScrollBy(100, 200);
			if (isLoop) {
				startNextScroll();
			}
		}
	};

	private void startPrevScroll() {
		getHandler().postDelayed(prevScroll, 200);
	}

	private void startNextScroll() {
		getHandler().postDelayed(nextScroll, 200);
	}

	/**
	 * Clearing isLoop stops any running step from posting again. removeCallbacks drops steps
	 * already queued.
	 */
	private void stopScroll() {
		isLoop = false;
		removeCallbacks(prevScroll);
		removeCallbacks(nextScroll);
	}
	/**
	 * チェックされている項目を取得する
	 * @return 選択されている書籍データリスト
	 */
	public ArrayList<String> getCheckedItemList(){
		// Product ids of all checked books, in their current list order.
		ArrayList<String> return_list = new ArrayList<String>(50);
		int max_count = mList.size();
		for(int i = 0;i < max_count;i++){
			ShelfBookData shelf_book_data = mList.get(i).get(KEY_BOOK_DATA);
			if(shelf_book_data.getFlgCheck() == true){
				return_list.add(shelf_book_data.getBookData().getPrdID());
			}
		}
		return return_list;
	}
	/**
	 * 本棚に保持している書籍データリストを取得する
	 * @return 本棚リスト
	 */
	public List<Map<String, ShelfBookData>> getBookDataMap(){
		// Returns the live list, so it reflects any drag reordering.
		return mList;
	}
	/**
	 * ビューホルダクラス
	 *
	 */
	private static class GridBookViewholder{
		ImageView image_book, image_check_box, image_new_mark;
		TextView  text_end;
		/**
		 * Set in getView and read during drags to find the child that shows the dragged book.
		 */
		String prd_id;
    }
	/***
	 * タッチイベントを消費する
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//何もしない
		return true;
	}
}
