/*
 * Dialog for toggling which apps are on a whitelist. BoostUtil.loadWhiteList runs first, then
 * WhitelistLoader loads the entries in the background. Tapping a row flips that entry's
 * whitelisted field in place and redraws the list. On destroy, if the loader holds a list, the
 * whole list is saved with BoostUtil.saveWhiteList and the ACTION_WHITE_LIST_UPDATE broadcast is
 * sent, then the loader is cancelled. The list container uses the same two-flag visibility gate as
 * the app list dialog, and this dialog does not touch AppUtils.enabled.
 */
package com.solmetia.edge.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.audio.BoostUtil;
import com.solmetia.edge.b.WhitelistAdapter;
import com.solmetia.edge.b.WhitelistLoadListener;
import com.solmetia.edge.b.WhitelistLoader;
import com.solmetia.edge.util.AppUtils;

public class ActivityDialogWhiteList
        extends AppCompatActivity implements NativeAdListener, WhitelistLoadListener {

    private static final String TAG = ActivityDialogWhiteList.class.getSimpleName();

    /**
     * Owns the entry list; row taps change its items directly, so the save in onDestroy writes
     * exactly what the user toggled.
     */
    WhitelistLoader presenter;
    WhitelistAdapter adapter;

    private LinearLayout appLayout;
    private ListView appListView;
    private boolean listReady = false;
    private boolean adapterReady = false;



    @Override
    public void onAdLoaded() {
        // Shrinks the list by 100dp in pixels to make room once an ad has loaded.
        ViewGroup.LayoutParams params = appListView.getLayoutParams();
        params.height = params.height - AppUtils.dpToPx(getResources(), 100.0F);
        appListView.setLayoutParams(params);
        listReady = true;
        if (adapterReady && listReady) {
            appLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdFailed() {
        // A failed ad only marks the list side ready and keeps the full height.
        listReady = true;
        if (adapterReady && listReady) {
            appLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {
        // adapter wraps the same list object that the click handler mutates.
        adapter = new WhitelistAdapter(this,
                presenter.getApps());
        appListView.setAdapter(adapter);
        adapterReady = true;
        // adapterReady was just set, so this waits only on listReady.
        if (adapterReady && listReady) {
            appLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate !!!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_whitelist);

        Button button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        appLayout = (LinearLayout) findViewById(R.id.layoutApp);
        appListView = (ListView) findViewById(R.id.listApp);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?>parent, View view,
                                    int position, long id) {

                // Toggles the entry in place; notifyDataSetChanged then redraws it, because the
                // adapter shares that list.
                presenter.getApps().get(position).whitelisted =
                        !presenter.getApps().get(position).whitelisted;
                adapter.notifyDataSetChanged();
            }
        });

        // Runs before the loader is started.
        BoostUtil.loadWhiteList(this);

        presenter = new WhitelistLoader();
        adapterReady = false;
        presenter.load(this, this);

        // Set only after load() returns; a finish callback delivered during load() sees listReady
        // false.
        listReady = true;

    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
        // When getApps() returns null, nothing is saved and no broadcast is sent.
        if (presenter.getApps() != null) {
            BoostUtil.saveWhiteList(this, presenter.getApps());
            // Sent only after saveWhiteList has returned.
            sendBroadcast(new Intent("com.solmetia.edge.ACTION_WHITE_LIST_UPDATE"));
        }
        presenter.cancel();
    }
}
