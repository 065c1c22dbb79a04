package com.quavatra.base.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Files under the app's root folder (AppConfig.ROOT_DIR).
 */
public class FileHelper {

    private static final FileHelper instance = new FileHelper();

    protected FileHelper() {
    }

    public static FileHelper getInstance() {
        return instance;
    }

    /** Makes sure the cache folder exists (the day packs keep .txt text and .jpg images there). */
    public void initCache(String dir, String... suffixes) {
        new File(dir).mkdirs();
    }

    /** A folder under ROOT_DIR. */
    public File createDirectory(String relativePath) {
        File dir = new File(AppConfig.ROOT_DIR, relativePath);
        dir.mkdirs();
        return dir;
    }

    public File createDir(String relativePath) {
        return createDirectory(relativePath);
    }

    /** Moves a file; the target's folder is made. */
    public boolean moveCachedFile(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists()) {
            return false;
        }
        dst.getParentFile().mkdirs();
        return src.renameTo(dst);
    }

    /** Text of a day pack file; the packs' text is GBK (as ResourceDownloader reads it). */
    public String readFile(String path) {
        return read(path, "gbk");
    }

    /** Text of a UTF-8 file, "" when it is missing. */
    public String readString(String path) {
        return read(path, "utf-8");
    }

    private String read(String path, String charset) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), charset);
        } catch (Exception e) {
            return "";
        }
    }
}
