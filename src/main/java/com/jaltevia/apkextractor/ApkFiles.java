/*
 * Supports exporting an installed APK to a folder on external storage. It builds export paths,
 * empties or creates the target file, copies bytes while reporting running totals, checks write
 * permission and creates directories. The static listener is shared by every copy: set it with
 * setProgressListener before copyFile, and each copy then calls it on the copying thread after
 * every chunk written.
 */
package com.jaltevia.apkextractor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkFiles {
    /**
     * Ends with a slash, so a bare file name can be appended directly to form the export path.
     */
    public static final String EXPORT_DIR = Environment.getExternalStorageDirectory() + "/export_apk/";
    /**
     * One listener serves all copies, and each setProgressListener call replaces it; while null,
     * copyFile reports nothing.
     */
    private static ProgressListener listener = null;


    /**
     * Deletes an existing file first so each export starts from an empty file. Returns "" when
     * creation throws, which callers test with isEmpty; "a.apk" otherwise yields EXPORT_DIR +
     * "a.apk".
     */
    public static String createExportFile(String filename) {
        String filePath = EXPORT_DIR + filename;
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return filePath;
    }

    public static  void setProgressListener(ProgressListener progressListener) {
        listener = progressListener;
    }

    /**
     * 复制指定文件
     * <p>
     * Returns false when the source is missing or an error stops the copy.
     */
    public static boolean copyFile(String srcFileName, String destFileName) {
        try {
            int bytesum = 0; // 已复制的字节数
            int byteread = 0; // 读取的字节数
            InputStream in = null; // 输入流
            FileOutputStream out = null; // 输出流

            // 源文件
            File file = new File(srcFileName);
            // 目标文件
            File destFile = new File(destFileName);
            // The destination is created before the source is checked, so a false return for a
            // missing source can still leave an empty file behind.
            if(!destFile.exists()){
                //先创建文件
                destFile.createNewFile();
            }

            // 若源文件存在，则执行复制操作
            if (file.exists()) {
                in = new FileInputStream(srcFileName);
                out = new FileOutputStream(destFileName);

                // The listener receives the cumulative total, not the chunk size: a 2500-byte file
                // read in full chunks reports 1024, 2048, 2500.
                byte[] buffer = new byte[1024];

                try {
                    while ((byteread = in.read(buffer)) != -1) {
                        bytesum += byteread;  // 字节数 文件大小
                        //输出复制的字节数
                        System.out.println(bytesum);
                        out.write(buffer, 0, byteread);
                        if(listener != null) {
                            listener.onProgress(bytesum);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否有写入存储的权限
     */
    public static boolean requestStoragePermission(Activity activity) {
        //判断是否有申请存储空间的权限
        boolean hasPermission = true;
        // Below API 23 the permission is granted at install time, so the method returns true
        // without asking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有写权限
            hasPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if(!hasPermission) {
                // Request code 1 is matched in MainActivity.onRequestPermissionsResult; false is
                // returned at once because the user's answer arrives later through that callback.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return false;
            }
        }
        return true;
    }

    /**
     * 创建目录
     */
    public static boolean createDirectory(String directory)
    {
        // True when the directory already exists or mkdirs created it and any missing parents.
        boolean success = true;
        File directoryFile = new File(directory);
        if (!directoryFile.exists()) {
            if (!directory.endsWith(File.separator)) {
                directory = directory + File.separator;
            }
            if (!directoryFile.mkdirs()) {
                success = false;
            }
        }
        return success;
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(String filePath) {
        // Returns 0 both for an absent file and on an exception, so callers cannot tell these
        // apart from an empty file.
        try {
            File file = new File(filePath);
            if(file.exists()) {
                return file.length();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Receives the total number of bytes copied so far, on the thread running copyFile.
     */
    public interface ProgressListener {
        public void onProgress(long progress);
    }
}
