/*
 * Downloads files over HTTP into folders under CommonData.ALBUM_PATH. download(url) starts a new
 * thread that fetches the bytes, decodes them into a bitmap and saves it as PNG in IMAGE_PATH.
 * That thread then reports success or the exception to the listener. The two httpDownload
 * overloads run on the caller's thread and stream a URL straight to disk; the first writes through
 * a temporary '.tem' file that is renamed once the copy completes.
 */
package com.quavatra.yima.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.quavatra.base.util.CommonData;
import com.quavatra.yima.listener.OnDownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownLoadUtils {
	/**
	 * Folder paths end with '/' because file names are appended by plain concatenation.
	 */
	public static String IMAGE_PATH = CommonData.ALBUM_PATH+"image/";
	public static String SCREEN_AD_IMAGE = CommonData.ALBUM_PATH+"screen/"; //启动屏广告
	public static String SCREEN_AD_TAOBAO = CommonData.ALBUM_PATH+"taobao/"; //淘宝页面
	/**
	 * Holds the last decoded bitmap; once set, saveFile writes this field rather than its
	 * argument.
	 */
	private Bitmap mBitmap;
	private String source;
	private OnDownloadListener listener;
	private ImageView imageView;
	
	/**
	 * Reads source when it runs, so it uses the URL stored by download just before the thread
	 * started.
	 */
	private Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			byte[] data;
			try {
				data = getImage(source);
				// A non-200 response gives null data, and the run ends without calling either
				// listener method.
				if(data!=null){
					
					mBitmap =BitmapFactory.decodeByteArray(data, 0, data.length);
					// The file name is the decimal hashCode of the URL, so the same URL always
					// maps to the same file and overwrites it; a negative hash gives a leading
					// '-'.
					saveFile(mBitmap,String.valueOf(source.hashCode()));
					if(listener!=null){
						// Both callbacks run on the download thread, not the UI thread.
						listener.onDownloadComplete(DownLoadUtils.this, "success");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(listener!=null){
					listener.onDownloadError(DownLoadUtils.this, e);
				}
			}
		}
	};
	
	public DownLoadUtils(){
		
	}
	public DownLoadUtils(ImageView v,OnDownloadListener listener){
		this.listener=listener;
		this.imageView=v;
	}
	public ImageView getImageView(){
		if(imageView!=null)
			return imageView;
		return null;
	}
	public void download(String url){
		this.source=url;
		Thread t=new Thread(runnable);
		t.start();
	} 
	/**
	 * 获取网络图片
	 * @param urlPath
	 */
	public byte[] getImage(String urlPath) throws Exception {
		URL url=new URL(urlPath);
		HttpURLConnection conn=(HttpURLConnection) url.openConnection();
		// Only connecting is bounded, to 5 seconds.
		conn.setConnectTimeout(5*1000);
		conn.setRequestMethod("GET");
		// The stream is opened before the status check; HttpURLConnection.getInputStream throws
		// for error statuses such as 404, so those reach the caller as exceptions rather than
		// null.
		InputStream inputStream=conn.getInputStream();
		if(conn.getResponseCode()==200){
			return readStream(inputStream);
		}
		return null;
	}
	/**
	 * 获取网络图片stream
	 * @param urlPath
	 */
	public InputStream getImageStream(String urlPath) throws Exception {
		URL url=new URL(urlPath);
		HttpURLConnection conn=(HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5*1000);
		conn.setRequestMethod("GET");
		// Here the status is checked first; on 200 the caller receives the open stream and must
		// close it.
		if(conn.getResponseCode()==200){
			return conn.getInputStream();
		}
		return null;
	}
	/**
	 * 从输入流中读取数据
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream=new ByteArrayOutputStream();
		byte[] buffer=new byte[1024];
		int len=-1;
		// Copies in 1 KB chunks until read returns -1; on normal completion both streams are
		// closed, including the caller's input.
		while ((len=inStream.read(buffer))!=-1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	/**
	 * 文件存储
	 */
	public void saveFile(Bitmap mBitmap, String fileName) throws IOException {
		File fileDir=new File(IMAGE_PATH);
		if(!fileDir.exists()){
			// mkdir creates only the last folder, so ALBUM_PATH must already exist.
			fileDir.mkdir();
		}
		File file=new File(IMAGE_PATH+fileName);
		// If the file already exists createNewFile leaves it, and FileOutputStream then truncates
		// it.
		file.createNewFile();
		FileOutputStream fos=new FileOutputStream(file);
		
		// If the field already holds a bitmap, that one is written and the argument is ignored; on
		// the download thread both are the same object.
		if(this.mBitmap == null) {
			this.mBitmap = mBitmap;
		}
		// PNG is lossless, so the quality value of 100 has no effect.
		this.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.flush();
		fos.close();
	}
	/**
     * HTTP下载文件
     * @param url
     * @param Path
     * @return
     */
    public boolean httpDownload(String url, String Path, String fileName) {
        URL myURL = null;
        try {
            myURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        
        File fileDir = new File(Path);
        if(!fileDir.exists()){
            fileDir.mkdir();
        }
        try {
            /*  获得连接  */
            URLConnection conn = myURL.openConnection();
            conn.setConnectTimeout(5*1000);
            // Data goes to '<fileName>.tem' first, so the final name only appears after the copy
            // has finished.
            String savePath = Path + "" + fileName + ".tem";
            File fileTem = new File(savePath);
            // Any leftover temp file or folder with that name from an earlier attempt is removed
            // first.
            deleteFile(fileTem);
            /* 获得文件的长度  */
            int contentLength = conn.getContentLength();
            /*  获得输入流  */
            InputStream is = conn.getInputStream();
            /* 建立一个保存文件的输出流  */
            File file = new File(savePath);
            FileOutputStream fs = new FileOutputStream(file);
            int numRead;
            /* 读取文件写入到本地  */
            int numSum = 0;
            
            byte buf[] = new byte[1204];
            // Stops at the reported length, or at end of stream when the length is unknown (-1);
            // e.g. with contentLength 3000 the loop ends once numSum reaches 3000.
            while (numSum < contentLength || contentLength < 0) {
                numRead = is.read(buf);
                if (numRead == -1) break;
                
                numSum += numRead;
                fs.write(buf, 0, numRead);
            }
            fs.close();
            is.close();

            // Only reached when the copy completed without an exception; on failure the .tem file
            // stays and false is returned.
            renameFile(savePath, Path + "" + fileName);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * HTTP下载文件
     * @param url
     * @param fileName
     * @return
     */
    public boolean httpDownload(final String url, final String fileName) {
        URL myURL = null;
        try {
            myURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        
        File fileDir = new File(IMAGE_PATH);
        if(!fileDir.exists()){
            fileDir.mkdir();
        }
        
        try {
            /*  获得连接  */
            URLConnection conn = myURL.openConnection();
            // Writes straight to the final name in IMAGE_PATH, with no temp file and no length
            // check, until end of stream.
            String savePath = IMAGE_PATH + "" + fileName;
            /*  获得输入流  */
            InputStream is = conn.getInputStream();
            /* 建立一个保存文件的输出流  */
            FileOutputStream fs = new FileOutputStream(savePath);
            int numRead;
            /* 读取文件写入到本地  */
            byte buf[] = new byte[1204];
            while (true) {
                numRead = is.read(buf);
                if (numRead == -1) {
                    break;
                }
                fs.write(buf, 0, numRead);
            }
            
            is.close();
            fs.close();
            
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Recursive: each folder's contents are removed before the folder itself.
     */
    private void deleteFile(File f) {
        if (f.exists()) { // 判断文件是否存在
            if (f.isFile()) { // 判断是否是文件
                f.delete(); // 删除文件
            } else if (f.isDirectory()) { // 否则如果它是一个目录
                File[] files = f.listFiles(); // 声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                    deleteFile(files[i]); // 把每个文件用这个方法进行迭代
                }
            }
            f.delete();
        }
    }
    
    private void renameFile(String resFilePath, String newFilePath) {  
        File resFile = new File(resFilePath);  
        File newFile = new File(newFilePath);  
        // Only a regular file is renamed; if the temp path is missing or a folder, nothing
        // happens.
        if (resFile.exists() && resFile.isFile()) resFile.renameTo(newFile);
    }
}
