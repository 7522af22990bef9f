package com.alteza.en_app.bookshelf;

import com.alteza.en_app.data.bookdata.BookData;

/***
 * 書庫画面に表示する書籍を定義するクラス
 *
 */
public class ShelfBookData{
	/**
	 * Check flag starts off and test id at 0. The check flag is flipped on tap in edit mode and
	 * read back by getCheckedItemList.
	 */
	private int test_id = 0;
	private BookData book_data = null;
	private boolean flg_check = false;

	/**
	 * コンストラクタ
	 * @param book_data 書籍データを設定する
	 */
	public ShelfBookData(BookData book_data){
		// book_data may be null; the grid adapter then leaves that cell's contents unset.
		this.book_data = book_data;
		return;
	}
	/**
	 * 書籍データを設定する
	 * @param book_data 書籍データを設定する
	 */
	public void setBookData(BookData book_data){
		this.book_data = book_data;
		return;
	}
	/**
	 * 書籍データを取得する
	 * @return 書籍データ
	 */
	public BookData getBookData(){
		return book_data;
	}
	public void setTestId(int test_id){
		this.test_id = test_id;
		return;
	}
	public int getTestId(){
		return test_id;
	}
	/**
	 * チェックされているかどうかを設定
	 * @param flg_check チェックの有無を設定する
	 */
	public void setFlgCheck(boolean flg_check){
		this.flg_check = flg_check;
		return;
	}
	/**
	 * チェックされているかどうかを取得する
	 * @return チェックの有無
	 */
	public boolean getFlgCheck(){
		return flg_check;
	}
}
