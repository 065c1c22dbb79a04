package com.quavatra.yima.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载远程服务
 */
public class DownLoadServer {
    /** The URLs of the chain the current thread is following, so a page that leads back to one of them ends it. */
    private static final ThreadLocal<java.util.Set<String>> chain = ThreadLocal.withInitial(java.util.HashSet::new);

    public static synchronized void downLoadTestor(final String url) {
    }

    /**
     * 请求地址，并跟随Location头或页面中的window.location.href跳转
     */
    public static void downLoadUrl(String requestUrl, String userAgent) {
        // Each hop is a recursive call. It stops when the target is a URL already on the chain or
        // no target is found. Errors are printed and end the chain.
        HttpURLConnection conn = null;
        if (!chain.get().add(requestUrl)) return;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(6 * 1000);
            conn.setDoInput(true);
            if (userAgent == null || userAgent.equals("")) {
                userAgent = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
            }
            conn.setRequestProperty("User-Agent", userAgent);
            conn.connect();
            // HttpURLConnection follows plain HTTP redirects by default, so Location is only read
            // here on a 200 response.
            if (conn.getResponseCode() == 200) {
                InputStream stream = conn.getInputStream();
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    int len = 512;
                    byte[] buffer = new byte[len];
                    // Only one read of up to 512 bytes is inspected. A script redirect later in
                    // the page is not seen.
                    stream.read(buffer);
                    String str = new String(buffer);
                    if (str.contains("window.location.href")) {
                        String[] split = str.split("\"");
                        if (split.length > 2) {
                            String targetURL = split[1];
                            if (targetURL != null && !targetURL.equals(requestUrl)) {
                                downLoadUrl(targetURL, userAgent);
                            }
                        }
                    }
                } else {
                    if (location != null) {
                        if (!location.equals(requestUrl)) {
                            downLoadUrl(location, userAgent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            chain.get().remove(requestUrl);
        }
    }
}
