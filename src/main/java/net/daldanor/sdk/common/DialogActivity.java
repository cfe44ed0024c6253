package net.daldanor.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Alert for the recommend page and the floating icon. The type comes as an int extra under the
 * key "DialogActivity"; the activity finishes when the alert is closed.
 */
public class DialogActivity extends Activity {

    /** The recommend page is not loaded. */
    public static final int TYPE_NOT_LOADED = 1;
    /** The cached data is missing or out of date. */
    public static final int TYPE_RETRY      = 2;
    /** No network. */
    public static final int TYPE_NO_NETWORK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra(DialogActivity.class.getSimpleName(), 0);
        new AlertDialog.Builder(this)
                .setMessage(getMessage(type))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Message for the alert type.
     */
    public static String getMessage(int type) {
        switch (type) {
        case TYPE_NOT_LOADED:
            return "The recommended page is not ready yet.";
        case TYPE_RETRY:
            return "The data could not be loaded. Please try again later.";
        case TYPE_NO_NETWORK:
            return "No network connection. Please check your connection and try again.";
        default:
            return "An error occurred.";
        }
    }
}
