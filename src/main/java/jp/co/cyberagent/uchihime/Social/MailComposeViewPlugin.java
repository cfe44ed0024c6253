/*
 * Opens a mail app chooser from Unity with a recipient, subject, plain-text body and file
 * attachments, and reports back to a Unity object once the chooser activity returns. The static
 * Show entry point stores the callback object and method name on the single shared instance. It
 * then builds an ACTION_SEND_MULTIPLE intent and starts its chooser through
 * UchihimeActivity.startActivityForResult, with that instance as the result delegate. When the
 * result arrives, onActivityResult sends "Sent" to the stored callback, whatever the result code
 * was.
 */
package jp.co.cyberagent.uchihime.Social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.uchihime.IActivityResult;
import jp.co.cyberagent.uchihime.UchihimeActivity;
import jp.co.cyberagent.uchihime.Util.UhLog;

public class MailComposeViewPlugin implements IActivityResult
{
	private static MailComposeViewPlugin _instance = new MailComposeViewPlugin();

	/**
	 * 登録した情報を返却する
	 */
	private String mCallback = "";
	/**
	 * Together with mCallback, this starts empty and keeps the last non-null value passed to Show,
	 * so a null argument reuses the previous call's target.
	 */
	private String mMethod = "";
	
	public static MailComposeViewPlugin Instance() {
		return _instance;
	}

	private MailComposeViewPlugin() {
	}
	
  /**
   * メールアプリを開いて添付ファイル付きのメールを送信する		
   * @param toAddress:送信先
   * @param subject:件名
   * @param body:本文
   * @param isHTML:HTML形式メール
   * @param attachFilePathList:添付ファイル
   * @param attachFileCount:添付ファイル数
   * @param callBack:コールバック用のNode
   * @param method:コールバック用のメソッド名
   * @return int 常に1
   */
    public static int _MailComposeViewPlugin_Show(String toAddress, String subject, String body, int isHTML, String[] attachFilePathList, int attachFileCount, String callBack, String method) throws IOException {
      UhLog.d("------------start", "MailComposeViewPlugin::_MailComposeViewPlugin_Show");
      int bRC = 0;
      
      // コールバック設定
		if (null != callBack) {
			Instance().mCallback = callBack;
		}

		// TODO: 成功とかの情報が無い問題があるんだよね
		if (null != method) {
			Instance().mMethod = method;
		}
		
		UhLog.d("------------", "MailComposeViewPlugin::_MailComposeViewPlugin_Show");
    
		// メール送信用インテントの準備
		Intent intent = new Intent();
		UhLog.d("MailComposeViewPlugin", "new Intent");

    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.putExtra(Intent.EXTRA_EMAIL, new String [] { toAddress });
        
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // MIME指定
        // TODO: HTMLがほしい
	        intent.setType("text/plain");

        // 本文
        intent.putExtra(Intent.EXTRA_TEXT, body);
        
        // 添付
        int pos = 0;
        Activity activity = UnityPlayer.currentActivity;
	    
	    final String authority = activity.getPackageName() + ".provider";
	    ArrayList<Uri> uris = new ArrayList<Uri>();
        // Each path becomes one URI, in the same order as the array; an empty array gives an empty
        // EXTRA_STREAM list.
        while(pos < attachFilePathList.length){
        	UhLog.d("MailComposeViewPlugin", "attach file[" + attachFilePathList[pos] + "]");
        	File fileIn = new File(attachFilePathList[pos]);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = UnityContentProvider.getUriForFile(activity,
						authority, fileIn);
				uris.add(contentUri);
			} else {
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			}
			pos++;
		}
        // binding
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent chooser = Intent.createChooser(intent, "お問い合わせメール");
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UchihimeActivity.startActivityForResult(chooser, Instance());

		bRC = 1;
	    return bRC;
    }
    
    /**
     * The result code and data are ignored, so a sent mail and a cancelled one produce the same
     * "Sent" message.
     */
    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // Activity#startActivityForResultを使う場合でも特に応答は返ってこない。
        // 送信完了なのか、キャンセルしたのかの特定もできない。
        UnityPlayer.UnitySendMessage(mCallback, mMethod, "Sent");
    }
}
