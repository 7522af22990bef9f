/*
 * Runs the shared checks before a book opens. It sends an EPUB whose download is unfinished back
 * to the bookshelf, stops an expired rental with a centered toast, and starts the image viewer for
 * any book that is not EPUB. It returns true when it has started navigation itself. It returns
 * false when the caller must act: for an expired book and for a ready EPUB.
 */
package com.alteza.en_app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.viewer.image.ImageViewerActivity;

/**
 * Viewerの起動時の共通処理を担う
 */
public class PapyViewerManager extends Activity {
	private static final String TAG = PapyViewerManager.class.getSimpleName();
	
    public boolean startViewer(Context context, BookData book){
		PapyDataManager model = new PapyDataManager();
		
    	//----------------------------------------------------
    	//DL未完了のepubの場合、本棚へ戻る
    	//----------------------------------------------------
    	if(model.checkDLEnd(context, book.getPrdID()) || !(book.getExt().equals("epubx") || book.getExt().equals("epub")) ){
			//DL完了の場合あるいはepub以外
    	}else{
    		// Reached only for an epub or epubx book whose download checkDLEnd reports as not
    		// finished.
    		Log.d(TAG,"koko1 ");
    		finish();
    		context.startActivity(new Intent(context, BookshelfActivity.class));
    		return true; //go bookshelf
    	}
    	
    	//----------------------------------------------------
    	//期限チェック
    	//----------------------------------------------------
		long limit_time = book.getRentalEndTime2();
		
		//現在日時
		long now = System.currentTimeMillis()/1000;
		Log.d(TAG,"limit_time:"+ limit_time);
    	// A limit of exactly 9999 skips the expiry check. Any other limit is compared in seconds
    	// with the current time.
    	if(limit_time!=9999 && now  >limit_time){
    		Log.d(TAG,"limit over:"+now +">"+limit_time);
    		//期間ビューアー 制限される
    		Toast toast = null;
    		String limit_day = book.getRentalEndYmdHisDevString();
    		int i = limit_day.length();
        	String msg="";
        	// The end string needs at least 12 characters, read as YYYYMMDDhhmm and shown as
        	// "YYYY/MM/DD hh:mm". Anything shorter shows the unknown-limit text instead.
        	if(i<12){
        		msg=context.getString(R.string.com_limit_unknown);
        	}else{
        		msg=limit_day.substring(0, 4)+"/"+
                        limit_day.substring(4, 6)+"/"+
                        limit_day.substring(6, 8)+" "+
                        limit_day.substring(8, 10)+":"+
                        limit_day.substring(10, 12);
            }
        	toast =Toast.makeText(context, context.getString(R.string.pg_dialog_limit_over3, msg), Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        	return false;
    	}

    	//epub以外は画像ビューアーへ
    	if(book.getExt().equals("epub") || book.getExt().equals("epubx")){
    		return false;
		}else{
			
			//画像
		    Intent intent = new Intent(context, ImageViewerActivity.class);
	        intent.putExtra("prd_id", book.getPrdID());
	        // CLEAR_TOP brings an existing image viewer in the task to the front and clears the
	        // activities above it, instead of stacking another viewer.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
			context.startActivity(intent);
    	}
    	
    	return true;
    }
    	
}
