/*
 * Copies an asset out of the APK into the app's external files directory, along with the path and
 * existence helpers that the copy uses. copyAssetToAppDir builds the target path with
 * getExternalFilePath and streams the asset into it. It returns true on success, or logs through
 * NgPluginLog and returns false when opening, reading or writing fails.
 */
package com.netease.ntunisdk.ngplugin.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
    /**
     * An empty or null name returns false before any file is touched, and an existing target file
     * is overwritten by the FileOutputStream.
     */
    public static boolean copyAssetToAppDir(Context context, String assetName) {
        if ( TextUtils.isEmpty(assetName) ) {
            return false;
        }
        // 若已存在同名文件，则在退出时删除
        if ( fileExists( assetName ) ) {
            File file = new File( assetName );
            file.deleteOnExit();
        }
        String assetsFilePath = getExternalFilePath(context, assetName);
        File assetFile = new File(assetsFilePath);
        assetsFilePath = assetFile.getAbsolutePath();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(assetName);
            os = new FileOutputStream(assetsFilePath);
            int count = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, and only count bytes are written because the last
            // chunk can be partial; a 2500-byte asset is written as 1024, 1024 and 452.
            while ( (count = is.read( buffer )) != -1 ) {
                os.write( buffer, 0, count );
            }
            return true;
        }
        catch ( IOException e ) {
            NgPluginLog.logError("将皮肤包文件从assets目录下copy到应用包名所在目录下出错，暂时使用默认皮肤");
            NgPluginLog.logError("这里走了几次 " + assetName);
            return false;
        }
        finally {
            // Each stream is closed in its own try, so a failing close on the output still lets
            // the input be closed.
            if ( os != null ) {
                try {
                    os.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
            if ( is != null ) {
                try {
                    is.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any exception while building or checking the File, such as a null name, is reported as false
     * rather than thrown.
     */
    public static boolean fileExists(String fileName) {
        boolean exists;
        try {
            exists = new File(fileName).exists();
        } catch (Exception e) {
            return false;

        }
        if (!exists){
            return false;
        }
        return true;
    }

    /**
     * The name is appended as given, so a name with subfolders needs those folders to exist before
     * FileOutputStream can create the file.
     */
    public static String getExternalFilePath(Context context, String fileName){
        return context.getExternalFilesDir(null) + File.separator + fileName;
    }
}
