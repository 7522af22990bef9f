/*
 * Shows an about screen with the app's version name and closes when OK is pressed. onCreate must
 * call getViews before setListeners, because setListeners uses the button that getViews looks up.
 */
package com.alteza.en_app.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;

public class AboutAppActivity extends PapyBaseActivity {

	Button button_ok;
	TextView text_version;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The Android rule is that requestWindowFeature must run before setContentView, so this
        // call has to stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_about_app);
        
        getViews();
        setListeners();
    }
	
	private void getViews(){
		 text_version = (TextView)findViewById(R.id.AboutApp_Text_version);
		//バージョン表示
     	String version = getString(R.string.com_app_ver_unknown);
     	// The value shown comes from PapylessCommClass, which replaces the placeholder string read
     	// on the line above.
     	version = PapylessCommClass.getAppVersionName(this);
    	text_version.setText("Version:" +version);

		button_ok = (Button)findViewById(R.id.AboutApp_Button_ok);
	}

	private void setListeners(){
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
	
}
