/*
 * Opens the system phone-contact picker and turns the chosen entry into a VIP card. If the picked
 * row has a photo URI, a CardItem holding the name, number and that URI goes straight to
 * ControlService.addVip. Otherwise ActivityDialogPhoto is started with the name and number so the
 * user can pick a color. AppUtils.enabled is cleared in onCreate and restored on cancel, on error
 * and on the photo path. It stays false when control passes to ActivityDialogPhoto, which restores
 * it in its onDestroy.
 */
package com.solmetia.edge.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.solmetia.edge.b.CardItem;
import com.solmetia.edge.service.ControlService;
import com.solmetia.edge.util.AppUtils;

public class ContactPickerActivity
        extends Activity {

    private static final String TAG = ContactPickerActivity.class.getSimpleName();

    private void startPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        // onActivityResult reacts only to this request code, 1.
        startActivityForResult(intent, 1);
    }

    /**
     * A null Intent or a null cursor throws inside the try block; the catch then restores
     * AppUtils.enabled.
     */
    private void readContact(Intent data) {
        Cursor cursor = null;
        try {
            Uri uri = data.getData();
            cursor = getContentResolver()
                    .query(uri, null, null, null, null);

            // The result of moveToFirst is not checked, so an empty cursor fails in getString and
            // ends in the catch.
            cursor.moveToFirst();
            // These names are the ContactsContract columns for the phone number, the display name
            // and the photo URI.
            int phoneNum = cursor.getColumnIndex("data1");
            int phoneName = cursor.getColumnIndex("display_name");
            int photoUri = cursor.getColumnIndex("photo_uri");

            String vipName = cursor.getString(phoneName);
            String vipNumber = cursor.getString(phoneNum);
            String vipPhotoUri = cursor.getString(photoUri);
            if (vipPhotoUri != null) {
                CardItem card = new CardItem();
                card.title = vipName;
                card.subtitle = vipNumber;
                card.description = vipPhotoUri;

                Log.e(TAG, "vipName = " + vipName);
                Log.e(TAG, "phoneNo = " + vipNumber);
                Log.e(TAG, "photoUri = " + vipPhotoUri);

                ControlService.addVip(card);
                AppUtils.enabled = true;
            } else {
                // No contact photo: let the user pick a placeholder color
                Intent popupIntent = new Intent();
                popupIntent.setComponent(
                        new ComponentName(this, ActivityDialogPhoto.class));
                // NEW_TASK together with CLEAR_TOP, because this activity finishes right after
                // starting the dialog.
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                popupIntent.putExtra("vipName", vipName);
                popupIntent.putExtra("vipNumber", vipNumber);
                this.startActivity(popupIntent);
            }

        } catch (Exception e) {
            AppUtils.enabled = true;
            e.printStackTrace();
        }
        // The cursor is closed after the try/catch, which is reached on both paths because the
        // catch does not rethrow.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            Log.e(TAG, "resultCode = " + resultCode);
            if (resultCode == RESULT_OK) {
                readContact(data);
            } else {
                AppUtils.enabled = true;
            }
            // The activity finishes after every result for request 1, picked or cancelled.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate!");
        startPicker();

        // Cleared after the picker is launched; each result path above decides who sets it back to
        // true.
        AppUtils.enabled = false;
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy !!!");
        super.onDestroy();
    }

}
