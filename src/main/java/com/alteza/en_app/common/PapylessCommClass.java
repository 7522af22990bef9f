/*
 * Holds shared constants (preference keys, private file names, limits and view settings) and
 * static helpers. The helpers cover the app version, user-agent strings, display size, Unix time,
 * last-occurrence replacement, MD5 hex digests and Bundle debug dumps. They keep no state of their
 * own. getAppBrowserUA combines getAppBaseUA, which reads a stored UA from PapyAppDataManager,
 * with getAppVersionName.
 */
package com.alteza.en_app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

//*******************************************************************
//汎用処理・共通定数クラス
//*******************************************************************
public class PapylessCommClass {
	
	public static final int MAX_BOOK_NUM = 0;

	//*******************************************************************
	//上限数（本棚）
	//
	public static final int MAX_SHELF_NAME = 50;
	public static final int MAX_SHELF_NUM = 50;
	
  /**
   * The bookshelf keys share the "bookshelf_data_" prefix held in the Head constant. The history,
   * notify and image-view groups below follow the same pattern.
   */
  public static final String BookShelfPreferKeyHead = "bookshelf_data_";
  public static final String BookShelfPreferKeyLastPage = "bookshelf_data__last_page";

  public static final String BookHistoryPreferKeyHead = "bookhistory_data_";
  public static final String BookHistoryPreferKeyRead = "bookhistory_data__read";
  public static final String BookHistoryPreferKeyDL = "bookhistory_data__download";
  public static final String NotifyPreferKeySendFlg="notify_data_send_flg";
  public static final String NotifyPreferKeyUsc="notify_data_usc";
  public static final String NotifyPreferKeyDevToken="notify_data_token";

  public static final String papy_app_prefer_name = "co_papy_app_data";

  public static final String EpubViewPreferKeyEpubExists = "epub_exists";

  public static final String ImageViewPreferKeyHead = "img_view_";
  public static final String ImageViewPreferKeyShowLimitToast = "img_view_limit_toast";
  public static final String ImageViewPreferKeyShowImageQToast = "img_view_imageq_toast";
  public static final String ImageViewPreferKeyQuaAuto = "img_view_image_quarity_auto";
  public static final String ImageViewPreferKeySpread = "img_view_spread";
  public static final String ImageViewPreferKeyFit = "img_view_fit";
  public static final String ImageViewPreferKeySingleQua = "img_view_image_quarity_single";
  public static final String ImageViewPreferKeySpreadQua = "img_view_image_quarity_spread";
  /**
   * A suffix, not a full key: it starts with an underscore so it can be appended to another key.
   */
  public static final String ImageViewPreferKeyLastPageBottom = "_last_page";
  public static final String ImageViewPreferKeyShowTop = "img_view_show_top";
  public static final String ImageViewPreferKeyTapWidth = "img_view_tap_width";
  
  public static final String TabPreferKeyStartPageSetting = "tab_data_start_page_setting";
  public static final String TabPreferKeyLastPage = "tab_data_last_page";
  
  
  /**
   * This field is not final and ends with a slash, so getAppBrowserUA can append the version name
   * directly.
   */
  public static String APP_CLIENT_NAME = "EnRentaApp/";
  public static String APP_HTTP_CLIENT_NAME = " HttpClient";
  
  public static final String FILE_NAME_APP_DATA="papy_app_data";
  /**
   * Holds the last seen app version. PapyStartProcess reads it and rewrites it.
   */
  public static final String FILE_NAME_VERSION="papy_app_ver";
  /**
   * A marker file that PapyStartProcess deletes on its first sighting.
   */
  public static final String FILE_NAME_VERSION_UP="papy_app_ver_up";
  public static final String FILE_NAME_APPLOG="papy_app_log";
  public static final String FILE_NAME_APPUSELOG="papy_app_use_log";
  public static final String FILE_NAME_BILLING_FLAG="papy_purchase_flg";
  public static final String FILE_NAME_RATING_SETTING = "papy_rating_setting";
  
  public static final String LOCAL_HELP_PATH="file:///android_asset/help/localHTML.html";

  //画像ビューアーのタップ幅設定値
  public static final int TAP_WIDTH_MAX=3;
  public static final int TAP_WIDTH_MIN=0;
  public static final int TAP_WIDTH_DEF=3;
  
  //下記「SCREAN_TYPE_」系はアニメーションタイプ
  public static final int SCREAN_TYPE_TAP=0;
  public static final int SCREAN_TYPE_ALL=1;
  public static final int SCREAN_TYPE_NONE=2;


  //下記は縦横
  public static final int DEV_DIRECTION_VERTICAL = 0;
  public static final int DEV_DIRECTION_HORIZON = 1;
  
  //下記は開き（左右どちらのページから開くか）
  public static final int OPEN_STYLE_RIGHT = 1;
  /**
   * The two opening sides are +1 and -1, so the sign gives the direction.
   */
  public static final int OPEN_STYLE_LEFT = -1;
  
  //画像ビューアー画質設定値
  public static final int IMAGE_VIEWER_DEF_SINGLE_QUA = 1;
  public static final int IMAGE_VIEWER_DEF_SPREAD_QUA = 2;

  public static final int HEIGHT_Q_BORDER = 150000;

