/*
 * Fetches files to local paths in two ways. downloadFile returns the existing file when one is
 * already at the path, and otherwise starts an asynchronous POST through HttpUtil, keeping each
 * pending url in a static list so a url already in flight is not requested twice. The
 * ResponseHandler writes the body to disk, removes the url from the list and reports through
 * OnDownloadFinishCallBack, deleting the file at the path on any failure. downloadSync instead
 * runs a GET on a new thread that reads the shared mUrl, mPath and mResponse fields, streams the
 * body to disk and checks that it is a known image format. It joins that thread before returning
 * the status.
 */
package net.daldanor.sdk.http;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.daldanor.sdk.util.DebugTools;
import net.daldanor.sdk.util.FileUtil;
import net.daldanor.sdk.util.ImageType;
import net.daldanor.sdk.util.Tools;

import org.apache.http.Header;

public class Downloader {
	/**
	 * Log tag taken from the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created lazily by getInstance and set nowhere else.
	 */
	private static Downloader instance;


	/**
	 * Input and output of the one downloadSync call in progress: the worker thread reads mUrl and
	 * mPath and writes mResponse, so they must be set before that thread starts.
	 */
	private String mUrl;
	private String mPath;
    private int mResponse;

    /**
     * Urls with an asynchronous download in flight, shared by all instances. The list is created
     * only in getInstance, so downloadAsync needs getInstance to have run first or it reads a null
     * list.
     */
    private static ArrayList<String> downloadingUrls;

    /**
     * Result callback for downloadFile: onSuccess carries the local path, and onFailure is called
     * just before the file at the path is deleted.
     */
    public interface OnDownloadFinishCallBack {

        public void onFailure();

        public void onSuccess(String path);
    }

	/**
	 * Returns the one shared instance, so every caller shares its downloadSync fields; each
	 * downloadFile call keeps its own callback.
	 */
	public static Downloader getInstance(int maxDownloadNum) {
		if (instance == null) {
			instance = new Downloader();
		}
        // The list is built here, not when the class loads, so calling getInstance is the step
        // that makes downloadAsync usable.
        if (downloadingUrls == null) {
            downloadingUrls = new ArrayList<String>();
        }

		return instance;
	}

    /**
     * 后台下载，若出错则忽略不缓存
     */
    public void downloadFile(Context context, final String url, final String path, OnDownloadFinishCallBack callBack)
            throws Exception {
        // A file already at path counts as cached: the callback gets the path at once and no
        // request is made for url.
        if (FileUtil.isFileExist(path)) {
            final File file = new File(path);
            DebugTools.d(TAG, "exist,path=" + path + ", file length="
                    + file.length());


            if (callBack != null) {
                callBack.onSuccess(path);
            }


        } else {
            if (callBack != null) {
                callBack.onSuccess(null);
            }
            downloadAsync(context, url, path, callBack);
        }
    }

