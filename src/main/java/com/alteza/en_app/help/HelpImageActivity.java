/*
 * Shows the help image view_help.png from the app's assets, with a back button that finishes the
 * activity. The page type passed in the help_page_type extra is read and logged.
 */
package com.alteza.en_app.help;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpImageActivity extends PapyBaseActivity {
    private static final String TAG = HelpImageActivity.class.getSimpleName();
    /**
     * Intent extra key whose value is one of the HELP_PAGE_* constants below.
     */
    public static final String HELP_PAGE_TYPE = "help_page_type";
    public static final String HELP_PAGE_TRANSPARENT = "help_page_transparent";
    public static final int HELP_PAGE_MAIN = 1;
    public static final int HELP_PAGE_SHELF = 2;
    public static final int HELP_PAGE_EDIT_SHELF = 3;

    private Button back_button;
    private int page_type = HELP_PAGE_MAIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to HELP_PAGE_MAIN when the intent has no help_page_type extra.
        page_type = intent.getIntExtra(HELP_PAGE_TYPE, HELP_PAGE_MAIN);
        Log.d(TAG, "Help:page_type=" + page_type);


        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        back_button = findViewById(R.id.help_back_button);
        // リスナーを登録する
        back_button.setOnClickListener(new HelpButtonClickListener());

        ImageView img= (ImageView)findViewById(R.id.HelpImageVew);

        // If the asset cannot be opened, the IOException is printed and the ImageView stays empty.
        // BitmapFactory.decodeStream returns null for data it cannot decode, which also leaves no
        // image.
        try {
            // pngファイルの読み込み
            InputStream is = getResources().getAssets().open("view_help.png");
            // ビットマップにロードし，imgにセット
            img.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private class HelpButtonClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if( v.getId() == R.id.help_back_button )
            {
                finish();
            }
        }
    }
}
