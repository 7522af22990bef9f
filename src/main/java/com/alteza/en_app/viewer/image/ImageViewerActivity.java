package com.alteza.en_app.viewer.image;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyContentsResManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.sqlite.PapyDBManager;
import com.alteza.en_app.help.HelpImageActivity;

/**
 * Shows a downloaded image book, one page or a two-page spread at a time. Page i is line i of
 * "<prd_id>.idx"; its bytes are read out of "<prd_id>.res". The settings are the ones that
 * ViewerImageSettingsActivity saves in "co_papy_app_data".
 */
public class ImageViewerActivity extends PapyBaseActivity
{
	private static final String TAG = ImageViewerActivity.class.getSimpleName();
	private static final int REQUEST_CODE_SETTING = 1;
	private static final int SPREAD_TYPE_ON = 1;
	private static final int SPREAD_TYPE_OFF = 2;
	private static final int FIT_TYPE_ON = 1;
	private static final int QUALITY_HIGH = 1;
	private static final int SAMPLE_SIZE_NORMAL = 2;

	private String prd_id;
	private BookData book;
	private PapyContentsResManager res_manager = new PapyContentsResManager();
	private int page_max = 0;
	/** The page shown; in a spread, the first page of the pair. */
	private int now_page = 0;
	private boolean flg_spread = false;
	private int sample_size = 1;

	private int spread_type = 0;
	private int fit_type = FIT_TYPE_ON;
	private boolean flg_quality_auto = true;
	private int quality_single = PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA;
	private int quality_spread = PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA;
	private boolean flg_image_q_toast = true;
	private boolean flg_limit_toast = false;
	private int type_show_top = PapylessCommClass.SCREAN_TYPE_TAP;

