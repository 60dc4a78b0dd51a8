/*
 * Confirmation dialog whose action depends on the caller_type extra. With "remove_app" it reads
 * pkgName, activityName and appName, and OK calls ControlService.removeApp. With "remove_vip" it
 * reads vipName and vipNumber, and OK calls ControlService.deleteVip. OK finishes after the call
 * and Cancel only finishes. AppUtils.enabled is false while the dialog is open and true again in
 * onDestroy.
 */
package com.solmetia.edge.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;

public class ActivityDialogRemove
        extends AppCompatActivity
        implements NativeAdListener {

    private static final String TAG = ActivityDialogRemove.class.getSimpleName();

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdFailed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate !!!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_remove);
        TextView textView = (TextView) findViewById(R.id.textMessage);
        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        Button okButton = (Button) findViewById(R.id.btnOK);
        // equals is called on the literals, so a missing extra is allowed. Any other value matches
        // neither branch: the message keeps its layout text and OK gets no listener.
        String callerType = getIntent().getStringExtra("caller_type");
        if ("remove_app".equals(callerType)) {
            final String pkgName = getIntent().getStringExtra("pkgName");
            final String activityName = getIntent().getStringExtra("activityName");
            String appName = getIntent().getStringExtra("appName");
            // appName is only shown to the user; the removal itself is keyed by pkgName and
            // activityName.
            String title = getString(R.string.remove_app_title, appName);
            textView.setText(title);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControlService.removeApp(pkgName, activityName);
                    finish();
                }
            });
        } else if ("remove_vip".equals(callerType)) {
            final String vipName = getIntent().getStringExtra("vipName");
            final String vipNumber = getIntent().getStringExtra("vipNumber");
            // The message shows the name and number joined by one space.
            String title = getString(R.string.remove_vip_title, vipName + " " + vipNumber);
            textView.setText(title);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion matches on both name and number.
                    ControlService.deleteVip(vipName, vipNumber);
                    finish();
                }
            });
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Set after all listeners are wired; onDestroy sets it back to true.
        AppUtils.enabled = false;
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
        AppUtils.enabled = true;
    }
}
