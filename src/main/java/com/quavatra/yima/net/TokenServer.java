package com.quavatra.yima.net;

import com.quavatra.base.util.XDns;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TokenServer {
    public static final String getServerTimeUrl = "ServerTime_serverTime.action";

    public TokenServer() {
    }

    public static TokenServer getInstance(){
        if (tokenServer == null){
            tokenServer = new TokenServer();
        }
        return tokenServer;
    }

    public static TokenServer tokenServer = null;

    private static long SERVER_TIME = 0;
    private static long LOCAL_TIME = 0;

    private static final int TIME_BLOCK = 60*60*1000; //1小时的毫秒数

    /**
     * Returns the server time in ms as a string, estimated from the cached value for up to one
     * hour after the last fetch. For example, 20 minutes after caching 1,000,000 it returns
     * 2,200,000. Otherwise it fetches again and returns null on a non-200 code, a body that is not a
     * number or an exception.
     */
    public String getServerTime() {
        if(SERVER_TIME != 0 && LOCAL_TIME != 0){
            long cur = System.currentTimeMillis();
            if(cur - LOCAL_TIME < TIME_BLOCK){
                return String.valueOf(SERVER_TIME + cur - LOCAL_TIME);
            }
        }

        //否则重新获取
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000,TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)
                    .build();

            Request request = new Request.Builder().get().url(getServerTimeUrl).build(); //默认get

            Response response = client.newCall(request).execute();

            int code = response.code();
            if (code == 200) {
                String temp = response.body().string();

                try{
                    // An unparsable body clears the cache so the next call fetches again, and
                    // null is returned.
                    SERVER_TIME = Long.parseLong(temp);
                    LOCAL_TIME = System.currentTimeMillis();
                }catch (Exception e){
                    SERVER_TIME = 0;
                    LOCAL_TIME = 0;

                    e.printStackTrace();
                    return null;
                }

                return temp;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //异常
        return null;
    }

}
