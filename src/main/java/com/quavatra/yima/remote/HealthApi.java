/*
 * Queries a remote health-article service and delivers the raw response text to callers on the
 * main thread. Each public load method runs its matching private fetch on a ThreadUtils worker and
 * posts the returned string to the main thread for the callback. Every fetch checks connectivity
 * first and answers "-2" when offline. Otherwise it builds a fresh OkHttp client with 3-second
 * timeouts, XDns and no connection retry. It returns the JSON text on success, or "-1" on a
 * non-200 status, a JSON parse error or any other exception. The list fetch also saves each
 * non-empty result in preferences, one entry per category.
 */
package com.quavatra.yima.remote;

import android.text.TextUtils;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.XDns;
import com.quavatra.yima.callback.ResultCallback;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthApi {

    /**
     * The list address already ends in "?", so fetchHealthList appends "&pageNum", giving
     * "?&pageNum=...". The keyword and input addresses take "pageNum" without the ampersand.
     */
    private static String healthListUrl = "http://api.app.example/getHealthListByLoreclass.action?";
    /**
     * The detail address ends in "id=", so the numeric id is appended directly with nothing
     * between.
     */
    private static String healthDetailUrl = "http://api.app.example/getHealthDetail.action?id=";
    private static String keywordListUrl = "http://api.app.example/getHealthListByKeyword.action?";
    private static String inputwordListUrl = "http://api.app.example/getHealthListByInputword.action?";


    /**
     * For example, pn 2 and type 7 request ...?&pageNum=2&loreclass=7. Only a non-empty JSON array
     * counts as success; an empty array gives "-1", the same as a failed request.
     */
    private static String fetchHealthList(int pn, int type) {
        if (NetworkUtils.isConnected(BaseApplication.instance)) {
            String result = null;
            try {
                String u = healthListUrl;
                u += "&pageNum=" + pn;
                u += "&loreclass=" + type;
                // A new client is built on every call, so no configuration or connection is shared
                // between requests. execute below blocks this worker thread until the response
                // arrives or a timeout fires.
                OkHttpClient.Builder build = new OkHttpClient.Builder();
                build.connectTimeout(3000, TimeUnit.MILLISECONDS);
                build.writeTimeout(3000, TimeUnit.MILLISECONDS);
                build.readTimeout(3000, TimeUnit.MILLISECONDS);
                build.dns(new XDns(1500));
                build.retryOnConnectionFailure(false);
                OkHttpClient client = build.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(u);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response.code() == 200) {
                    String responseContent = response.body().string();
                    JSONArray jo = new JSONArray(responseContent);
                    // The array is stored under last_healthy_ plus the type. Each category
                    // therefore keeps only its latest non-empty page, and a later empty page never
                    // overwrites it.
                    if (jo.length() > 0) {
                        PrefsHelper.putString("last_healthy_" + type, jo.toString());
                        result = jo.toString();
                    } else {
                        result = "-1";
                    }
                } else {
                    result = "-1";
                }
            } catch (Exception e) {
                result = "-1";
                e.printStackTrace();
            }
            return result;
        } else {
            return "-2";
        }
    }

    /**
     * Unlike the list fetch, an empty array is returned as "[]" rather than "-1", and nothing is
     * saved. The word is URL-encoded as UTF-8; a null word is concatenated as the text null.
     */
    private static String fetchHealthByKeyword(int pn, String word) {
        if (NetworkUtils.isConnected(BaseApplication.instance)) {
            String result = null;
            try {
                String u = keywordListUrl;
                u += "pageNum=" + pn;
                u += "&keyword=" + (word == null ? null : URLEncoder.encode(word, "UTF-8"));
                OkHttpClient.Builder build = new OkHttpClient.Builder();
                build.connectTimeout(3000, TimeUnit.MILLISECONDS);
                build.writeTimeout(3000, TimeUnit.MILLISECONDS);
                build.readTimeout(3000, TimeUnit.MILLISECONDS);
                build.dns(new XDns(1500));
                build.retryOnConnectionFailure(false);
                OkHttpClient client = build.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(u);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response.code() == 200) {
                    String responseContent = response.body().string();
                    // Parsing and re-serialising checks that the body is a JSON array. A body that
                    // is not one throws and becomes "-1".
                    JSONArray jo = new JSONArray(responseContent);
                    result = jo.toString();
                } else {
                    result = "-1";
                }
            } catch (Exception e) {
                result = "-1";
                e.printStackTrace();
            }
            return result;
        } else {
            return "-2";
        }
    }

    /**
     * callback is used without a null check, so it must be non-null. Each fetch path sets a
     * string, so the callback receives the JSON text, "-1" or "-2" and has to tell them apart by
     * value.
     */
    public static void loadHealthByKeyword(final ResultCallback callback, final int pn, final String word) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String result = fetchHealthByKeyword(pn, word);
                if (!TextUtils.isEmpty(result)) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    };
                    BaseApplication.postToMainThread(run);
                }
            }
        });
    }

    /**
     * Same request settings and result codes as fetchHealthByKeyword, sent to the input-word
     * address with an inputword parameter.
     */
    private static String fetchHealthByInput(int pn, String word) {
        if (NetworkUtils.isConnected(BaseApplication.instance)) {
            String result = null;
            try {
                String u = inputwordListUrl;
                u += "pageNum=" + pn;
                u += "&inputword=" + (word == null ? null : URLEncoder.encode(word, "UTF-8"));
                OkHttpClient.Builder build = new OkHttpClient.Builder();
                build.connectTimeout(3000, TimeUnit.MILLISECONDS);
                build.writeTimeout(3000, TimeUnit.MILLISECONDS);
                build.readTimeout(3000, TimeUnit.MILLISECONDS);
                build.dns(new XDns(1500));
                build.retryOnConnectionFailure(false);
                OkHttpClient client = build.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(u);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response.code() == 200) {
                    String responseContent = response.body().string();
                    JSONArray jo = new JSONArray(responseContent);
                    result = jo.toString();
                } else {
                    result = "-1";
                }
            } catch (Exception e) {
                result = "-1";
                e.printStackTrace();
            }
            return result;
        } else {
            return "-2";
        }
    }

    /**
     * Delivers the string from fetchHealthByInput on the main thread. As with the keyword search,
     * callback must be non-null.
     */
    public static void loadHealthByInput(final ResultCallback callback, final int pn, final String word) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String result = fetchHealthByInput(pn, word);
                if (!TextUtils.isEmpty(result)) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    };
                    BaseApplication.postToMainThread(run);
                }
            }
        });
    }


    /**
     * Returns the object text only when it has a non-empty message field. A missing or empty
     * message gives "-1", the same as any failure.
     */
    private static String fetchHealthDetail(int entityId) {
        if (NetworkUtils.isConnected(BaseApplication.instance)) {
            String result = null;
            try {
                String u = healthDetailUrl;
                u += entityId;
                OkHttpClient.Builder build = new OkHttpClient.Builder();
                build.connectTimeout(3000, TimeUnit.MILLISECONDS);
                build.writeTimeout(3000, TimeUnit.MILLISECONDS);
                build.readTimeout(3000, TimeUnit.MILLISECONDS);
                build.dns(new XDns(1500));
                build.retryOnConnectionFailure(false);
                OkHttpClient client = build.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(u);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response.code() == 200) {
                    String responseContent = response.body().string();
                    JSONObject jo = new JSONObject(responseContent);
                    if (jo.has("message") && !TextUtils.isEmpty(jo.getString("message"))) {
                        result = jo.toString();
                    } else {
                        result = "-1";
                    }
                } else {
                    result = "-1";
                }
            } catch (Exception e) {
                result = "-1";
                e.printStackTrace();
            }
            return result;
        } else {
            return "-2";
        }
    }

    /**
     * Runs fetchHealthDetail on a worker and posts its string to the main thread; callback must be
     * non-null.
     */
    public static void loadHealthDetail(final ResultCallback callback, final int entityId) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String result = fetchHealthDetail(entityId);
                if (!TextUtils.isEmpty(result)) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    };
                    BaseApplication.postToMainThread(run);
                }
            }
        });
    }

    /**
     * Entry point for paged category lists. pn is the page number and type the category; both are
     * sent as query parameters, and type also names the saved preference.
     */
    public static void loadHealthList(final ResultCallback callback, final int pn, final int type) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final String result = fetchHealthList(pn, type);
                if (!TextUtils.isEmpty(result)) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    };
                    BaseApplication.postToMainThread(run);
                }
            }
        });
    }
}
