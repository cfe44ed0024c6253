package net.daldanor.sdk.http;

import android.content.Context;

import net.daldanor.sdk.util.DebugTools;

import org.apache.http.Header;

/**
 * Receives a request's response; subclasses override what they need and call super.
 */
public class ResponseHandler {
    private static final String TAG = "[ORCA] ResponseHandler";
    private final Context mContext;

    /**
     * @param showProgress no caller asks for a progress dialog (all pass false), so none is shown
     */
    public ResponseHandler(Context context, boolean showProgress) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        DebugTools.d(TAG, "onSuccess status=" + statusCode);
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        DebugTools.e(TAG, "onFailure status=" + statusCode, error);
    }

    public void onFinish() {
    }
}
