/*
 * Downloads a URL into a directory by writing to "<fileName>.tem" and renaming it to fileName only
 * after the body has been copied and both streams closed. A failure partway therefore leaves the
 * final name untouched. IMAGE_DIR and TAOBAO_DIR are paths under AppConfig.ROOT_DIR for callers to
 * pass as imageDir; this class does not read them itself.
 */
package com.quavatra.yima.util;

import com.quavatra.base.util.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {
    public static String IMAGE_DIR = AppConfig.ROOT_DIR + "image/";
    public static String TAOBAO_DIR;

    static {
        TAOBAO_DIR = AppConfig.ROOT_DIR + "taobao/";
    }

    /**
     * Deletes a file, or a directory depth-first with everything under it, since File.delete
     * cannot remove a non-empty directory.
     */
    private void deleteRecursively(File file) {
        if (file.exists() == false) {
            return;
        }
     
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
        }
        file.delete();
    }

    /**
     * Renames only an existing regular file; a missing source does nothing.
     */
    private void renameFile(String srcFile, String desFile) {
        File file = new File(srcFile);
        if (file.exists() && file.isFile()) {
            file.renameTo(new File(desFile));
        }
    }
    
    /**
     * Returns false for a malformed URL or any I/O error, and true once the body is written and
     * the rename attempted. imageDir needs a trailing separator because paths are joined by plain
     * concatenation: "a/b/" + "x" gives "a/b/x".
     */
    public boolean downloadFile(String imageUrl, String imageDir, String fileName) {
        String path = null;
        URL url = null;
        
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        
        // 创建根目录
        File root = new File(imageDir);
        if (false == root.exists()) {
            // mkdir creates only the last directory level, so the parent of imageDir must already
            // exist.
            root.mkdir();
        }
        
        try {
            URLConnection conn = url.openConnection();
            // Only the connect timeout is set here, at 5000 ms.
            conn.setConnectTimeout(5000);

            path = imageDir + fileName + ".tem";
            // Clears a temp file left by an earlier failed attempt before writing a new one.
            deleteRecursively(new File(path));

            // getContentLength is -1 when the server sends no length, which the loop condition
            // below allows for.
            int fileLen = conn.getContentLength();
            InputStream is = conn.getInputStream();
            File file = new File(path);
            FileOutputStream outputStream = new FileOutputStream(file);
            int byteRead = 0;
            int totalSize = fileLen;

            byte[] buffer = new byte[1204];
            // Reads until the reported content length is used up or the stream ends, whichever
            // comes first; without a reported length (-1), until the stream ends.
            while (totalSize > 0 || fileLen < 0) {
                byteRead = is.read(buffer);
                if (-1 == byteRead) {
                    break;
                }

                totalSize -= byteRead;
                outputStream.write(buffer, 0, byteRead);
            }

            outputStream.close();
            is.close();

            // Renaming comes after both streams are closed, so the final name never points at a
            // half-written file.
            renameFile(path, imageDir + fileName);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
