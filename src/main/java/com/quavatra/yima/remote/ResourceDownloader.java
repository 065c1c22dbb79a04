/*
 * Downloads zip packs from the file server and unpacks them into AppConfig.baseDir.
 * downloadDatedPack picks the pack by a date from formatPackDate and records the unpacked text and
 * image in preferences. downloadPackByName only unpacks the pack with the given name. Both return
 * "0" on success and "-1" when any step throws, and files written before a failure stay on disk.
 */
package com.quavatra.yima.remote;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceDownloader {

    /**
     * fornextDate selects the pack four days ahead instead of today's. Every .txt file in the pack
     * is read back as GBK, its lines joined and saved as forward; every other file is saved as
     * img_url. With several files of either kind, the last one in the zip wins.
     */
    public static String downloadDatedPack(boolean fornextDate) {

        String result = "0";
        String tag = "-1";
        try {
            String source = "https://files.app.example/" + formatPackDate(fornextDate) + ".zip";
            URL url = new URL(source);
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                if (!ze.isDirectory()) {
                    // filePath keeps the entry's real name only so its extension can be tested.
                    // The data is written to savePath, whose name may start with a minus sign
                    // because hashCode can be negative.
                    String filePath = AppConfig.baseDir + fileName;
                    // entries are saved under the hash of their name
                    String savePath = AppConfig.baseDir + fileName.hashCode();
                    File newFile = new File(savePath);
                    newFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    // The zip stream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    if (filePath.endsWith(".txt")) {
                        String explanation = "";
                        InputStreamReader isr = new InputStreamReader(new FileInputStream(
                                newFile), "gbk");
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            explanation += line;
                        }
                        PrefsHelper.putValue("forward", explanation);
                    } else {
                        PrefsHelper.putValue("img_url", "file://" + savePath);
                    }
                } else {
                    // Directory entry names end in a slash, which is cut off before the folder is
                    // created under its real name. Files are written flat under baseDir by hashed
                    // name, not into this folder.
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File directory = new File(AppConfig.baseDir + fileName);
                    directory.mkdirs();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            result = tag;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unpacks the pack called name the same way as downloadDatedPack, without reading any entry
     * back or touching preferences. Callers find each file by the hashCode of its name in the zip.
     */
    public static String downloadPackByName(String name) {

        String result = "0";
        String tag = "-1";
        try {
            String source = "https://files.app.example/" + name + ".zip";
            URL url = new URL(source);
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                if (!ze.isDirectory()) {
                    String filePath = AppConfig.baseDir + fileName.hashCode();
                    File newFile = new File(filePath);
                    newFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                } else {
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File directory = new File(AppConfig.baseDir + fileName);
                    directory.mkdirs();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            result = tag;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Formats today's date, or the date four days ahead when fornext is true, as yyyyMMdd. 3600000
     * * 24 * 4 is 345,600,000 ms, small enough that the int product does not overflow before the
     * cast. If formatting throws, a fixed pack name is returned instead.
     */
    public static String formatPackDate(boolean fornext) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            if (fornext) {
                return format.format(System.currentTimeMillis() + (long) (3600000 * 24 * 4));
            } else {
                return format.format(System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "20170703";
    }
}