    /**
     * Failure path shared by every error case: it notifies first, then removes whatever is at path
     * so a partial write is not taken as a cached file by the next downloadFile. A delete error is
     * only printed.
     */
    private void failureCallback(String path, OnDownloadFinishCallBack callBack) {
        if (callBack != null) {
            callBack.onFailure();
        }
        try {
            FileUtil.deleteFile(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Starts at most one request per url. The url is added to the list before the request and
	 * removed on every outcome, including an empty body and a write error, so a later call can
	 * retry. A second call while the url is pending returns without ever calling its callback.
	 */
	private void downloadAsync(final Context context , final String url, final String path, final OnDownloadFinishCallBack callBack) {
        DebugTools.d(TAG, "downloadingUrls size=" + downloadingUrls.size());
        if (!downloadingUrls.contains(url)) {
            DebugTools.d(TAG, "start download,url=" + url);
            downloadingUrls.add(url);
            DebugTools.d(TAG, "downloadingUrls size=" + downloadingUrls.size());
            // The request is a POST with empty parameters. Its handler callbacks run on the
            // HttpTask worker thread, so the file write below happens off the calling thread. The
            // exception is when there is no network: then onFailure runs at once on this thread.
            request(url, null,
                    new ResponseHandler(context,false) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
                            // A null or empty body counts as a failure, so no zero-length file is
                            // left behind as a cached copy.
                            if (responseBody != null && responseBody.length > 0) {
                                try {
                                    FileUtil.write2SDFromBytes(path, responseBody);
                                    DebugTools
                                            .d(TAG,
                                                    "download success and callback="
                                                            + callBack);
                                    // The url is removed before the caller is notified, so it is
                                    // free again by the time the callback runs.
                                    downloadingUrls.remove(url);
                                    DebugTools.d(TAG, "downloadingUrls size="
                                            + downloadingUrls.size());
                                    if (callBack != null) {
                                        callBack.onSuccess(path);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    downloadingUrls.remove(url);
                                    DebugTools.d(TAG, "downloadingUrls size="
                                            + downloadingUrls.size());
                                    failureCallback(path, callBack);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    downloadingUrls.remove(url);
                                    failureCallback(path, callBack);
                                }

                            } else {
                                downloadingUrls.remove(url);
                                DebugTools.d(TAG, "downloadingUrls size="
                                        + downloadingUrls.size());
                                failureCallback(path, callBack);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            downloadingUrls.remove(url);
                            failureCallback(path, callBack);
                        }

                    });
        }

	}

	/**
	 * Applies the same network gate as HttpUtil.request, using the handler's context;
	 * HttpUtil.request then checks it again. Exceptions thrown while starting the request are
	 * logged and not passed on.
	 */
	private void request(String url, RequestParams params,
                         ResponseHandler responseHandler) {
		if (responseHandler.getContext() != null
				&& !Tools.isNetworkConnected(responseHandler.getContext()) ) {
			responseHandler.onFailure(0, null, null, null);
			responseHandler.onFinish();
			return;
		}

		DebugTools.d(TAG, "Request url=" + url);
		RequestParams p;
		if (params == null) {
			p = new RequestParams();
		} else {
			p = params;
		}
		DebugTools.d(TAG, "Request Params=" + p.toString());
		try {
			// This returns once the HttpTask has started; the response reaches responseHandler
			// later.
			HttpUtil.request(HttpUtil.POST, url, p, responseHandler);
		} catch (Exception e) {
			DebugTools.e(TAG, "Got exception request.", e);
		}
	}

	/**
	 * Blocks the calling thread until the worker ends. It returns 0 if a failure or the size limit
	 * hit before a status was read, 204 for an unrecognised image format, and otherwise the HTTP
	 * status code. Calls on one instance run one at a time, as they share its fields.
	 */
	public synchronized int downloadSync(String url, String path) {

        // The fields are reset before the worker starts. Thread.start makes these writes visible
        // to the worker, and join makes its write to mResponse visible here.
        mUrl = url;
        mPath = path;
        mResponse = 0;

        DownloadSyncTask task = getDownloadSyncTask();
        Thread thread = new Thread(task);
        thread.start();

        try {
            // If the calling thread is interrupted, join ends early and the current mResponse,
            // possibly still 0, is returned while the worker keeps running.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mResponse;
    }

    /**
     * Builds a fresh task for each call. The task takes no arguments and reads the outer
     * instance's fields.
     */
    DownloadSyncTask getDownloadSyncTask() {
        return new DownloadSyncTask();
    }

    /**
     * Runs one GET for mUrl into mPath. Every exception ends in the catch below, which deletes
     * mPath.
     */
    class DownloadSyncTask implements Runnable {

        @Override
        public void run() {
            DebugTools.d(TAG, "Start the image download thread  url=" + mUrl);

            HttpURLConnection httpConn = null;
            try {
                File tmpFile;
                // 下载文件
                URL bannerUrl = new URL(mUrl);
                httpConn = (HttpURLConnection) bannerUrl.openConnection();
                httpConn.setAllowUserInteraction(false);
                // HttpURLConnection follows redirects itself, but not a redirect that changes
                // protocol, such as http to https.
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                // Only a 5000 ms read timeout is set; the connect step keeps the connection's
                // default.
                httpConn.setReadTimeout(5000);
                httpConn.connect();

                // イメージファイルのサイズが1MBを超えている
                if (httpConn.getContentLength() > 1024*1024) {
                    throw new Exception("File size error");
                }

                // The status is read only after the size check, so a rejected file leaves
                // mResponse at 0.
                mResponse = httpConn.getResponseCode();
                if (mResponse == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpConn.getInputStream();
                    // The whole body is written to disk before its format is checked.
                    FileUtil.write2SDFromInputStream(mPath, in);
                    DebugTools.d(TAG, "write2SDFromInputStream: " + mPath);
                    tmpFile = new File(mPath);

                    // イメージタイプの種別チェック
                    FileInputStream fis = new FileInputStream(tmpFile);
                    // The format is read from the file just written, through its own
                    // FileInputStream, not from the network stream.
                    ImageType.Format format = ImageType.getFormat(fis);
                    fis.close();
                    // 未知のイメージ形式の場合
                    if (format.name.equals("UNKNOWN")) {
                        // The value 204 marks this case for the caller. The file is deleted here
                        // and again in the catch, where a delete error is only printed.
                        mResponse = HttpURLConnection.HTTP_NO_CONTENT;
                        FileUtil.deleteFile(mPath);
                        in.close();
                        throw new Exception("Downloaded image is corrupted");
                    }

                    in.close();

                } else {
                    // Any status other than 200 is returned as it is, and nothing is written to
                    // mPath.
                    DebugTools.d(TAG, mResponse + ": It failed to download " + " url=" + mUrl);
                }
            } catch (Exception e) {
                try {
                    // Every exception, including the size and format checks, removes mPath.
                    FileUtil.deleteFile(mPath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                // Closes the response stream too, on every path.
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            // This wakes any thread waiting on this task's monitor; downloadSync itself waits
            // through join.
            synchronized (this) {
                DebugTools.d(TAG, "Image download thread has been completed");
                this.notifyAll();
            }
        }
    }
}
