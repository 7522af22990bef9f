/*
 * Keeps every known book in a map keyed by product id, keeps a list of shelves, and answers
 * lookups that cross the two. Shelves stay in insertion order in the list until sortBookShelf
 * reorders them by sort number, and the index-based lookups read that current order. Placing or
 * moving a book needs both the shelf in the list and the book in the map, while the book's
 * position itself is stored in the shelf. The list and map getters hand out the live collections,
 * so edits made by callers change this manager directly.
 */
package com.alteza.en_app.data.bookdata;

import android.content.Context;
import android.util.Log;

import com.alteza.en_app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/*
まとめて書籍データを管理するクラス
すべての書籍に対して一対一のIDでデータがある
ハッシュにまとめる(書籍ID==Key)

ShelfDataを持ち，そこに書籍の並び順をまとめる
 */
public class BookDataManager {
    private static final String TAG="BookDataManager";
    private HashMap<String,BookData> book_hash_map;//ハッシュにまとめる
    private ArrayList<ShelfData> shelf_array;//本棚のデータ．全部はまとめられないので，本棚に登録されている本がまとめられる

    public BookDataManager(){
        book_hash_map=new HashMap<String,BookData>();
        shelf_array =new ArrayList<ShelfData>(50);
    }

    /**
     * Builds the record and stores it under its product id; an existing entry with the same id is
     * replaced, not duplicated.
     */
    public void addBook(final String prd_id_, final String title_, final String ext_, final int openlr_,
                        final int page_max_, final String description_,final String registDate_, final String update_date_, final boolean flg_new_, final String user_id_, final String rental_end_){
        //データ作成
        BookData book_data=new BookData(prd_id_,title_,ext_,openlr_,page_max_,description_,registDate_,update_date_,flg_new_,user_id_,rental_end_);
        //ハッシュに登録
        book_hash_map.put(prd_id_,book_data);
    }
    public  void  addBook(final BookData book_data_){
        book_hash_map.put(book_data_.getPrdID(),book_data_);
    }

    public void removeBook(final BookData book_data){
        book_hash_map.remove(book_data.getPrdID());
    }

    public void removeBook(final String prd_id){
        book_hash_map.remove(prd_id);
    }

    public BookData getBookData(final String book_id){
        //該当するものがもしなかったときのために用意
        if (!isSetBookData(book_id)){
            return null;
        }
        BookData book_data=book_hash_map.get(book_id);
        return book_data;
    }
    /**
     * Picks books whose extension is exactly epub or epubx, in the map's iteration order; every
     * stored book must have a non-null extension.
     */
    public ArrayList<BookData> getEpubBookData(){
        ArrayList<BookData> epub_array=new ArrayList<BookData>();
        for(BookData book_data:book_hash_map.values()){
            if (book_data.getExt().equals("epub")||book_data.getExt().equals("epubx")) {
                epub_array.add(book_data);
            }
        }
        return epub_array;
    }

    public boolean isSetBookData(final String book_id_){
        //登録されているので，取得可能
        if (book_hash_map.containsKey(book_id_)){
            return true;
        }
        //登録されていないので取得不可
        else {
            return false;
        }
    }

    //ShelfDataのaddBookと似てるが，別に役割が異なる
    public void addBookShelf(final int shelf_no_,final String shelf_name_,final String regist_date_,final int sort_no_){
        ShelfData shelf_data= new ShelfData(shelf_no_,shelf_name_,regist_date_,sort_no_);//本棚
        shelf_array.add(shelf_data);//追加
    }

    public ShelfData getShelfData(final int shelf_no_){
        ShelfData shelf=null;
        for (ShelfData shelf_data:shelf_array){//順番に本棚を確認
            if (shelf_data.getShelfNo()==shelf_no_){//ID，つまりはshelf_arrayの本棚番号のものが等しい場合
                shelf=shelf_data;
                break;
            }
        }
        return shelf;
    }

