package com.quavatra.yima.net;

import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.listener.IHttpCallback;
import com.quavatra.yima.remote.BaguaParser;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 八卦 请求接口
 */
public class BaguaServer {
    /**
     * typeId is the last parameter, so the type value and then "&page=" are appended.
     */
    private static String bagua = "http://route.showapi.com/582-2?showapi_sign=YOUR_SHOWAPI_SIGN&showapi_appid=YOUR_SHOWAPI_APPID&typeId=";

    /**
     * The request runs on ThreadPool and the callback runs on the UI thread. With a null callback,
     * the result is dropped. The result is always one of bagua's String codes.
     */
    public static void baguaOnMainThread(final IHttpCallback callback, final int type, final int page) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String bagua_response = bagua(type, page);
                if (callback != null) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(bagua_response);
                        }
                    });
                }
            }
        });
    }

    /**
     * 返回值："-2" 无网络，"-1" 请求失败，"1" 接口返回错误，其余为响应体
     */
    private synchronized static String bagua(int type, int page) {
        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            return "-2";
        }
        String path = null;
        try {
            // For example, type 3 and page 1 end in "typeId=3&page=1".
            path = bagua + type + "&page=" + page;
            // Each phase has a 3-second limit and there is no retry, so a failure returns quickly.
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false);
            Request request = new Request.Builder().get().url(path).build();
            Response response = client.build().newCall(request).execute();
            // Only HTTP 200 is parsed; any other status gives "-1".
            if (response.code() == 200) {
                String responStr =response.body().string();
                JSONObject object = new JSONObject(responStr);
                // A showapi_res_code of "0" means success. Invalid JSON or a missing field throws
                // and gives "-1".
                String code = object.getString("showapi_res_code");
                if ("0".equals(code)) {
                    responStr = object.getString("showapi_res_body");
                } else {
                    responStr = "1";
                }
                return responStr;
            } else {
                return "-1";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    //--------------------------------------

    private static String bagua_xml = "http://weixin.sogou.com/wapindex/wap/0612/wap_";
    /**
     * 异步执行
     */
    public static void baguaXmlOnMainThread(final IHttpCallback callback, final int type, final int page) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The result comes from BaguaParser.fetchBaguaList, not baguaXml, and is passed to
                // the callback unchanged.
                final Object bagua_response = BaguaParser.fetchBaguaList(type, page);
                if (callback != null) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(bagua_response);
                        }
                    });
                }
            }
        });
    }

    /**
     * 请求网络数据，获得json数据
     */
    private synchronized static String baguaXml(int type, int page) {
        // Same return codes as bagua. For example, type 2 and page 5 request bagua_xml +
        // "2/5.html". The body must be JSON with showapi_res_code, or the result is "-1".
        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            return "-2";
        }
        String path = null;
        try {
            path = bagua_xml + type + "/"+page+".html";
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false);
            Request request = new Request.Builder().get().url(path).build();
            Response response = client.build().newCall(request).execute();
            if (response.code() == 200) {
                String responStr =response.body().string();
                JSONObject object = new JSONObject(responStr);
                String code = object.getString("showapi_res_code");
                if ("0".equals(code)) {
                    responStr = object.getString("showapi_res_body");
                } else {
                    responStr = "1";
                }
                return responStr;
            } else {
                return "-1";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

}
