/*
 * Fetches a daily quote text and image and stores them with RhythmUtil.saveTodayValue under
 * "forward" and "img_url". getOne reads them from a JSON list API, first asking getOneIds for the
 * newest list id. download reads them from a zip named by date, saving each extracted file under
 * CommonData.ALBUM_PATH. downloadHistory extracts a given date's zip without saving the values.
 * All methods block and start no thread themselves; callers must run them off the UI thread.
 * Results are "0" for success, "-1" for failure, and "-2" from getOne when there is no network.
 */
package com.quavatra.yima.net;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.XDns;
import com.quavatra.yima.RhythmApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneServer {

    /**
     * Used as is when getOneIds yields no usable id. ONE_URL1 is the prefix for building a list
     * URL from a fetched id.
     */
    private static String ONE_URL = "http://v3.wufazhuce.com:8000/api/onelist/4223/0"; //默认
    private static String ONE_URL1 = "http://v3.wufazhuce.com:8000/api/onelist/";

    private static String ONE_IDS_URL = "http://v3.wufazhuce.com:8000/api/onelist/idlist/";

    /**
     * Archives are fetched as zipUrl + yyyyMMdd + ".zip".
     */
    private static final String zipUrl = "https://files.app-server.example/";

    /**
     * Returns the first element of the "data" array as a string. It returns "0" for an empty array
     * and "-1" for a non-200 code, a missing "data" key or an exception. It does not check the
     * network itself.
     */
    private static String getOneIds(){
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000,TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)
                    .build();

            Request request = new Request.Builder().get().url(ONE_IDS_URL).build(); //默认get

            Response response = client.newCall(request).execute();

            int code = response.code();
            if (code == 200) {
                String temp = response.body().string();

                JSONObject obj = new JSONObject(temp);
                if(obj.has("data")) {
                    JSONArray data = obj.getJSONArray("data");

                    if(data.length() > 0)
                        return data.getString(0);
                    else
                        return "0";
                }
            }
            return "-1";
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }

    public static String getOne(){
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)) {
            try {
                String id = getOneIds();
                String url = ONE_URL;
                // Example: an id "5000" gives ONE_URL1 + "5000/0". Either sentinel keeps the
                // default ONE_URL.
                if(!"-1".equals(id) && !"0".equals(id)) {
                    url = ONE_URL1 + id + "/0";
                }
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();


                Request request = new Request.Builder().get().url(url).build(); //默认get

                Response response = client.newCall(request).execute();

                int code = response.code();
                if (code == 200) {
                    String temp = response.body().string();

                    JSONObject obj = new JSONObject(temp);
                    if(obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");
                        if (data.has("content_list")) {
                            JSONArray ja = data.getJSONArray("content_list");
                            // Only the first list item is read. An empty content_list throws
                            // JSONException and returns "-1" without saving anything.
                            String forward = ja.getJSONObject(0).getString("forward");
                            String img_url = ja.getJSONObject(0).getString("img_url");

                            RhythmUtil.saveTodayValue("forward", forward);
                            RhythmUtil.saveTodayValue("img_url", img_url);
                        }
                        // Returns "0" whenever "data" exists, even if content_list was missing and
                        // nothing was saved.
                        return "0";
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
     * Streams the zip for today, or for four days ahead when is4Day is true, and extracts its
     * files into ALBUM_PATH. It saves the text file's content as "forward" and the path of any
     * other file as "img_url".
     */
    public static String download(boolean is4Day){

        ZipInputStream stream = null;
        FileOutputStream output = null;

        byte[] buffer = new byte[1024];

        try {
            String date = getDate(is4Day);
            String url = zipUrl+date+".zip";
            URL zipurl = new URL(url);
            URLConnection conn = zipurl.openConnection();
            stream = new ZipInputStream(conn.getInputStream());
            ZipEntry zipEntry = null;

            // getNextEntry positions the stream at the next entry. read() below then returns only
            // that entry's bytes until it ends.
            while ((zipEntry = stream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File tempFile = null;
                if (zipEntry.isDirectory()) {
                    // Directory entry names end in "/", so the last character is dropped before
                    // the directories are created.
                    fileName = fileName.substring(0, fileName.length() - 1);

                    tempFile = new File(CommonData.ALBUM_PATH + fileName);
                    tempFile.mkdirs();
                } else {
                    String entryPath = CommonData.ALBUM_PATH + fileName;
                    // 以文件名的哈希值保存
                    String savePath = CommonData.ALBUM_PATH + fileName.hashCode();
                    tempFile = new File(savePath);

                    tempFile.createNewFile();
                    // A new output stream is opened for each file entry and closed after that
                    // entry is handled.
                    output = new FileOutputStream(tempFile);

                    int len;
                    while ((len = stream.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }
                    // The type is decided by the ".txt" suffix of the entry path. If the archive
                    // holds several text or image entries, the last one written wins.
                    if (entryPath.endsWith(".txt")) {
                        // The text is decoded as GBK and its lines are joined with no separator,
                        // e.g. lines "ab" and "cd" give "abcd".
                        InputStreamReader read = new InputStreamReader(new FileInputStream(tempFile), "gbk");
                        BufferedReader bufferedReader = new BufferedReader(read);
                        String lineTxt = "";
                        String temp;
                        while ((temp = bufferedReader.readLine()) != null) {
                            lineTxt += temp;
                        }
                        RhythmUtil.saveTodayValue("forward", lineTxt);
                    } else {
                        String img_url = "file://" + savePath;
                        RhythmUtil.saveTodayValue("img_url", img_url);
                    }
                    output.close();
                }

                stream.closeEntry();
            }

            if (stream != null) {
                stream.close();
            }

            return "0";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "-1";
        }
    }

    /**
     * Same extraction as download, for a caller-supplied yyyyMMdd string, but it saves no
     * "forward" or "img_url" values.
     */
    public static String downloadHistory(String date){

        ZipInputStream stream = null;
        FileOutputStream output = null;

        byte[] buffer = new byte[1024];

        try {
            // date is used verbatim, so its format must match the archive names on the server.
            String url = zipUrl+date+".zip";
            URL zipurl = new URL(url);
            URLConnection conn = zipurl.openConnection();
            stream = new ZipInputStream(conn.getInputStream());
            ZipEntry zipEntry = null;

            while ((zipEntry = stream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File tempFile = null;
                if (zipEntry.isDirectory()) {
                    fileName = fileName.substring(0, fileName.length() - 1);

                    tempFile = new File(CommonData.ALBUM_PATH + fileName);
                    tempFile.mkdirs();
                } else {

                    // Uses the same hash-code naming as download, so files from different dates
                    // with equal entry names overwrite each other.
                    tempFile = new File(CommonData.ALBUM_PATH + fileName.hashCode());

                    tempFile.createNewFile();
                    output = new FileOutputStream(tempFile);

                    int len;
                    while ((len = stream.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }
                    output.close();
                }

                stream.closeEntry();
            }

            if (stream != null) {
                stream.close();
            }

            return "0";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "-1";
        }
    }

    /**
     * Formats the current time, or the current time plus 4 × 86,400,000 = 345,600,000 ms, as
     * yyyyMMdd in the default time zone. The fixed string below is returned only if formatting
     * throws.
     */
    public static String getDate(boolean is4Day){
        try{

            long dayMillis = 24*60*60*1000L;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            if(is4Day){
                return sdf.format(System.currentTimeMillis()+4*dayMillis);
            }else{
                return sdf.format(System.currentTimeMillis());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "20170703";
    }
}
