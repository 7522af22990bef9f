/*
 * Screen for the image viewer's preferences: two-page spread mode, fit, automatic or manual image
 * quality, top display mode and two toast toggles, all kept in the "co_papy_app_data"
 * SharedPreferences. onCreate loads the values, setViews binds the widgets, and setListeners puts
 * each value into its widget before attaching that widget's listener. Each user change goes
 * through a set method or listener into one of the save methods, which write the key at once and
 * raise flg_restart. Choosing spread on or off, or unticking automatic quality, first shows a
 * confirmation dialog that cannot be cancelled. Leaving by the back key or the back button returns
 * RESULT_OK with a "restart" extra that carries flg_restart.
 */
package com.alteza.en_app.viewer.image;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;

public class ViewerImageSettingsActivity extends PapyBaseActivity
{
	
	private static final String TAG = ViewerImageSettingsActivity.class.getSimpleName();
	//define
	private static final int SPREAD_TYPE_AUTO = 0;
	/**
	 * Spread modes, stored as these numbers under "img_view_spread".
	 */
	private static final int SPREAD_TYPE_ON = 1;
	private static final int SPREAD_TYPE_OFF = 2;
	/**
	 * Fit modes stored under "img_view_fit"; any stored value other than FIT_TYPE_ON is shown and
	 * saved again as FIT_TYPE_OFF.
	 */
	private static final int FIT_TYPE_ON = 1;
	private static final int FIT_TYPE_OFF = 2;
	
	private Button button_back;
	RadioGroup radio_spread_setting;
	RadioGroup radio_fit_setting;
	private ToggleButton toggle_button_imageq;
	private ToggleButton toggle_button_limit;
	RadioGroup radio_top_show;
	/**
	 * Quality for each layout: 1 selects the height radio button and any other value selects the
	 * normal one. The radio listeners only ever store 1 or 2.
	 */
	private int image_quality_spread = 2;
	private int image_quality_single = 2;
	
	/**
	 * Top display mode: 1 is on, 2 is off, and 0 or any other value is the tap option. Saved under
	 * "img_view_show_top".
	 */
	private int type_show_top = 0;
	
	private int spread_type = SPREAD_TYPE_AUTO;
	private int fit_type = FIT_TYPE_ON;
	/**
	 * Loaded from "img_view_tap_width" and held within TAP_WIDTH_MIN..TAP_WIDTH_MAX by onCreate.
	 */
	private int tap_width = PapylessCommClass.TAP_WIDTH_DEF;
	
	/**
	 * Set to true by every save method. onCreate runs setListeners, which calls setSpreadOn,
	 * setFitOn and setQualityAuto, and each of those saves. So onCreate clears it again
	 * afterwards.
	 */
	private boolean flg_restart = false;
	/**
	 * True means quality is chosen automatically and the manual quality groups stay hidden.
	 */
	private boolean flg_quality_auto = true;
	private boolean flg_image_q_toast = true;
	
	/**
	 * The field starts as true, but onCreate replaces it with the stored value, which is false
	 * when no value is stored.
	 */
	private boolean flg_limit_toast = true;
	
	RadioGroup radio_image_quality_spread;
	RadioGroup radio_image_quality_single;
	CheckBox image_q_check;
	private TextView spread_qua;
	private TextView single_qua;
	private ImageView image_view_spread_on;
	private ImageView image_view_spread_off;
	
	/**
	 * Holds the last confirmation dialog shown; each dialog method replaces it.
	 */
	private AlertDialog image_alertDlg = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView below, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* setting 읽어오기 */
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		// Each default here applies only when the key is absent from the same private file that
		// the save methods write to.
		image_quality_spread = shared.getInt("img_view_image_quarity_spread",PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA);
		spread_type = shared.getInt("img_view_spread",SPREAD_TYPE_AUTO);
		fit_type = shared.getInt("img_view_fit",FIT_TYPE_ON);
		image_quality_single = shared.getInt("img_view_image_quarity_single",PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA);
		flg_quality_auto = shared.getBoolean("img_view_image_quarity_auto",true);
		this.flg_image_q_toast = shared.getBoolean("img_view_imageq_toast",true);
		flg_limit_toast = shared.getBoolean("img_view_limit_toast",false);
		type_show_top = shared.getInt("img_view_show_top",0);
		tap_width = shared.getInt("img_view_tap_width", PapylessCommClass.TAP_WIDTH_DEF);
		
		// A stored width below TAP_WIDTH_MIN is raised to it, and one above TAP_WIDTH_MAX is
		// lowered to it.
		if(tap_width<PapylessCommClass.TAP_WIDTH_MIN) tap_width = PapylessCommClass.TAP_WIDTH_MIN;
		if(tap_width>PapylessCommClass.TAP_WIDTH_MAX) tap_width = PapylessCommClass.TAP_WIDTH_MAX;
		
