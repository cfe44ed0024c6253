/*
 * Implementations get only the result code and data; the request code is not passed on.
 */
package jp.co.cyberagent.uchihime;

import android.content.Intent;

/**
 * UchihimeActivity.startActivityForResultの結果を受け取る
 */
public interface IActivityResult {
    void onActivityResult(int resultCode, Intent data);
}