	private View layout_top;
	/** With a single page only image_left is shown. */
	private ImageView image_left;
	private ImageView image_right;
	private SeekBar seek_bar;
	private TextView seek_no_text;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_viewer_image);

		prd_id = getIntent().getStringExtra("prd_id");
		Log.d(TAG, "prd_id=" + prd_id);
		if(prd_id != null)
		{
			PapyDBAdapter db_adapter = new PapyDBAdapter(this);
			db_adapter.open();
			Cursor cursor = db_adapter.getBookData(prd_id);
			book = PapyDBManager.convertCursorToBookData(cursor);
			cursor.close();
			db_adapter.close();
			page_max = res_manager.getResFileSizeFromIdxdata(this, prd_id);
		}
		if(book == null || page_max < 1)
		{
			startErrorDialog(getString(R.string.pg_img_viewer_err_no_contents));
			return;
		}
		PapyDataManager.addReadHistory(this, "read", prd_id);

		setViews();
		loadSettings();
		showSettingToasts();
		showPage(PapyDataManager.getLastPage(this, prd_id, 0, 1));
	}

	private void setViews()
	{
		layout_top = findViewById(R.id.linearLayoutTop);
		LinearLayout main_layout = (LinearLayout)findViewById(R.id.MainLayout);
		image_left = new ImageView(this);
		image_right = new ImageView(this);
		main_layout.addView(image_left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		main_layout.addView(image_right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		main_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the "on tap" setting lets a tap show or hide the top menu.
				if(type_show_top == PapylessCommClass.SCREAN_TYPE_TAP)
				{
					layout_top.setVisibility(layout_top.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});

		MyButtonClickListener listener = new MyButtonClickListener();
		((Button)findViewById(R.id.ViewerImage_Button_home)).setOnClickListener(listener);
		((Button)findViewById(R.id.ViewerImage_Button_setting)).setOnClickListener(listener);
		((Button)findViewById(R.id.ViewerImage_Button_help)).setOnClickListener(listener);
		((Button)findViewById(R.id.ViewerImage_Button_left)).setOnClickListener(listener);
		((Button)findViewById(R.id.ViewerImage_Button_right)).setOnClickListener(listener);

		// SeekBarLeft is mirrored: a book turning right to left starts at its right end.
		boolean right_open = isRightOpen(book.getOpenlr());
		findViewById(right_open ? R.id.SeekBarRight : R.id.SeekBarLeft).setVisibility(View.GONE);
		seek_bar = (SeekBar)findViewById(right_open ? R.id.SeekBarLeft : R.id.SeekBarRight);
		seek_bar.setVisibility(View.VISIBLE);
		seek_bar.setMax(page_max - 1);
		seek_no_text = (TextView)findViewById(R.id.seek_no_text);
		seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				seek_no_text.setText((progress + 1) + "/" + page_max);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				showPage(seekBar.getProgress());
			}
		});
	}

	/**
	 * Reads the settings; defaults as in ViewerImageSettingsActivity.
	 */
	private void loadSettings()
	{
		SharedPreferences shared = getSharedPreferences(PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE);
		spread_type = shared.getInt(PapylessCommClass.ImageViewPreferKeySpread, 0);
		fit_type = shared.getInt(PapylessCommClass.ImageViewPreferKeyFit, FIT_TYPE_ON);
		flg_quality_auto = shared.getBoolean(PapylessCommClass.ImageViewPreferKeyQuaAuto, true);
		quality_single = shared.getInt(PapylessCommClass.ImageViewPreferKeySingleQua, PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA);
		quality_spread = shared.getInt(PapylessCommClass.ImageViewPreferKeySpreadQua, PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA);
		flg_image_q_toast = shared.getBoolean(PapylessCommClass.ImageViewPreferKeyShowImageQToast, true);
		flg_limit_toast = shared.getBoolean(PapylessCommClass.ImageViewPreferKeyShowLimitToast, false);
		type_show_top = shared.getInt(PapylessCommClass.ImageViewPreferKeyShowTop, PapylessCommClass.SCREAN_TYPE_TAP);
		Log.d(TAG, "settings:spread=" + spread_type + ",fit=" + fit_type + ",top=" + type_show_top);

		layout_top.setVisibility(type_show_top == PapylessCommClass.SCREAN_TYPE_ALL ? View.VISIBLE : View.GONE);
		applyLayout();
	}

	/**
	 * Spread and image quality depend on the orientation as well as on the settings.
	 */
	private void applyLayout()
	{
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		flg_spread = isSpread(spread_type, landscape);
		sample_size = getSampleSize(flg_spread, flg_quality_auto, quality_single, quality_spread);
	}

	private void showSettingToasts()
	{
		if(flg_image_q_toast)
		{
			Toast.makeText(this, getString(sample_size == 1 ? R.string.pg_img_viewer_quo_high : R.string.pg_img_viewer_quo_mid), Toast.LENGTH_SHORT).show();
		}
		if(flg_limit_toast)
		{
			String limit = (book.getRentalEndTime2() == 9999) ? getString(R.string.com_unlimited) : book.getRentalEndDev();
			Toast.makeText(this, getString(R.string.pg_img_viewer_limit, limit), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for books that open from the right, whose pages turn right to left.
	 */
	private static boolean isRightOpen(int openlr)
	{
		return openlr == PapylessCommClass.OPEN_STYLE_RIGHT;
	}

	/**
	 * Spread setting 1 always shows two pages, 2 never, and auto (0) in landscape.
	 */
	private static boolean isSpread(int spread_type, boolean landscape)
	{
		if(spread_type == SPREAD_TYPE_ON) return true;
		if(spread_type == SPREAD_TYPE_OFF) return false;
		return landscape;
	}

	/**
	 * BitmapFactory sample size: 1 for high quality, 2 for normal. In auto the defaults
	 * IMAGE_VIEWER_DEF_SINGLE_QUA and IMAGE_VIEWER_DEF_SPREAD_QUA apply.
	 */
	private static int getSampleSize(boolean spread, boolean quality_auto, int quality_single, int quality_spread)
	{
		int quality;
		if(quality_auto)
		{
			quality = spread ? PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA : PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA;
		}
		else
		{
			quality = spread ? quality_spread : quality_single;
		}
		return (quality == QUALITY_HIGH) ? 1 : SAMPLE_SIZE_NORMAL;
	}

	/**
	 * The first page of the view that holds page: spreads pair pages 0-1, 2-3, ...
	 */
	private static int getViewTopPage(int page, boolean spread)
	{
		return spread ? page - page % 2 : page;
	}

	/**
	 * The pages on the left and right image, -1 for none. A book that opens from the right has
	 * the first page of a spread on the right.
	 */
	private static int[] getShownPages(int page, int page_max, boolean spread, int openlr)
	{
		if(!spread)
		{
			return new int[]{page, -1};
		}
		int first = getViewTopPage(page, true);
		int second = (first + 1 < page_max) ? first + 1 : -1;
		return isRightOpen(openlr) ? new int[]{second, first} : new int[]{first, second};
	}

	/**
	 * The page shown after the left (direction -1) or the right (+1) button. The left button
	 * goes forward in a book that opens from the right. Past either end the page stays.
	 */
	private static int turnPage(int page, int page_max, boolean spread, int openlr, int direction)
	{
		int forward = isRightOpen(openlr) ? -direction : direction;
		int next = getViewTopPage(page, spread) + forward * (spread ? 2 : 1);
		if(next < 0 || next >= page_max)
		{
			return page;
		}
		return next;
	}

	/**
	 * Shows page (with its partner in a spread), moves the seek bar and saves the page.
	 */
	private void showPage(int page)
	{
		page = Math.max(0, Math.min(page, page_max - 1));
		now_page = getViewTopPage(page, flg_spread);
		int[] pages = getShownPages(now_page, page_max, flg_spread, book.getOpenlr());
		Log.d(TAG, "showPage:" + now_page + " left=" + pages[0] + " right=" + pages[1]);

		image_right.setVisibility(flg_spread ? View.VISIBLE : View.GONE);
		boolean left_ok = setPageImage(image_left, pages[0], flg_spread ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_CENTER);
		boolean right_ok = setPageImage(image_right, pages[1], ImageView.ScaleType.FIT_START);
		if(!left_ok || !right_ok)
		{
			Toast.makeText(this, getString(R.string.pg_viewer_manager_now_dl), Toast.LENGTH_SHORT).show();
		}

		seek_bar.setProgress(now_page);
		seek_no_text.setText((now_page + 1) + "/" + page_max);
		PapyDataManager.saveLastPage(this, prd_id, now_page);
	}

	/**
	 * Decodes page into view. Returns false when the page's bytes are not written yet.
	 */
	private boolean setPageImage(ImageView view, int page, ImageView.ScaleType fit_scale)
	{
		view.setScaleType(fit_type == FIT_TYPE_ON ? fit_scale : ImageView.ScaleType.CENTER);
		view.setImageDrawable(null);
		if(page < 0)
		{
			return true;
		}
		byte[] data = res_manager.getPageData(this, prd_id, page);
		if(data == null)
		{
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample_size;
		view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Auto spread follows the orientation; the manifest keeps the activity on rotation.
		if(book != null && page_max > 0)
		{
			applyLayout();
			showPage(now_page);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_SETTING && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra("restart", false))
		{
			loadSettings();
			showSettingToasts();
			showPage(now_page);
		}
	}

	private class MyButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.ViewerImage_Button_left)
			{
				showPage(turnPage(now_page, page_max, flg_spread, book.getOpenlr(), -1));
			}
			else if(v.getId() == R.id.ViewerImage_Button_right)
			{
				showPage(turnPage(now_page, page_max, flg_spread, book.getOpenlr(), 1));
			}
			else if(v.getId() == R.id.ViewerImage_Button_setting)
			{
				startActivityForResult(new Intent(ImageViewerActivity.this, ViewerImageSettingsActivity.class), REQUEST_CODE_SETTING);
			}
			else if(v.getId() == R.id.ViewerImage_Button_help)
			{
				startActivity(new Intent(ImageViewerActivity.this, HelpImageActivity.class));
			}
			else if(v.getId() == R.id.ViewerImage_Button_home)
			{
				Intent intent = new Intent(ImageViewerActivity.this, BookshelfActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * The dialog has only OK, which ends the viewer.
	 */
	private void startErrorDialog(String message)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		dlg.setTitle(getString(R.string.pg_img_viewer_err_dlg_title));
		dlg.setMessage(message);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		dlg.setCancelable(false);
		AlertDialog alert_dlg = dlg.create();
		alert_dlg.show();
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = alert_dlg.findViewById(dividerId);
		// the title divider only exists in some platform dialog layouts
		if(divider != null)
		{
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}
}