		Log.d(TAG, "image_quality_setting:" + image_quality_spread + "," + image_quality_single);
		
		flg_restart = false;

		setContentView(R.layout.activity_viewer_image_settings);

		// Views must be bound before setListeners, which uses them directly and through the set
		// methods.
		setViews();

		setListeners();
		flg_restart = false;	// showing the stored settings changed nothing

	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	/**
	 * Binds the widgets and hides the manual quality groups and their labels; setQualityAuto later
	 * decides whether they appear.
	 */
	private void setViews()
	{
		this.button_back = (Button)this.findViewById(R.id.ViewerImageSettings_Button_back);
		this.radio_spread_setting = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_spread);
		this.radio_fit_setting = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_fit);
		this.toggle_button_imageq = (ToggleButton)this.findViewById(R.id.ViewerImageSettings_ToggleButton_imageq);
		this.toggle_button_limit = (ToggleButton)this.findViewById(R.id.ViewerImageSettings_ToggleButton_limit);
		this.radio_top_show = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_top);
		
		this.radio_image_quality_spread = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_spread);
		this.radio_image_quality_single = (RadioGroup)this.findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_single);
		this.image_q_check = (CheckBox)this.findViewById(R.id.ViewerImageSettings_CheckBox_image_q_auto);
		
		this.spread_qua = (TextView)findViewById(R.id.ViewerImageSettings_Text_spread_qua);
		this.image_view_spread_on = (ImageView)findViewById(R.id.ViewerImageSettings_Image_spread_on);
		this.single_qua = (TextView)findViewById(R.id.ViewerImageSettings_Text_single_qua);
		this.image_view_spread_off = (ImageView)findViewById(R.id.ViewerImageSettings_Image_spread_off);
		
		radio_image_quality_spread.setVisibility(View.GONE);
		radio_image_quality_single.setVisibility(View.GONE);
		spread_qua.setVisibility(View.GONE);
		single_qua.setVisibility(View.GONE);
	}

	private void setListeners()
	{
		button_back.setOnClickListener(new MyButtonClickListener());
		// spread
		if( spread_type == SPREAD_TYPE_AUTO)
		{
			setSpreadOn(SPREAD_TYPE_AUTO);
		}
		else if(spread_type == SPREAD_TYPE_ON)
		{
			setSpreadOn(SPREAD_TYPE_ON);
		}
		else
		{
			// Any stored value other than 0 or 1, for example 5, ends up here and is saved again
			// as 2.
			setSpreadOn(SPREAD_TYPE_OFF);
		}
		
		// Attached after the initial setSpreadOn, so the check() inside it cannot open a dialog
		// while the screen is set up. Auto is applied at once, while on and off wait for the
		// dialog's OK.
		radio_spread_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.ViewerImageSettings_RadioButton_spread_auto)
				{
					setSpreadOn(SPREAD_TYPE_AUTO);
				}
				else if(checkedId == R.id.ViewerImageSettings_RadioButton_spread_on)
				{
					startSpreadChangeCheckDialog(SPREAD_TYPE_ON);
				}
				else if(checkedId == R.id.ViewerImageSettings_RadioButton_spread_off)
				{
					startSpreadChangeCheckDialog(SPREAD_TYPE_OFF);
				}
			}
			
		});
		// toast display
		toggle_button_imageq.setChecked(flg_image_q_toast);
		// The toggle is set first and its listener attached afterwards, so restoring the state
		// writes nothing. Each toggle saves both toast flags together.
		toggle_button_imageq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				flg_image_q_toast = isChecked;
				saveShowToast(flg_image_q_toast,flg_limit_toast);
			}
			
		});
		
		toggle_button_limit.setChecked(flg_limit_toast);
		toggle_button_limit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				flg_limit_toast = isChecked;
				saveShowToast(flg_image_q_toast,flg_limit_toast);
			}
		});
		// fit
		if( fit_type == FIT_TYPE_ON)
		{
			setFitOn(FIT_TYPE_ON);
		}
		else
		{
			setFitOn(FIT_TYPE_OFF);
		}
		
		// Fit changes need no confirmation and are saved directly through setFitOn.
		radio_fit_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.ViewerImageSettings_RadioButton_fit_on)
				{
					setFitOn(FIT_TYPE_ON);
				}
				else if(checkedId == R.id.ViewerImageSettings_RadioButton_fit_off)
				{
					setFitOn(FIT_TYPE_OFF);
				}
			}
			
		});
		// image quality
		if(flg_quality_auto == true)
		{	
			// This restore also saves the flag and sets flg_restart, which onCreate clears
			// afterwards.
			setQualityAuto(true);
		}
		else
		{
			setQualityAuto(false);
		}
		// This is a click listener, so the setChecked calls inside setQualityAuto do not fire it;
		// only user taps do. When onClick runs the box already shows its new state, so unchecked
		// means the user is leaving automatic mode and must confirm first.
		image_q_check.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if(((CheckBox)v).isChecked())
				{
					setQualityAuto(true);
				}
				else
				{
					startQualityChangeCheckDialog();
				}
			}
			
		});
		
		if(type_show_top == 1)
		{	
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_on);
		}
		else if(type_show_top == 2)
		{
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_off);
		}
		else
		{
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_tap);
		}
		
		// Any id other than the on or off button, including the tap button, maps back to 0.
		radio_top_show.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.ViewerImageSettings_RadioButton_top_on)
				{
					type_show_top = 1;
				}
				else if(checkedId == R.id.ViewerImageSettings_RadioButton_top_off)
				{
					type_show_top = 2;
				}
				else
				{
					type_show_top = 0;
				}
				saveSowTop(type_show_top);
			}
			
		});
		
		// Restored before the listener is attached, so this check() does not save; any stored
		// value other than 1 selects the normal button.
		if( image_quality_spread == 1)
		{	
			radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height);
		}
		else
		{
			radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_normal);
		}
		
		radio_image_quality_spread.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height)
				{
					image_quality_spread = 1;
				}
				else
				{
					image_quality_spread = 2;
				}
				// The "spread" kind sends the value to the spread key in saveImagequality.
				saveImagequality(image_quality_spread,"spread");
			}
			
		});
		
		if( image_quality_single == 1)
		{	
			radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_height);
		}
		else
		{
			radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_normal);
		}
		
		radio_image_quality_single.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(checkedId == R.id.ViewerImageSettings_RadioButton_single_radiobutton_height)
				{
					image_quality_single = 1;
				}
				else
				{
					image_quality_single = 2;
				}
				// Any kind other than "spread" makes saveImagequality write the single key.
				saveImagequality(image_quality_single,"single");	
			}
			
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key returns the same result as the back button, with "restart" true when a
		// setting has been saved since onCreate last cleared the flag. Other keys return false and
		// so are reported as not handled.
		if(keyCode ==KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			intent.putExtra("restart", flg_restart);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Handles the on-screen back button only; clicks from any other view id are ignored.
	 */
	private class MyButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.ViewerImageSettings_Button_back)
			{
				Intent intent = new Intent();
				intent.putExtra("restart", flg_restart);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	/**
	 * Switches between automatic and manual quality. The true branch ends with the radio buttons
	 * disabled, the box ticked and both groups and labels hidden. The false branch ends with them
	 * enabled, the box unticked and all four views visible. Either way the mode is saved, which
	 * sets flg_restart.
	 */
	private void setQualityAuto(boolean flg)
	{
		if(flg)
		{	
			for(int i=0; i<radio_image_quality_single.getChildCount(); i++)
			{
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for(int i=0; i<radio_image_quality_spread.getChildCount(); i++)
			{
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			
			image_q_check.setChecked(false);
			flg_quality_auto = true;
			
			for(int i=0; i<radio_image_quality_single.getChildCount(); i++)
			{
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for(int i=0; i<radio_image_quality_spread.getChildCount(); i++)
			{
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);
			radio_image_quality_spread.setVisibility(View.GONE);
			radio_image_quality_single.setVisibility(View.GONE);
			spread_qua.setVisibility(View.GONE);
			single_qua.setVisibility(View.GONE);
		}
		else
		{
			for(int i=0; i<radio_image_quality_single.getChildCount(); i++)
			{
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for(int i=0; i<radio_image_quality_spread.getChildCount(); i++)
			{
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);
			flg_quality_auto = false;
			
			for(int i=0; i<radio_image_quality_single.getChildCount(); i++)
			{
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for(int i=0; i<radio_image_quality_spread.getChildCount(); i++)
			{
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			image_q_check.setChecked(false);
			radio_image_quality_spread.setVisibility(View.VISIBLE);
			radio_image_quality_single.setVisibility(View.VISIBLE);
			spread_qua.setVisibility(View.VISIBLE);
			single_qua.setVisibility(View.VISIBLE);
		}
		saveImagequalityAuto(flg_quality_auto);
	}
		
	/**
	 * Records the mode, checks its radio button, shows the "on" image for the chosen mode (for
	 * auto, both images show "off") and saves. A type outside the three constants leaves
	 * spread_type as it was but still saves it again.
	 */
	private void setSpreadOn(int type)
	{
		Log.d(TAG, "spread setting change:" + type);
		if(type == SPREAD_TYPE_AUTO)
		{
			spread_type = SPREAD_TYPE_AUTO;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_auto);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}
		else if(type == SPREAD_TYPE_ON)
		{
			spread_type = SPREAD_TYPE_ON;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_on);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_on));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}
		else if(type == SPREAD_TYPE_OFF)
		{
			spread_type = SPREAD_TYPE_OFF;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_off);
			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_on));
		}
		saveImageSpread(spread_type);
	}
	
	/**
	 * Same pattern as setSpreadOn for fit; any type other than the two constants just saves the
	 * current fit_type again.
	 */
	private void setFitOn(int type)
	{
		Log.d(TAG, "fit setting change:" + type);
		if(type == FIT_TYPE_ON)
		{
			fit_type = FIT_TYPE_ON;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_on);
		}
		else if(type == FIT_TYPE_OFF)
		{
			fit_type = FIT_TYPE_OFF;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_off);
		}
		saveImageFit(fit_type);
	}
	
	
	/**
	 * Every save method follows the same steps: set flg_restart, put one or two keys into the
	 * shared file, then commit(), which writes before returning.
	 */
	private void saveImagequalityAuto(boolean flg)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		editor.putBoolean("img_view_image_quarity_auto",flg);
		editor.commit();
	}
	
	/**
	 * A kind of "spread" writes the spread key; any other string, including "single", writes the
	 * single key.
	 */
	private void saveImagequality(int value,String kind)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		if(kind.equals("spread")) editor.putInt("img_view_image_quarity_spread", value);
		else editor.putInt("img_view_image_quarity_single", value);
		editor.commit();
	}
	
	private void saveImageSpread(int value)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		editor.putInt("img_view_spread", value);
		editor.commit();
	}
	
	private void saveImageFit(int value)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		editor.putInt("img_view_fit", value);
		editor.commit();
	}
	
	private void saveSowTop(int show)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		editor.putInt("img_view_show_top",show);
		editor.commit();
	}
	
	/**
	 * Both flags are written on every change, so each toggle's stored value matches its field.
	 */
	private void saveShowToast(boolean flg_image,boolean flg_limit)
	{
		SharedPreferences shared = getSharedPreferences("co_papy_app_data",MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		flg_restart = true;
		editor.putBoolean("img_view_imageq_toast",flg_image);
		editor.putBoolean("img_view_limit_toast",flg_limit);
		editor.commit();
	}
	
	/**
	 * Shown when the user unticks automatic quality. It cannot be dismissed without a button. OK
	 * enters manual mode, while cancel calls setQualityAuto(true), which ticks the box again and
	 * hides the manual groups.
	 */
	private void startQualityChangeCheckDialog()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		dlg.setTitle(getString(R.string.pg_dialog_confirm));
		dlg.setMessage(getString(R.string.pg_img_viewer_sett_imgquo));
		dlg.setPositiveButton(getString(R.string.pg_img_viewer_sett_imgquo_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				setQualityAuto(false);
			}
		});
		dlg.setNegativeButton(getString(R.string.pg_img_viewer_sett_imgquo_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setQualityAuto(true);
			}
		});
		dlg.setCancelable(false);
		image_alertDlg = dlg.create();
		image_alertDlg.show();
		// The divider is looked up only after show(), once the dialog has built its views.
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = image_alertDlg.findViewById(dividerId);
		// the title divider only exists in some platform dialog layouts
		if(divider != null)
		{
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
		
	}
	
	/**
	 * Confirms a switch to spread on or off. The dialog has only an OK button and cannot be
	 * cancelled, so the chosen mode is applied when the user responds; any type other than
	 * SPREAD_TYPE_ON is applied as SPREAD_TYPE_OFF.
	 */
	private void startSpreadChangeCheckDialog(final int type)
	{
		Log.d(TAG, "SPREAD CHANGE DIALOG");
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		dlg.setTitle(getString(R.string.pg_dialog_confirm));
		dlg.setMessage(getString(R.string.pg_img_viewer_sett_spread));
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				if(type == SPREAD_TYPE_ON)
					setSpreadOn(SPREAD_TYPE_ON);
				else
					setSpreadOn(SPREAD_TYPE_OFF);
			}
		});
		dlg.setCancelable(false);
		
		image_alertDlg = dlg.create();
		image_alertDlg.show();
		// Colours the title divider as the quality dialog does, after show() has built the
		// dialog's views.
		Resources res = getResources();
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = image_alertDlg.findViewById(dividerId);
		// the title divider only exists in some platform dialog layouts
		if(divider != null)
		{
			divider.setBackgroundColor(res.getColor(R.color.renta_primary));
		}
	}
}
