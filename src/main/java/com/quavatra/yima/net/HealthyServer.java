/*
 * Fetches health article lists and article details from the app server on a worker thread and
 * delivers the result string to an IHttpCallback on the UI thread. Each public ...OnMainThread
 * method runs its private fetch through ThreadPool and posts any non-empty result with
 * RhythmApp.runOnUiThread. The list fetches parse the body as a JSONArray, and the detail fetch
 * parses it as a JSONObject. Each returns the re-serialized JSON on success, "-1" on a non-200
 * code, a body that fails the check, or any exception, and "-2" with no network. Only the
 * class-based list writes a cache through RhythmUtil.
 */
package com.quavatra.yima.net;

import android.text.TextUtils;

import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.listener.IHttpCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthyServer {
    /**
     * The list URLs end in "?" and the detail URL ends in "id=", so callers append their
     * parameters or the numeric id straight after.
     */
    private static String HEALTHY_URL = "http://api.app-server.example/getHealthListByLoreclass.action?";
    private static String HEALTHY_KEY_URL = "http://api.app-server.example/getHealthListByKeyword.action?";
    private static String HEALTHY_WORD_URL = "http://api.app-server.example/getHealthListByInputword.action?";
    private static String HEALTHY_DETAIL_URL = "http://api.app-server.example/getHealthDetail.action?id=";

    /**
     * page and loreclass are passed through unchanged to getHealthy.
     */
    public static void getHealthyOnMainThread(final IHttpCallback callback, final int page, final int loreclass) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = getHealthy(page, loreclass);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * On a non-empty array, stores the array text under "last_healthy_" + loreclass (e.g.
     * loreclass 3 gives key "last_healthy_3") and returns it. An empty array returns "-1" and
     * leaves the earlier cached value in place.
     */
    private static String getHealthy(int page, int loreclass) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                // HEALTHY_URL already ends in "?", and "&pageNum=" is appended after it.
                String url = HEALTHY_URL + "&pageNum="+page + "&loreclass=" + loreclass;
                Request request = new Request.Builder().get().url(url).build(); //默认get

                Response response = client.newCall(request).execute();

                int code = response.code();
                if (code == 200) {
                    String temp = response.body().string();

                    // A body that is not a JSON array throws JSONException, which the catch turns
                    // into "-1".
                    JSONArray array = new JSONArray(temp);

                    if (array.length() > 0) {

                        RhythmUtil.saveValue("last_healthy_" + loreclass, array.toString());
                        // Returns the serialized parsed array, not the raw body, so whitespace can
                        // differ from what the server sent.
                        return array.toString();
                    }
                }
                return "-1";
            }catch (Exception e){
                e.printStackTrace();
                return "-1";
            }
        }else{
            return "-2";
        }

    }


    /**
     * Delivers getHealthyByKey results on the UI thread. key is not checked for null or empty.
     */
    public static void getHealthyByKeyOnMainThread(final IHttpCallback callback, final int page, final String key) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = getHealthyByKey(page, key);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * Lists articles by keyword. Unlike getHealthy, an empty array "[]" counts as success and is
     * delivered, and nothing is cached.
     */
    private static String getHealthyByKey(int page, String key) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                // key is concatenated without URL encoding, e.g. page 1 and key "abc" give
                // "pageNum=1&keyword=abc".
                String url = HEALTHY_KEY_URL + "pageNum="+page + "&keyword=" + key;
                Request request = new Request.Builder().get().url(url).build(); //默认get

                Response response = client.newCall(request).execute();

                int code = response.code();
                if (code == 200) {
                    String temp = response.body().string();

                    JSONArray array = new JSONArray(temp);

                    return array.toString();
                }
                return "-1";
            }catch (Exception e){
                e.printStackTrace();
                return "-1";
            }
        }else{
            return "-2";
        }

    }

    /**
     * Delivers getHealthyByWord results on the UI thread in the same way.
     */
    public static void getHealthyByWordOnMainThread(final IHttpCallback callback, final int page, final String word) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = getHealthyByWord(page, word);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as getHealthyByKey, but sends the text as inputword to a different endpoint.
     */
    private static String getHealthyByWord(int page, String word) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                // word is appended unencoded, as in getHealthyByKey.
                String url = HEALTHY_WORD_URL + "pageNum="+page + "&inputword=" + word;
                Request request = new Request.Builder().get().url(url).build(); //默认get

                Response response = client.newCall(request).execute();

                int code = response.code();
                if (code == 200) {
                    String temp = response.body().string();

                    JSONArray array = new JSONArray(temp);

                    return array.toString();
                }
                return "-1";
            }catch (Exception e){
                e.printStackTrace();
                return "-1";
            }
        }else{
            return "-2";
        }

    }

    /**
     * id is an int, so the detail URL is always HEALTHY_DETAIL_URL followed by its decimal form.
     */
    public static void getHealthyDetailOnMainThread(final IHttpCallback callback, final int id) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = getHealthyDetail(id);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one article as a JSON object. The object counts as valid only if it has a non-empty
     * "message" value.
     */
    private static String getHealthyDetail(int id) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                String url = HEALTHY_DETAIL_URL + id;
                Request request = new Request.Builder().get().url(url).build(); //默认get

                Response response = client.newCall(request).execute();

                int code = response.code();
                if (code == 200) {
                    String temp = response.body().string();

                    JSONObject obj = new JSONObject(temp);
                    // A 200 body without "message", or with it empty, falls through to "-1" just
                    // like a non-200 code.
                    if(obj.has("message") && !TextUtils.isEmpty(obj.getString("message"))){
                        return obj.toString();
                    }
                }
                return "-1";
            }catch (Exception e){
                e.printStackTrace();
                return "-1";
            }
        }else{
            return "-2";
        }

    }
}
