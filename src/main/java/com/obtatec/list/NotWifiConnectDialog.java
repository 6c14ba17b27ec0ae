/*
 * Shows a themed dialog activity with a checkbox and a done button. Pressing done stores
 * network_without_tip as true in the default shared preferences when the box is ticked, then
 * returns RESULT_OK to the caller and closes.
 */
package com.obtatec.list;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.obtatec.weibo.WeiboWidgetApp;
import com.obtatec.weibowidget.R;

public class NotWifiConnectDialog extends Activity {

    private Button mBtnDone;
    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set theme
        if (WeiboWidgetApp.sIsGnTransparentTheme) {
            // The theme is set before super.onCreate and setContentView so it applies to the
            // window. When no flag is set, the activity keeps its default theme.
            setTheme(R.style.LightDialogTheme);
        } else if (WeiboWidgetApp.sIsGnDarkTheme) {
            setTheme(R.style.DarkDialogTheme);
        } else if (WeiboWidgetApp.sIsGnLightTheme) {
            setTheme(R.style.LightDialogTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gn_custom_dialog);

        mBtnDone = (Button) findViewById(R.id.network_done);
        mBtnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save Shared Preferences
                if (mCheckBox.isChecked()) {
                    // Only a ticked box writes. An unticked box leaves any earlier true value in
                    // place.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NotWifiConnectDialog.this);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("network_without_tip", true);
                    // commit writes synchronously, so the value is stored before finish returns
                    // the result.
                    edit.commit();
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        // Looked up after the listener is attached. That works because the listener reads
        // mCheckBox only at click time, after onCreate has finished.
        mCheckBox = (CheckBox) findViewById(R.id.network_without_tip);
    }
}
