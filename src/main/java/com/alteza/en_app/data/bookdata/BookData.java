/*
 * Holds one book's catalogue and rental fields as plain mutable values, set through the
 * constructor or setters and read back through getters. The rental end is kept as JST text in
 * yyyy-MM-dd HH:mm:ss form. Four getters parse it again on each call and return device-zone text,
 * compact yyyyMMddHHmmss text or epoch seconds. Any value starting with 9999 means an unlimited
 * rental, and each of these conversions then returns 9999 at once. A parse failure prints the
 * stack trace and yields an empty string, or 0 for the seconds value.
 */
package com.alteza.en_app.data.bookdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BookData {
    private String prd_id;
    private String title;
    private String ext;
    private int openlr;
    private int page_max;
    private String description;
    private String regist_date;
    private String update_date;
    private boolean flg_new;
    private String user_id;
    /**
     * Expected as yyyy-MM-dd HH:mm:ss in JST, or starting with 9999 for no limit; the rental
     * getters call startsWith on it, so it must be non-null before any of them runs.
     */
    private String rental_end; //JST

    public BookData(final String prd_id_, final String title_,final String ext_,final int openlr_, final int page_max_, final String description_,
                    final String regist_date_,final String update_date_, final boolean flg_new_, final String user_id_, final String rental_end_ ){
        prd_id=prd_id_;
        title=title_;
        ext=ext_;
        openlr=openlr_;
        page_max =page_max_;
        description =description_;
        regist_date=regist_date_;
        update_date=update_date_;
        flg_new=flg_new_;
        user_id = user_id_;
        rental_end =rental_end_;
    }
    /*
    書籍に紐づいたデータの管理クラス
     */

    /*
    set
     */
    public void setPrdID(final String prd_id_){
        prd_id =prd_id_;
    }
    public void setTitle(final String title_){
        title =title_;
    }
    public void setOpenlr(final int openlr_){
        openlr=openlr_;
    }
    public void setExt(final String ext_){
        ext=ext_;
    }
    public void setDescription(final String description_){
        description =description_;
    }
    public void setPageMax(final int page_max_){
        page_max =page_max_;
    }
    public void setRegistdate (final String regist_date_){
        regist_date =regist_date_;
    }
    public void setUpdatedate (final String update_date_){
        update_date =update_date_;
    }
    public void setFlgNew(final boolean flg_new_){
        flg_new=flg_new_;
    }
    public void setUserID(final String user_id_){
        user_id =user_id_;
    }
    //jst
    public void setRentalEndJST(final String rental_end_){
        rental_end =rental_end_;
    }

    /*
    get
     */
    public String getPrdID(){
        return prd_id;
    }
    public String getTitle(){
        return title;
    }
    /**
     * Shortens the title to its first head and last tail characters joined by dot_str; for example
     * a 10-character title with head 3, tail 2 and "..." becomes characters 0-2, the dots, then
     * characters 8-9.
     */
    public String getSubTitle(int head,int tail,final String dot_str){
        //つなぎの文字はString型で指定
        if (title==null) {
            return "";
        }
        int length=title.length();
        // Titles no longer than head+tail come back whole, so dot_str never makes a short title
        // longer.
        if (length<=(head+tail)){
            //そのままリターン
            return title;
        }
        else{
            return title.substring(0,head)+dot_str+title.substring(length-tail,length);
        }
    }
    public int getOpenlr(){
        return openlr;
    }
    public String getExt(){
        return ext;
    }
    public String getdescription(){
        return description;
    }
    public int getPageMax(){
        return page_max;
    }
    public String getRegistDate(){
        return regist_date;
    }
    public String getUpdateDate(){
        return update_date;
    }
    public boolean getFlgNew(){
        return flg_new;
    }
    public String getUserID(){
        return user_id;
    }
    public String getRentalEndJST(){
        return rental_end;
    }
    public String getRentalEndDev(){
        if (rental_end.startsWith("9999")){
            //無制限の場合
            return "9999";
        }
        // Parsing in JST and formatting in the device zone shifts the clock: a JST 10:00:00 shows
        // as 01:00:00 on a device set to UTC.
        SimpleDateFormat sdf_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        sdf_jst.setTimeZone(TimeZone.getTimeZone("JST"));
        SimpleDateFormat sdf_dev = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf_dev.setTimeZone(TimeZone.getDefault());
        String rental_str=null;
        try {
            rental_str = sdf_dev.format(sdf_jst.parse(rental_end));
        } catch (ParseException e) {
            e.printStackTrace();
            rental_str="";
        }
        return rental_str;
    }
    public String getRentalEndYmdHisJSTString(){
        if (rental_end.startsWith("9999")){
            //無制限の場合
            return "9999";
        }
        // Neither formatter is given a time zone, so both use the device default; parse and format
        // cancel out and the same wall-clock digits come back without separators, e.g. 10:00:00
        // ends as 100000.
        SimpleDateFormat sdf_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        SimpleDateFormat sdf_ymdhis_jst = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        String ymdhis_jst=null;
        try {
            ymdhis_jst=sdf_ymdhis_jst.format(sdf_jst.parse(rental_end));
        } catch (ParseException e) {
            e.printStackTrace();
            ymdhis_jst="";
        }
        return ymdhis_jst;

    }
    public String getRentalEndYmdHisDevString(){
        if (rental_end.startsWith("9999")){
            //無制限の場合
            return "9999";
        }
        SimpleDateFormat sdf_jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        sdf_jst.setTimeZone(TimeZone.getTimeZone("JST"));
        // Same zone shift as getRentalEndDev, but in the fixed-width yyyyMMddHHmmss form, whose
        // digit strings compare in time order.
        SimpleDateFormat sdf_ymdhis_dev = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String ymdhis_dev=null;
        sdf_ymdhis_dev.setTimeZone(TimeZone.getDefault());
        try{
            ymdhis_dev = sdf_ymdhis_dev.format(sdf_jst.parse(rental_end));
        } catch (ParseException e) {
            e.printStackTrace();
            ymdhis_dev="";
        }
        return ymdhis_dev;
    }
    /**
     * Returns the rental end as whole seconds since the Unix epoch by dividing the millisecond
     * value by 1000; the unlimited marker returns the plain number 9999 and a parse failure leaves
     * 0.
     */
    public long getRentalEndTime2(){
        if (rental_end.startsWith("9999")) {
            //無制限の場合
            return 9999;
        }
        SimpleDateFormat sdf_jst = new SimpleDateFormat();
        // As in getRentalEndDev and getRentalEndYmdHisDevString, the parser is given the JST zone,
        // so the result does not depend on the device time zone.
        TimeZone timeZoneJST = TimeZone.getTimeZone("JST");
        sdf_jst.applyPattern("yyyy-MM-dd HH:mm:ss");
        sdf_jst.setTimeZone(timeZoneJST);
        Date date_jst;
        long long_data =0;
        try {
            date_jst = sdf_jst.parse(this.rental_end);
            long_data=date_jst.getTime()/1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return long_data;

    }
}
