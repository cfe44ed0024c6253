/*
 * Wraps Android share intents for Unity: it lists apps that accept shared plain text, exports
 * their icons as PNG bytes or files, and launches LINE or the generic share action. Every method
 * reaches the system through the activity held by UchihimeActivity, so none of them work before
 * that activity has been captured. getIntentList supplies the matching activities to
 * getPackageList, and getApplicationIcon_FilePath writes the bytes produced by getApplicationIcon
 * to disk. The send methods report only whether starting the activity threw, not whether anything
 * was shared.
 */
package jp.co.cyberagent.uchihime.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.uchihime.UchihimeActivity;
import jp.co.cyberagent.uchihime.Util.UhLog;

/**
 * SNS関係のIntent処理をまとめたクラス
 */
public class SocialNetwork {
	// 自身のインスタンス化
	private static SocialNetwork _instance = new SocialNetwork();
	
	// コンストラクタ
	private SocialNetwork() {
	}
	
	public static SocialNetwork Instance() {
		return _instance;
	}
	
    /**
     * Returns a flat array of three strings per matching activity: label, package name, then
     * activity class name. Two apps give six entries, and entry 3k+1 is the package of the k-th
     * app; the package and class pair is what launchIntentSend expects.
     */
    public static String[] getPackageList() {
		UhLog.d("SocialNetwork::getPackageList", "start");
        List<ResolveInfo> resolveInfoList = getIntentList(Intent.ACTION_SEND);
        PackageManager pm = UchihimeActivity.getActivity().getPackageManager();
		UhLog.d("SocialNetwork::getPackageList", "get IntentList");

        List<String> resultArray = new ArrayList<String>();
        for (ResolveInfo info : resolveInfoList) {

            ActivityInfo activityinfo = info.activityInfo;
            resultArray.add(activityinfo.loadLabel(pm).toString());
            resultArray.add(activityinfo.packageName);
            resultArray.add(activityinfo.name);
        }
        return resultArray.toArray(new String[resultArray.size()]);
    }

    /**
     * Returns the icon as PNG bytes, or null when the lookup throws NameNotFoundException, because
     * bb is set only after a successful compress.
     */
    public static byte[] getApplicationIcon(String packageName) {

        byte[] bb = null;
        
		UhLog.d("getApplicationIcon", "start");
        ByteArrayOutputStream ost = new ByteArrayOutputStream();

        Activity activity = UchihimeActivity.getActivity();
        PackageManager packageManager = activity.getPackageManager();
        
        try {
            // Returns null when the package is not installed. PNG is lossless, so the quality
            // value 100 has no effect. An icon that is no bitmap (adaptive, vector) is drawn into
            // one of its own size.
            Drawable appIcon = packageManager.getApplicationIcon(packageName);
            Bitmap bmp;
            if (appIcon instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) appIcon).getBitmap();
            } else {
                bmp = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                appIcon.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                appIcon.draw(new Canvas(bmp));
            }
            bmp.compress(Bitmap.CompressFormat.PNG, 100, ost);
            bb = ost.toByteArray();
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                ost.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bb;
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app's own package.
     */
    private static int getResourceId(String name, String defType) {
        // TODO: resourceIdは静的に決め打ちするのが良い。
        return UchihimeActivity.getActivity().getResources().getIdentifier(name, defType,
                UchihimeActivity.getActivity().getPackageName());
    }

    /**
     * アイコン画像の取得(PNGファイルパスの形式で取得する)
     * @param directory
     * @param name
     * @return ファイルパス
     */
    public static String getApplicationIcon_FilePath(String directory, String name){
		UhLog.d("getApplicationIcon_File", "start");
        // The name serves both as the package whose icon is read and as the file name, so
        // directory "/x" and name "com.foo" produce "/x/com.foo.png".
        byte[] iconBytes = getApplicationIcon(name);

        int totalByte = 0;
        DataOutputStream pngOut = null;
        ByteArrayInputStream pngStream = null;
        String result = "";
        // A package that is not installed has no icon: "" and no file.
        if (iconBytes == null) {
            return result;
        }

        try {
            File file = new File(directory, name);
            result = file.getPath() + ".png";
            // The in-memory PNG is copied to the file in 4 KiB chunks, and totalByte keeps the
            // running count.
            byte[] b = new byte[1024 * 4];

            pngStream = new ByteArrayInputStream(iconBytes);
            pngOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(result)));

            while (true) {
                int readByte = pngStream.read(b);
                if (-1 == readByte) {
                   break;
                }
                pngOut.write(b, 0, readByte);
                totalByte += readByte;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here; an IOException while closing is dropped, so the path
            // is still returned.
            try {
                if (pngStream != null) {
                    pngStream.close();
                }
                if (pngOut != null) {
                    pngOut.close();
                }
            } catch (IOException e1) {

            }
        }
		UhLog.d("getApplicationIcon_File", "fin");
        return result;
    }

    /**
     * Under MATCH_DEFAULT_ONLY, only activities that declare CATEGORY_DEFAULT are returned, which
     * are the ones an implicit startActivity can reach; the list is empty when no app accepts
     * text/plain for this action.
     */
    private static List<ResolveInfo> getIntentList(String intentAction) {
		UhLog.d("SocialNetwork::List<ResolveInfo", "start");
        PackageManager pm = UchihimeActivity.getActivity().getPackageManager();
		UhLog.d("SocialNetwork::List<ResolveInfo", "getPackageManager");
        // ①送受信可能なカテゴリを指定する。
        Intent intent = new Intent(intentAction);
		UhLog.d("SocialNetwork::List<ResolveInfo", "new Intent");
        intent.setType("text/plain");

        // ②送受信可能なカテゴリに一致するものである。
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
		UhLog.d("SocialNetwork::List<ResolveInfo", "fin");

        return resolveInfoList;
    }
    
	public static boolean sendMessageLINE(String msg) {
        boolean bRC = false;
		
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("line://msg/text/" + msg));
			UchihimeActivity.getActivity().startActivity(intent);
			bRC = true;
		} catch (Exception e) {
			// TODO: 何でも握り潰し
		}
		
		return bRC;
	}

	/**
	 * Starts an implicit ACTION_SEND with plain text and no chooser wrapper; the result is true
	 * only when startActivity did not throw.
	 */
	public static boolean sendMessageSNS(String msg) {
        boolean bRC = false;
		
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			intent.setType("text/plain");

			// 共有画面へ
			UchihimeActivity.getActivity().startActivity(intent);
			bRC = true;
		} catch (Exception e) {
			// TODO: 何でも握り潰し
		}
		
		return bRC;
	}
}
