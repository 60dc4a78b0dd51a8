/*
 * Shows a dialog-style list of apps that AppLoader loads in the background, and a tap on a row
 * passes that app to ControlService.addApp. The list container becomes visible only when two flags
 * are both true: adapterReady, set when the loader finishes, and listReady, set in onCreate and by
 * the ad callbacks. AppUtils.enabled stays false while the activity is alive. onDestroy sets it
 * back to true and cancels the loader.
 */
package com.solmetia.edge.ui;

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
import com.solmetia.edge.b.AppListAdapter;
import com.solmetia.edge.b.AppLoadListener;
import com.solmetia.edge.b.AppLoader;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;

public class ActivityDialogAppList
        extends AppCompatActivity
        implements NativeAdListener, AppLoadListener {

    private static final String TAG = ActivityDialogAppList.class.getSimpleName();

    /**
     * Rebuilt on each onLoadFinished over presenter.getApps(), so adapter rows and click positions
     * index the same list.
     */
    private AppListAdapter adapter;
    private LinearLayout appLayout;
    private ListView appListView;
    /**
     * listReady and adapterReady together gate appLayout's visibility; every callback that sets
     * one of them re-checks both.
     */
    private boolean listReady = false;
    private boolean adapterReady = false;

    /**
     * Created in onCreate; onDestroy and the item click handler call it without a null check.
     */
    AppLoader presenter;

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadFinished() {
        adapter = new AppListAdapter(this,
                presenter.getApps());
        appListView.setAdapter(adapter);
        adapterReady = true;
        // adapterReady was just set, so this effectively tests whether listReady is already true.
        if (adapterReady && listReady) {
            appLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onAdLoaded() {
        // Shrinks the list by 100dp in pixels; for example, a 900 px list becomes 700 px when
        // dpToPx returns 200.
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
        // A failed ad leaves the list height unchanged and only marks the list side ready.
        listReady = true;
        if (adapterReady && listReady) {
            appLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate !!!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_applist);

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
                // position maps straight into presenter.getApps(), the list the adapter was built
                // from.
                ControlService.addApp(presenter.getApps().get(position));
            }
        });

        presenter = new AppLoader();
        // Reset before load starts, so visibility waits for this load's onLoadFinished.
        adapterReady = false;
        presenter.load(this, this);

        // Set only after load() returns, so a finish callback delivered during load() itself still
        // sees listReady false.
        listReady = true;

        // Cleared while this dialog is open; onDestroy restores it to true.
        AppUtils.enabled = false;
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
        AppUtils.enabled = true;
        // Stops the loader started in onCreate when the activity goes away.
        presenter.cancel();
    }

}
