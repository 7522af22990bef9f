/*
 * Base activity that, on every resume, writes a daily ping and starts async tracking only when
 * that write returns true.
 */
package com.alteza.en_app;

import android.app.Activity;

import com.alteza.en_app.data.track.TrackLogManager;

public class PapyBaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        boolean ret = TrackLogManager.writeDailyPing(getApplicationContext());
        if(ret){
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }
    }
}
