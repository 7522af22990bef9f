/*
 * Holds one row that links a book's product id to a shelf number and a sort position, as three
 * plain mutable values with matching getters and setters.
 */
package com.alteza.en_app.data.bookdata;

public class RelationData {

//    テーブル(table name)
//            ●prd_id(キー)
//    ●shelf_no
//    ●sort_no
    private String prd_id;
    private int shelf_no;
    private int sort_no;

    public RelationData(final String prd_id_,final int shelf_no_,final int sort_no_){
        prd_id =prd_id_;
        shelf_no =shelf_no_;
        sort_no=sort_no_;
    }
    /*
    set
     */
    public void setPrdId(final String prd_id_){
        prd_id =prd_id_;
    }
    public void setShelfNo(final int shelf_no_){
        shelf_no=shelf_no_;
    }
    public void setSortNo(final int sort_no_){
        sort_no=sort_no_;
    }

    /*
    get
     */
    public String getPrdId(){
        return prd_id;
    }
    public int getShelfNo(){
        return shelf_no;
    }
    public int getSortNo(){
        return sort_no;
    }
}
