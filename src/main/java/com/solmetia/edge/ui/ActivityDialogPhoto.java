/*
 * Lets the user choose a colored tile for a contact that has no photo, using the vipName and
 * vipNumber extras that ContactPickerActivity sends. Two 136dp rounded tiles, blue and pink, are
 * drawn at half alpha behind the two image views. Tapping either view builds a CardItem with the
 * name and number and the chosen color as its type, passes it to ControlService.addVip, and closes
 * the dialog. The activity never clears AppUtils.enabled itself; ContactPickerActivity leaves it
 * false before starting this dialog, and onDestroy here sets it back to true.
 */
package com.solmetia.edge.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetia.edge.R;
import com.solmetia.edge.a.NativeAdListener;
import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;
import com.solmetia.edge.widget.RoundRectView;

public class ActivityDialogPhoto
        extends AppCompatActivity
        implements NativeAdListener {

    private static final String TAG = ActivityDialogPhoto.class.getSimpleName();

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
        setContentView(R.layout.activity_dialog_photo);

        // Read once and captured by both click handlers below.
        final String vipName = getIntent().getStringExtra("vipName");
        final String vipNumber = getIntent().getStringExtra("vipNumber");

        TextView textView = (TextView) findViewById(R.id.textMessage);
        // The prompt text comes from the select_photo resource, formatted with the contact name.
        String tip = getString(R.string.select_photo, vipName);
        textView.setText(tip);

        RelativeLayout blueLayout = (RelativeLayout) findViewById(R.id.layoutPhotoBlue);
        RelativeLayout pinkLayout = (RelativeLayout) findViewById(R.id.layoutPhotoPink);

        int width = AppUtils.dpToPx(getResources(), 136.0F);
        int height = AppUtils.dpToPx(getResources(), 136.0F);
        // The corner radius is a quarter of the side; for example, if 136dp gives 272 px, the
        // radius is 68 px.
        int rx = width/4;

        // An alpha of 128 makes the tile about half transparent.
        RoundRectView blueTile =
                new RoundRectView(this, Color.argb(128, 54, 151, 220), width, height, rx);
        // Inserting at index 0 makes the tile the first child drawn, so it sits beneath the
        // layout's other children.
        blueLayout.addView(blueTile, 0);
        RoundRectView pinkTile =
                new RoundRectView(this, Color.argb(128, 255, 153, 204), width, height, rx);
        pinkLayout.addView(pinkTile, 0);

        ImageView bluePhoto = (ImageView) findViewById(R.id.imgPhotoBlue);
        ImageView pinkPhoto = (ImageView) findViewById(R.id.imgPhotoPink);

        // The contact has no photo, so a colored placeholder is stored instead
        bluePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardItem card = new CardItem();
                card.title = vipName;
                card.subtitle = vipNumber;
                // ContactPickerActivity stores the photo URI string in description; here it is the
                // four-letter string "null", not a null reference.
                card.description = "null";
                // type records which color tile was picked, "blue" or "pink".
                card.type = "blue";
                ControlService.addVip(card);
                finish();
            }
        });

        pinkPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardItem card = new CardItem();
                card.title = vipName;
                card.subtitle = vipNumber;
                card.description = "null";
                card.type = "pink";
                ControlService.addVip(card);
                finish();
            }
        });

        Button button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without adding any card.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
        AppUtils.enabled = true;
    }
}
