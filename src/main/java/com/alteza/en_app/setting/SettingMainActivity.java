package com.alteza.en_app.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;

/**
 * Setting of the page shown at start: the page shown last, store, my books, download or my page.
 */
public class SettingMainActivity extends PapyBaseActivity {

    /** The start page of each radio button, in the layout's order. */
    private static final int[] START_TABS = {
            PapylessCommClass.ST_TAB_ID_AUTO,
            PapylessCommClass.ST_TAB_ID_STORE,
            PapylessCommClass.ST_TAB_ID_MYBOOKS,
            PapylessCommClass.ST_TAB_ID_DOWNLOAD,
            PapylessCommClass.ST_TAB_ID_MYPAGE};

    private RadioGroup radio_group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_main);

        radio_group = (RadioGroup) findViewById(R.id.SettingMainLayout);
        // The saved setting is shown before the listener is set, so showing it saves nothing.
        int start_tab = PapyDataManager.getStartTabSetting(getApplicationContext());
        for (int i = 0; i < START_TABS.length; i++) {
            if (START_TABS[i] == start_tab) {
                ((RadioButton) radio_group.getChildAt(i)).setChecked(true);
            }
        }
        setListeners();
    }

    private void setListeners() {
        ((Button) findViewById(R.id.SettingMainButton_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                if (index >= 0) {
                    PapyDataManager.saveStartTabSetting(getApplicationContext(), START_TABS[index]);
                }
            }
        });
    }
}
