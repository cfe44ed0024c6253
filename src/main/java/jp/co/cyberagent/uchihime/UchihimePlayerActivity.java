/*
 * Forwards onCreate, onNewIntent and onActivityResult to static handlers of UchihimeActivity, each
 * only after the Unity base class has handled the call.
 */
package jp.co.cyberagent.uchihime;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * ゲームのランチャーActivity
 * ライフサイクルをUchihimeActivityへ渡す
 */
public class UchihimePlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the Activity's own setup is done before the static handler
        // sees the saved state.
        UchihimeActivity.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UchihimeActivity.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UchihimeActivity.onActivityResult(requestCode, resultCode, data);
    }
}
