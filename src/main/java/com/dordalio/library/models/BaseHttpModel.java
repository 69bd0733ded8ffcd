/*
 * Sends form POST requests through the AsyncHttpClient library, either on a shared asynchronous
 * client or on a synchronous one. Every public post or syncPost goes through the private post.
 * That method logs the URL and params, applies any system HTTP proxy, and wraps the caller's
 * handler. The wrapper logs the result and forwards success and failure to the caller's handler.
 * On failure it then passes the status code to a BaseHttpFailureMessageHandler, which shows a
 * toast for a few known statuses. The two clients are static, so settings such as the proxy are
 * shared by every caller.
 */
package com.dordalio.library.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.dordalio.library.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

public class BaseHttpModel {

    /**
     * Shared asynchronous client used by post. Callbacks arrive later on the library's threads or
     * looper.
     */
    static AsyncHttpClient httpClient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // Each request gets a context of its own: in the shared one, parallel requests read each
            // other's connection and lose their answers.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    /**
     * SyncHttpClient runs the request on the calling thread, so syncPost returns only after the
     * handlers have run. It must not be called on the main thread.
     */
    static AsyncHttpClient syncHttpClient = new SyncHttpClient();

    /**
     * Uses a default failure handler, so statuses 400, 401, 409 and 412 also show a toast.
     */
    public static RequestHandle post(Context context, String url, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler){
        return post(context, url, params, asyncHttpResponseHandler, new BaseHttpFailureMessageHandler());
    }

    public static RequestHandle post(Context context, String url, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler, BaseHttpFailureMessageHandler httpFailureMessageHandler){
        return post(httpClient, context, url, params, asyncHttpResponseHandler, httpFailureMessageHandler);
    }

    /**
     * Same as post, but through the synchronous client.
     */
    public static RequestHandle syncPost(Context context, String url, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler){
        return post(syncHttpClient, context, url, params, asyncHttpResponseHandler, new BaseHttpFailureMessageHandler());
    }

    public static RequestHandle syncPost(Context context, String url, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler, BaseHttpFailureMessageHandler httpFailureMessageHandler){
        return post(syncHttpClient, context, url, params, asyncHttpResponseHandler, httpFailureMessageHandler);
    }

    /**
     * Either handler may be null. A null response handler only means the wrapper still logs, and a
     * null failure handler means no toast.
     */
    private static RequestHandle post(AsyncHttpClient client, final Context context, String url, RequestParams params, final AsyncHttpResponseHandler asyncHttpResponseHandler, final BaseHttpFailureMessageHandler httpFailureMessageHandler){
        Log.i( "##", "mbs_http_send : " + url );
        if(params != null) Log.i("##", "mbs_http_send_params : " + params.toString());
        // The standard HTTP proxy setting reaches the clients too, when it is set.
        String proxyHost = System.getProperty("http.proxyHost");
        // If http.proxyPort is missing, port 80 is used. A non-numeric port makes parseInt throw
        // before any request is sent. setProxy changes the static client, so the proxy also stays
        // set for later requests.
        if(proxyHost != null) client.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        return client.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset, for logging only.
                Log.i("##", "mbs_http : "+new String(responseBody));
                if(asyncHttpResponseHandler != null){
                    asyncHttpResponseHandler.onSuccess(statusCode, headers, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("##", "mbs_http_fail : " + statusCode);
                if(asyncHttpResponseHandler != null){
                    asyncHttpResponseHandler.onFailure(statusCode, headers, responseBody, error);
                }
                // Runs after the caller's onFailure, so the toast follows the caller's own failure
                // handling.
                if(httpFailureMessageHandler != null) httpFailureMessageHandler.onFailure(context, statusCode);
            }
        });
    }

    /**
     * Returns a new, empty parameter set on every call.
     */
    public static RequestParams defaultRequestParams(Context context){
        return new RequestParams();
    }

    /**
     * Maps a failure status to a short toast. A subclass can override onFailure to change or
     * extend the messages.
     */
    public static class BaseHttpFailureMessageHandler{
        public boolean onFailure(Context context, int statusCode){
            // Returns true only when a toast was shown. Any other status, listed nowhere below,
            // shows nothing and returns false.
            switch(statusCode){
                case 400:
                    Toast.makeText(context, R.string.http_status_code_400, Toast.LENGTH_SHORT).show();
                    return true;
                case 401:
                    Toast.makeText(context, R.string.http_status_code_401, Toast.LENGTH_SHORT).show();
                    return true;
                case 409:
                    Toast.makeText(context, R.string.http_status_code_409, Toast.LENGTH_SHORT).show();
                    return true;
                case 412:
                    Toast.makeText(context, R.string.http_status_code_412, Toast.LENGTH_SHORT).show();
                    return true;
            }
            return false;
        }
    }

}
