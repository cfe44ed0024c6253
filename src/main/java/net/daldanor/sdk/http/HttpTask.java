/*
 * Sends one form-encoded POST on an AsyncTask worker thread and reports the outcome through
 * AsyncCallback. execute takes a url and a "key=value&key=value" string. doInBackground splits
 * that string into pairs, posts them with Apache HttpClient and fills one Result. It then calls
 * onSuccess for status 200, or onFailure for any other status or an exception, all on the worker
 * thread. The UI-thread hooks only log, and onCancel lets a dialog cancel the task.
 */
package net.daldanor.sdk.http;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.daldanor.sdk.util.DebugTools;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * POST 通信を行い、処理結果をコールバックに通知
 */
public class HttpTask extends AsyncTask<String, Integer, HttpTask.Result> implements DialogInterface.OnCancelListener{
	private static final String TAG = "[ORCA] HttpTask";
	/**
	 * Receives the outcome directly from doInBackground, on the worker thread rather than in
	 * onPostExecute.
	 */
	private AsyncCallback _asyncCallback;

	// 処理結果
	class Result {
		/**
		 * Stays 0 when the request threw before any response arrived.
		 */
		private int statusCode;
		private Header[] headers;
		private byte[] responseBody;
		/**
		 * Set only on the exception path. A non-200 response reaches onFailure with this left
		 * null.
		 */
		private Throwable throwable;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public Header[] getHeaders() {
			return headers;
		}

		public void setHeaders(Header[] headers) {
			this.headers = headers;
		}

		public byte[] getResponseBody() {
			return responseBody;
		}

		public void setResponseBody(byte[] responseBody) {
			this.responseBody = responseBody;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
	}
	/**
	 * One Result per task. Any response sets status, headers and body; a request that got no
	 * response reaches onFailure with statusCode 0 and null headers and body.
	 */
	Result result = new Result();


	/**
	 * 処理結果の通知先
	 */
	public interface AsyncCallback {
		/**
		 * Called only for status 200, with the body holding the full response bytes.
		 */
		public abstract void onSuccess(Result result);

		public abstract void onFailure(Result result);
	}

	/**
	 * コンストラクタ
	 * @param asyncCallback 処理結果を通知するリスナー
	 */
	public HttpTask( AsyncCallback asyncCallback) {
	    _asyncCallback = asyncCallback;
	}

	/**
	 * UI thread
	 */
	@Override
	protected void onPreExecute() {
		DebugTools.d(TAG, "onPreExecute");
	}

	/**
	 * 処理本体の外部通信を実行
	 * `execute` で指定した引き数配列を受け取る
	 * @param arg
	 */
	@Override
	protected Result doInBackground(String... arg) {
		// arg must hold at least two strings: arg[0] is the url and arg[1] the parameter string. A
		// missing arg[1] throws here, before the try, so no failure callback is made.
		DebugTools.d(TAG, "doInBackground :[url] " + arg[0] + " [parameter] " + arg[1]);

		HttpClient httpClient = new DefaultHttpClient();
		try {
		    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		    // Pairs are split on '&' and then '='. Only a pair that splits into exactly two parts
		    // keeps its value, so "flag" is posted as flag with an empty value. An empty parameter
		    // string yields one pair with an empty key and an empty value.
		    String[] params = arg[1].split("&");

		    for(String param : params) {
		    	String key = param.split("=")[0];
		    	String value = "";
		    	if(param.split("=").length == 2) {
		    		value = param.split("=")[1];
		    		// urlencode of '|' ('%7C') back to '|'
		    		if(key.equals("scene")) {
		    			value = value.replace("%7C", "|");
		    		}
		    	}
		        postParams.add(new BasicNameValuePair(key, value));
		    }

	        HttpPost http = new HttpPost(arg[0]);
	        http.setEntity(new UrlEncodedFormEntity(postParams));

	        // タイムアウト値をミリ秒に指定
	    	HttpConnectionParams.setConnectionTimeout(
	                http.getParams(),5000 //connection timout
	                ) ;
	    	HttpConnectionParams.setSoTimeout(http.getParams(), 5000); // read timeout
	        // User-Agentなど
	        HttpProtocolParams.setContentCharset(http.getParams(), "UTF-8");
	        HttpProtocolParams.setUserAgent(http.getParams(), System.getProperty("http.agent"));

	        // execute blocks this worker thread until a response arrives or a timeout throws into
	        // the catch.
	        HttpResponse httpResponse = httpClient.execute(http);

			/* データを取得する */
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        // The body of a 200 response is copied into memory before the callback, so the
		        // connection shutdown in finally does not affect what the callback reads.
		        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		        httpResponse.getEntity().writeTo(outputStream);
	        	result.setStatusCode(httpResponse.getStatusLine().getStatusCode());
	        	result.setHeaders(httpResponse.getAllHeaders());
	        	result.setResponseBody(outputStream.toByteArray());
	        	_asyncCallback.onSuccess(result);
			} else {
	        	// Responses other than 200 still carry their status, headers and body to
	        	// onFailure.
	        	result.setStatusCode(httpResponse.getStatusLine().getStatusCode());
	        	result.setHeaders(httpResponse.getAllHeaders());
	        	result.setResponseBody(EntityUtils.toByteArray(httpResponse.getEntity()));
	        	_asyncCallback.onFailure(result);
			}
		} catch(Exception e) {
        	// Fields set before the exception stay in result. For example, the status is already
        	// set when reading a non-200 body fails.
        	result.setThrowable(e);
        	_asyncCallback.onFailure(result);
		} finally {
			// shutdown HTTP session
			httpClient.getConnectionManager().shutdown();
		}

		// Handed to onPostExecute, which only logs it; callers get the outcome through the
		// callback.
		return result;
	}

	/**
	 * UIThreadからコールされる。
	 * UIの変更などが可能。
     * @param values
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		DebugTools.d(TAG, "onProgressUpdate :" + values[0]);
	}

	/**
	 * ASyncTaskがキャンセルされたときにコールされる。
	 */
	@Override
	protected void onCancelled() {
		DebugTools.d(TAG, "onCancelled");
	}

	/**
	 * UIThread ここで取得する
	 * @param result 処理結果
	 */
	@Override
	protected void onPostExecute(Result result) {
		DebugTools.d(TAG, "onPostExecute - " + "status = " + result.getStatusCode() );
	}

    /**
     * 処理がキャンセルされたときにコールされる。
     * @param dialog
     */
	@Override
    public void onCancel(DialogInterface dialog) {
        DebugTools.d(TAG, "Dialog onCancell... calling cancel(true)");
        // cancel(true) interrupts the worker, and onCancelled runs instead of onPostExecute. A
        // callback already made inside doInBackground is not undone.
        cancel(true);
    }
}
