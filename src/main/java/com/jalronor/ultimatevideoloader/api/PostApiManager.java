/*
 * Builds a Graph API request URL for an id and fetches it with an asynchronous GET, handing the
 * parsed result to one registered listener. A JSON object or JSON array reply goes to the matching
 * onFinish overload. Every failure form is reduced to its Throwable and sent to onFailure. The
 * listener should be set before fetchPostInfo is called, because callbacks that find no listener
 * drop their result.
 */
package com.jalronor.ultimatevideoloader.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalronor.ultimatevideoloader.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostApiManager {
    public static final String FEED_TAG = "page_api";
    private Context context;
    /**
     * Null until set; every callback checks it first, so results arriving with no listener are
     * lost.
     */
    private OnPostApiManagerListener postApiListener = null;

    public interface OnPostApiManagerListener {
        public void onFinish(JSONObject response);
        public void onFinish(JSONArray responseArray);
        public void onFailure(Throwable e);
    }

    public PostApiManager(Context context) {
        this.context = context;
    }

    public void setOnPostApiManagerListener(OnPostApiManagerListener listener) {
        postApiListener = listener;
    }

    public String getURL(String pageId) {

        // The server's address is the "graph_url" setting, so a run can point it at a stand-in.
        String urlApi = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("graph_url", "https://graph.facebook.com") + "/v2.4/%s?access_token=%s&fields=%s";
        return String.format(urlApi, pageId, Constant.access_token, Constant.feed_fields);
    }

    public void fetchPostInfo(String postId) {
        // A new client is made per call; the GET runs asynchronously, so this method returns
        // before any callback fires.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getURL(postId), null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // Only object replies are logged, under FEED_TAG.
                        Log.d(FEED_TAG, response.toString());

                        if (postApiListener != null)
                            postApiListener.onFinish(response);
                    }

                    // A top-level JSON array reply arrives here and goes to the array overload of
                    // onFinish.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray arrayJson) {
                        if (postApiListener != null)
                            postApiListener.onFinish(arrayJson);
                    }

                    // The three onFailure overloads cover an error body parsed as an object, as an
                    // array, or left as text; each passes only the Throwable on, so the status
                    // code and body never reach the listener.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (postApiListener != null)
                            postApiListener.onFailure(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (postApiListener != null)
                            postApiListener.onFailure(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (postApiListener != null)
                            postApiListener.onFailure(throwable);
                    }
                });
    }
}
