/*
 * Draws a bitmap behind a GridView's items as a repeating band, one per row. The bands follow the
 * first visible child's top and height, so they scroll with the rows. The bitmap is drawn before
 * the children.
 */
package com.alteza.en_app.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import com.alteza.en_app.R;

/**
 * Gridviewの背景線追加用
 *
 */
public class MyGridView extends GridView {

	private static final float DEFAULT_ROW_HEIGHT_DIP = 200;
	/** 背景画像 */
	private Bitmap background;

	/**
	 * コンストラクタ
	 *
	 *
	 */
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 背景画像読み込み
		background = BitmapFactory.decodeResource(getResources(),
												  R.drawable.rack_dl_length_tab);
	}

	/**
	 * コンストラクタ
	 *
	 *
	 */
	public MyGridView(Context context) {
		super(context);
		background = BitmapFactory.decodeResource(getResources(), R.drawable.rack_dl_length_tab);
	}

	@Override
    protected void dispatchDraw(Canvas canvas) {
    	int count = getChildCount();
    	// Starting at the first child's top, which can be negative while scrolled, keeps the bands
    	// lined up with the rows.
    	int top = count > 0 ? getChildAt(0).getTop() : 0;
    	// With no children, a 200 dip default is used: at density 2.0, 2.0 * 200 + 0.5 = 400.5,
    	// which truncates to 400 px.
    	int row_height = count > 0 ? getChildAt(0).getHeight() : (int) (getContext().getResources().getDisplayMetrics().density * DEFAULT_ROW_HEIGHT_DIP + 0.5f);
    	int back_width  = background.getWidth();
    	int back_height = background.getHeight();
    	int list_width  = this.getWidth();
    	int list_height = this.getHeight();

    	Rect src_rect = new Rect(0, 0, back_width, back_height);
    	// 背景を1行ずつ描画
        for(int i = top;i < list_height; i += row_height) {
			Rect dest_rect = new Rect(0, i, list_width, i + row_height);
        	// The whole bitmap is stretched into each list-width by row-height band.
        	canvas.drawBitmap(background, src_rect, dest_rect, null);
        }

        // 背景より上に描画されるように
        super.dispatchDraw(canvas);
    }
}