    /**
     * Returns the first shelf in list order that holds the book, or null; a book on several
     * shelves yields only that first one.
     */
    public ShelfData getOneShelfDataByPrdId(final String prd_id_){
        ShelfData data=null;
        for (ShelfData shelf_data:shelf_array){
            if (shelf_data.hasBook(prd_id_)){
                data=shelf_data;
                break;
            }
        }
        return data;
    }
    public ShelfData getShelfDataBySortNo(final int sort_no){
        // Index 0, any negative value and any index past the end all fall back to the first shelf;
        // with 3 shelves, sort_no 3 meets 3+1>3 and returns shelf 0. The list must not be empty.
        if (sort_no <=0||sort_no+1> shelf_array.size() ){
            return shelf_array.get(0);
        }
        else{
            ShelfData shelf_data=shelf_array.get(sort_no);
            return shelf_data;
        }
    }

    /**
     * Returns the shelf's index in the current list order, not its stored sort number; a missing
     * shelf also gives 0, the same as the first entry.
     */
    public int getSortNoByShelfID(int shelf_id_){
        int sort_pos=0;
        for (ShelfData shelf_data: shelf_array){
            if (shelf_data.getShelfNo()==shelf_id_){
                return sort_pos;
            }
            sort_pos++;
        }
        //見つからない場合は先頭
        return 0;
    }

    public int getShelfNum(){
        return shelf_array.size();
    }
    /**
     * This and the next two lookups use the result of getShelfData without a null check, so the
     * shelf number must exist or they throw.
     */
    public String getPrdIdAtShelf(final int shelf_no,final int book_pos){
        return getShelfData(shelf_no).getBookPrdID(book_pos);
    }
    public int getBookNum(final int shelf_no_){
        ShelfData shelf=getShelfData(shelf_no_);
        return shelf.getBookNum();
    }
    public int getAllBookNum(){
        return book_hash_map.size();
    }
    public HashMap<String,Integer> getBookDataHash(final int shelf_no_){
        ShelfData shelf=getShelfData(shelf_no_);
        return shelf.getBookDataHash();
    }

    /*
    sort
     */
    public void sortBookShelf(){
        Collections.sort(shelf_array,new ShelfComparator());
    }

    /**
     * On each name clash the iterator restarts from the first shelf with the next suffix, so the
     * returned name matches no existing shelf; if shelves carry the base name and the base name
     * with (1), the result is the base name with (2).
     */
    public String getTmpShelfName(Context context_){
        String tmp_name=context_.getString(R.string.com_new_shelf);
        int i =0;
        Iterator<ShelfData> shelf_iterator=shelf_array.iterator();
        while (shelf_iterator.hasNext()){
            if (shelf_iterator.next().getShelfName().equals(tmp_name)){
                //名前が重複したら番号を増やして最初から確認し直す
                shelf_iterator=shelf_array.iterator();
                i++;
                tmp_name=context_.getString(R.string.com_new_shelf)+"("+ i +")";
            }
        }
        return tmp_name;
    }

    /**
     * Fails when the shelf number is unknown or the book is not in the map; otherwise records the
     * position on the shelf, replacing any earlier position for that book without shifting the
     * others.
     */
    public boolean setBookSort(final int shelf_no_,final String prd_id_,final int pos_){
        ShelfData shelf_data=getShelfData(shelf_no_);

        if(shelf_data==null) {
            Log.e(TAG,"setBookSort:shelf data is null");
            return false;
        }
        if (!isSetBookData(prd_id_)){
            Log.w(TAG,"setBookSort:shelf data is already exists");
            return false;
        }
        shelf_data.addBook(prd_id_,pos_);
        return true;
    }

    public boolean changeBookSort(final int shelf_no_,final String prd_id_,final int new_pos_){
        ShelfData shelf_data=getShelfData(shelf_no_);
        if (shelf_data==null){
            return  false;
        }
        if (!isSetBookData(prd_id_)){
            return  false;
        }
        // Returns true once shelf and book are found, whatever changeBookPos reports for a book
        // that is not on that shelf.
        shelf_data.changeBookPos(prd_id_,new_pos_);
        return  true;
    }


    public ArrayList<ShelfData> getShelfArray(){
        return shelf_array;
    }
    public HashMap<String,BookData> getBookHashMap(){
        return book_hash_map;
    }

    class ShelfComparator implements Comparator<ShelfData>{
        /*
        sort_noの昇順に並べる
         */

        public int compare(ShelfData shelf1,ShelfData shelf2){
            // The difference is negative, zero or positive, which orders shelves by ascending sort
            // number.
            int sortNum=shelf1.getSortNo()-shelf2.getSortNo();

            return sortNum;
        }
    }

}
