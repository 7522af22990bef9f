/*
 * Represents one shelf: its number, name, registration date, display sort number, and a map from
 * product id to that book's slot on the shelf. Slots are plain integers stored per book, so a
 * lookup by slot scans every entry. changeBookPos shifts the books in between so the order stays
 * consistent.
 */
package com.alteza.en_app.data.bookdata;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/*
一つの本棚のデータに対応
 */
public class ShelfData {
    private static final String TAG="ShelfData";
    private int shelf_no;//本棚番号
    private String shelf_name;//本棚名
    private String regist_date;//登録日（追加日）
    private int sort_no;//表示順
    private HashMap<String,Integer> bookDataHash;//本棚内の書籍
    //key->ProductID
    //value->本棚内の位置


    public ShelfData(final int shelf_no_,final String shelf_name_,final String regist_date_,final int sort_no_){
        shelf_no=shelf_no_;
        shelf_name=shelf_name_;
        regist_date=regist_date_;
        sort_no=sort_no_;
        bookDataHash=new HashMap<String,Integer >();
    }

    /**
     * Sets or overwrites the book's slot without moving other books, so two books can end up
     * sharing one slot.
     */
    public void addBook(final String product_id_,final  int pos){
        bookDataHash.put(product_id_,pos);
        Log.d(TAG,"id="+product_id_+"pos="+pos+"size="+bookDataHash.size());

    }

    public void remmveBook(final String product_id_){
        if (bookDataHash.containsKey(product_id_)) {
            bookDataHash.remove(product_id_);
        }
    }


    /**
     * Moves a book and shifts each book between its old and new slots by one: with A0 B1 C2 D3,
     * moving D to 1 gives B 2, C 3, D 1 and leaves A at 0. Returns false only when the book is not
     * on this shelf.
     */
    public boolean changeBookPos(final String product_id_,final int pos_){
        if (!bookDataHash.containsKey(product_id_)){
            return false;
        }
        int book_pos=getBookPosition(product_id_);//元々の本の位置
        if (book_pos==pos_){
            return true;
        }
        //符号
        boolean judge=true;
        if (book_pos>pos_){//変更先が本棚の最前列//本が左にあるから
            judge=false;
        }
        else{//変更先が本棚の最後尾//本が右にある場合
            judge=true;
        }
        // New slots are staged here and written back once the pass over the keys is done; only the
        // moved book and the shifted books are staged.
        HashMap<String, Integer> add_data=new HashMap<String, Integer>();
        Iterator<String> keys=bookDataHash.keySet().iterator();
        while(keys.hasNext()){
            int data;
            String key_id=keys.next();
            if(key_id.equals(product_id_)){
                //移動させたい該当IDのもの
                add_data.put(key_id,pos_);
            }
            else{
                data=bookDataHash.get(key_id);
                //プラス方向の計算
                if ((!judge)&&(data < book_pos)&&(data>=pos_)) {
                    data++;
                    add_data.put(key_id, data);
                    Log.d(TAG,"change_data:"+key_id+",plus:"+data);
                }
                else if ((judge)&&(data > book_pos)&&(data<=pos_)){
                    data--;
                    add_data.put(key_id, data);
                    Log.d(TAG,"change_data:"+key_id+",minus"+data);
                }

            }
        }
        Iterator<String>add_key=add_data.keySet().iterator();
        while (add_key.hasNext()){
            String keyword=add_key.next();
            int data;
            data=add_data.get(keyword);
            bookDataHash.put(keyword,data);
        }
        Log.d(TAG,"change_data_finish:"+product_id_+","+String.valueOf(bookDataHash.get(product_id_))+"");

        return true;
    }



    /*
    get set
     */
    public int getShelfNo(){
        return shelf_no;
    }
    public int getBookNum(){
        return bookDataHash.size();
    }
    /**
     * Returns the highest slot in use, counting up from 0, so an empty shelf and a shelf whose
     * only slot is 0 both give 0.
     */
    public int getMaxPosition(){
        int pos=0;
        Iterator<String> keys=bookDataHash.keySet().iterator();
        while(keys.hasNext()){
            String key_id=keys.next();
            int data=bookDataHash.get(key_id);
            if(pos<data){
                pos=data;
            }
        }
        //最大値
        return pos;
    }

    public String getShelfName(){
        return shelf_name;
    }
    /**
     * Returns -1 when the book is not on this shelf.
     */
    public int getBookPosition(final String product_id_){
        if (hasBook(product_id_)){
            return bookDataHash.get(product_id_);
        }
        else{
            return -1;
        }
    }
    public boolean hasBook(final String product_id_){
        if (bookDataHash.containsKey(product_id_)) {
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Scans every entry for the slot and returns the first match in the map's iteration order, or
     * null when no book holds that slot.
     */
    public String getBookPrdID(final int book_pos_){
        String book_id=null;//最終的に返す本のID
        Log.d(TAG,"getBookPrdID:book_pos="+book_pos_);
        Iterator<String>keys=bookDataHash.keySet().iterator();
        while(keys.hasNext()){
            String key_id=keys.next();
            int data=bookDataHash.get(key_id);
            if(book_pos_ ==data) {
                //ハッシュのkeyを本に対するID
                book_id=key_id;
                break;
            }
        }
        return book_id;
    }
    public int getSortNo(){
        return sort_no;
    }
    public HashMap<String,Integer> getBookDataHash(){
        return bookDataHash;
    }
}