  public static final int TAB_ID_STORE = 1;
  public static final int TAB_ID_MYBOOKS = 2;
  public static final int TAB_ID_DOWNLOAD = 3;
  public static final int TAB_ID_MYPAGE = 4;
  
  public static final int ST_TAB_ID_AUTO = 0;
  public static final int ST_TAB_ID_STORE = 1;
  public static final int ST_TAB_ID_MYBOOKS = 2;
  public static final int ST_TAB_ID_DOWNLOAD = 3;
  public static final int ST_TAB_ID_MYPAGE = 4;
  

  //アプリバージョン名取得
  public static String getAppVersionName(Context c){
	  PackageManager pm = c.getPackageManager();
		// "UnKnown" is returned when the package lookup fails.
		String ret = "UnKnown";
	  try {
			PackageInfo pi=pm.getPackageInfo(c.getPackageName(), PackageManager.GET_ACTIVITIES);
			ret = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	  return ret;
  }
  
  private static String getAppBaseUA(Context c){
	  String ret = PapyAppDataManager.getUA(c);
	  // A stored UA shorter than 5 characters is replaced by the system http.agent property.
	  if(ret.length()<5){
		  ret = System.getProperty("http.agent");
	  }
	  return ret;
  }

  //WebView系UA作成
  public static String getAppBrowserUA(Context c){
	  // The result is the base UA, a space, then APP_CLIENT_NAME directly followed by the version
	  // name, for example APP_CLIENT_NAME plus "3.0.2".
	  String ret = getAppBaseUA(c)+" "+APP_CLIENT_NAME+getAppVersionName(c);
	  
	  return ret;
  }

  //-----------------------------------------------------------------------------------------------
  // サイズ取得処理 override.
  // getSizeが無い場合は幅・高さを個別に取得
  //-----------------------------------------------------------------------------------------------
  public static void overrideGetSize(Display display, Point point) {
	    try {
	        // getSize(Point) is looked up by reflection. If the platform lacks it, getWidth and
	        // getHeight fill the point instead. Other reflection errors are only printed and leave
	        // the point unchanged.
	        Method mGetSize = Display.class.getMethod("getSize", new Class[] {Class.forName("android.graphics.Point")});
	        mGetSize.invoke(display, point);
	    } catch (NoSuchMethodException e) {
	    	point.x = display.getWidth();
	    	point.y  = display.getHeight();
	    } catch (ClassNotFoundException c) {
			c.printStackTrace();
		} catch (IllegalArgumentException i) {
			i.printStackTrace();
		} catch (IllegalAccessException i) {
			i.printStackTrace();
		} catch (InvocationTargetException i) {
			i.printStackTrace();
		} 
  }

  //-----------------------------------------------------------------------------------------------
  //PapyDB用Date定義…これだけ処理ほぼなのでクラス化
  //-----------------------------------------------------------------------------------------------
  public static int getIntUNIXTIME(){
    // Gives seconds since the Unix epoch as an int. makeUUID uses this value in hex.
    return (int) (System.currentTimeMillis()/1000);
  }
  public static String replaceLast (String str,String regex,String replacement){
	    String ret = str;
	    // The regex argument is matched as plain text through lastIndexOf, not as a pattern. For
	    // example, replaceLast("a.b.c", ".", "-") gives "a.b-c". With no match, str is returned
	    // unchanged.
	    int idx = str.lastIndexOf(regex);
	    if(idx>-1){
	      ret = str.substring(0,idx)+replacement+str.substring(idx+regex.length(),str.length());
	    }
	    return ret;
  }

  public static SimpleDateFormat getPapyDBDateFormat(){
    // Returns a new formatter on every call, so callers never share one. It uses the default time
    // zone and locale.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }
  public static String md5(String s) {
     String ret = null;
     MessageDigest digest;
     // A null input returns null. If the MD5 algorithm is missing, the result is "".
     if(s!=null){
       try {
         digest = java.security.MessageDigest.getInstance("MD5");
         digest.update(s.getBytes());
         // Signum 1 keeps the value positive. toString(16) drops leading zero digits, and the loop
         // below restores them so the result is always 32 hex characters.
         BigInteger md5Hash = new BigInteger(1, digest.digest());
         ret =  md5Hash.toString(16);
         while (ret.length() < 32) {
           ret = "0" + ret;
         }
       } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         ret = "";
       }
     }
     return ret;
   }
  
  //***********************************
  //Bundle内容のデバッグダンプ用
  //***********************************
  public static void dumpExtras(String tag, Bundle extras)
  {
      if (extras == null) return;
      Set<String> keys = extras.keySet();
      Iterator<String> it = keys.iterator();

      while (it.hasNext())
      {
          String key = it.next();

          Object obj = null;
          try
          {
              obj = extras.get(key);
          }
          catch (BadParcelableException e)
          {
              // obj stays null; the read below fails the same way and logs it
          }

          if (obj instanceof Bundle)
          {
              // Nested Bundles are dumped recursively under the same tag. Their keys are logged
              // without the parent key.
              dumpExtras(tag, (Bundle) obj);
          }
          else
          {
              try
              {
                  // The value is read again here. If a Bundle value could not be read above, this
                  // read fails too and lands in the warning below.
                  Log.v(tag, "Extra[" + key + "] :" + extras.get(key));
              }
              catch (BadParcelableException e)
              {
                  Log.w(tag, "Extra contains unknown class instance for ["+key+"]: ", e);
              }
          }
      }
  }

}
