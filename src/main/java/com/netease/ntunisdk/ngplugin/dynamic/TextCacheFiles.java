/*
 * Provides the file and network helpers behind dynamic text caching. It checks and downloads a
 * remote JSON whose top-level keys each become a <key>.txt file inside a hash-named folder. It
 * reads one such file back into TextCacheManager's shared textMap, and it fetches the small JSON
 * that names the current hash and download URL. Download and load are separate calls, so a folder
 * written by downloadTextCache is only used once the caller loads the matching language file from
 * it. Failures come back as false, except in fetchRemoteHash, which lets IO and JSON exceptions
 * reach its caller.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.loader.ConfigConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地文件工具类
 */
public class TextCacheFiles {
    /**
     * Checks the substrings in a fixed order, so a name containing both "noah" and "global" still
     * gets the primary URL. Any other name, and any exception such as one from a null name, also
     * falls back to the primary URL.
     */
    public static String regionOf(String projectName) {
        try {
            if (projectName.contains("noah")) {
                return ConfigConstants.PRIMARY_CONFIG_URL;
            } else if (projectName.contains("global")) {
                return ConfigConstants.SECONDARY_CONFIG_URL;
            }
            return ConfigConstants.PRIMARY_CONFIG_URL;
        } catch (Exception e) {
            return ConfigConstants.PRIMARY_CONFIG_URL;
        }
    }

    /**
     * Ignores null and only prints an IOException from close, so callers can use it in finally
     * blocks without changing the result they already computed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除目录下的所有文件的方法
     *
     * @param file 指定要删除文件
     */
    public static void deleteDirectory(File file) {
        // Deletes only one level: plain files inside are removed, but File.delete cannot remove a
        // subfolder that still has contents, and then the final delete of this folder also returns
        // false.
        if (file != null && file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null) {
                for (File file1 : list) {
                    if (file1.delete()) {
                        PluginLog.detail("删除相关的缓存文件 " + file1.getPath());
                    }
                }
            }
            boolean result = file.delete();
            PluginLog.detail(result ? "删除相关文件夹 true" : "删除相关文件夹 false");
        }
    }

    /**
     * 加载对应路径下的json缓存文件
     *
     * @param code 语言码
     * @param path json文件所在的文件夹路径   [缓存根目录/hash]
     * @return 缓存是否加载成功
     */
    public static boolean loadJsonCache(String code, String path) {
        BufferedReader reader = null;
        try {
            // Reads <path>/<code>.txt with the platform default charset, and joins lines without
            // separators, so the text must still parse as JSON once line breaks are dropped.
            reader = new BufferedReader(new FileReader(path + File.separator + code + ".txt"));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String text = new String(sb);
            JSONObject jsonObject = new JSONObject(text);
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = jsonObject.getString(key);
                // Merges entries into the shared map, so keys already present from another module
                // or language are overwritten, while keys missing from this file keep their old
                // values.
                TextCacheManager.getInstance().textMap.put(key, value);
            }
            return true;
        } catch (IOException | JSONException e) {
            // A missing or unparsable file removes the whole hash folder, so later loads of this
            // hash fail until it is downloaded again.
            TextCacheFiles.deleteDirectory(new File(path));  // 加载不成功直接删除指定文件夹
            PluginLog.detail("缓存文件加载失败，删除对应目录下的所有文件");
            return false;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * @param content  文本文件内容
     * @param fullPath 写入路径
     * @return 保存文件是否成功
     */
    public static boolean writeTextFile(String textModule, String content, String fullPath) {
        BufferedWriter writer = null;
        boolean result;
        try {
            // FileOutputStream truncates an existing file, and the writer uses the platform
            // default charset; buffered data reaches the file when closeQuietly closes the writer.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullPath)));
            writer.write(content);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            closeQuietly(writer);
        }
        return result;
    }

    /**
     * 拉取远程配置文件， 文案分模块从Url下载,下载的内容为文件夹
     *
     * @param languageCode  文案模块所需的短缩语言码
     * @param specifyPath   文案模块的指定路径
     * @param remoteFileUrl 文案模块的下载路径
     * @param deletePath    下载完成后需要删除的旧缓存路径
     * @return 是否下载并保存成功
     */
    public static boolean downloadTextCache(String remoteFileUrl, String languageCode, String specifyPath, String deletePath) {
        BufferedReader reader = null;
        String filePath = ""; // 文案远程拉取下来的配置文件的绝对地址
        try {
            // The URL is checked before any connection is opened, so a rejected URL returns false
            // without touching either cache folder.
            boolean result = checkUrlPrefix(remoteFileUrl);
            if (!result) {
                return false;
            }
            URL url = new URL(remoteFileUrl);
            StringBuilder builder = new StringBuilder();
            URLConnection connection = url.openConnection();
            // Connect and read each wait at most 3000 ms; a timeout throws and ends in the generic
            // catch, which returns false.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each literal backslash-n pair in the received text becomes a real newline, and
                // the lines are then joined without separators.
                line = line.replace("\\n", "\n");
                builder.append(line);
            }
            File fileFolder = new File(specifyPath);
            // The result of mkdirs is only logged; a folder that is still missing shows up below
            // as a write failure or an exception.
            if (!fileFolder.isDirectory()) {
                // 如果该文件夹不存在，则进行创建
                if (fileFolder.mkdirs()) {
                    PluginLog.detail("文件夹创建成功 " + fileFolder.getPath());
                }
            }
            filePath = specifyPath + File.separator;
            String text = new String(builder);
            JSONObject jsonObject = new JSONObject(text);
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // Canonical paths resolve ".." and similar parts, so a key such as "../x" that
                // would land outside the hash folder is skipped instead of written; for folder
                // /c/h, /c/h/a.txt passes but /c/x.txt does not.
                if (!isInsideFolder(fileFolder, new File(filePath + key + ".txt"))) {
                    PluginLog.detail("文案文件名不符合要求，跳过写入 " + key);
                    continue;
                }
                // Each value must itself be a JSON object; anything else makes getJSONObject
                // throw, and the method returns false with the files from earlier keys already
                // written.
                String value = jsonObject.getJSONObject(key).toString();
                boolean written = writeTextFile(languageCode, value, filePath + key + ".txt");
                if (written) {
                    PluginLog.detail(filePath + key + ".txt" + " 文件创建成功");
                } else {
                    return false;  // 写入失败时保留旧缓存
                }
            }
            // Deletion comes last and is skipped when both paths are equal, so a re-download into
            // the current hash folder does not erase the files just written.
            if (!deletePath.equals(specifyPath)) {
                deleteDirectory(new File(deletePath));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return false;
    }

    /**
     * Appending the separator before the prefix test keeps a sibling such as /c/h2/a.txt from
     * matching folder /c/h. Canonicalisation can throw IOException, which downloadTextCache turns
     * into false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * 加载远程配置文件
     *
     * @param remoteFileUrl hash值远程文件下载的Url
     * @return 远程配置的hash值与下载地址
     */
    public static List<String> fetchRemoteHash(String remoteFileUrl) throws IOException, JSONException {
        // Expects a body of the form {"data":{"hash":...,"url":...}} and returns a two-element
        // list with the hash at index 0 and the download URL at index 1; missing fields throw
        // JSONException to the caller.
        List<String> encryptHashList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            URL url = new URL(remoteFileUrl);
            StringBuffer sb = new StringBuffer();
            URLConnection connection = url.openConnection();
            // 设置连接超时时间，单位 ms
            connection.setConnectTimeout(3000);
            // 设置读取所有数据超时时间，单位 ms
            connection.setReadTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String text = new String(sb);
            JSONObject jsonObject = new JSONObject(text);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            String encryptHash = dataObject.getString("hash");
            String downloadPath = dataObject.getString("url");
            encryptHashList.add(encryptHash);
            encryptHashList.add(downloadPath);
            return encryptHashList;
        } finally {
            // The finally block logs and closes even when the request or the parse throws; nothing
            // is caught here.
            PluginLog.detail("loadRemoteHash: " + reader);
            closeQuietly(reader);
        }
    }

    /**
     * https 且主机名以 .portal-one.example 结尾
     */
    private static boolean isPortalHost(String fileUrl) {
        // Only the https scheme passes, and the host must end with the fixed suffix including its
        // leading dot, so the bare domain without a subdomain is rejected; an unparsable URL also
        // counts as rejected.
        try {
            URL url = new URL(fileUrl);
            return "https".equals(url.getProtocol()) && url.getHost().endsWith(".portal-one.example");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * 校验文案下载地址的前缀
     */
    public static boolean checkUrlPrefix(String originFileUrl) {
        // The non-short-circuit | evaluates all three checks. The URL passes if any one holds, and
        // the verdict is logged together with the URL.
        boolean result = (isPortalHost(originFileUrl) | originFileUrl.startsWith("https://translate.text.portal-one.example/api/") |
                originFileUrl.startsWith("https://translate.portal-two.example/api/"));
        String logMessage = result ? "校验地址前缀符合要求，文案继续下载。 当前的下载地址为 " : "校验地址前缀不符合要求，文案下载终止。 当前的下载地址为 ";
        PluginLog.detail(logMessage + originFileUrl);
        return result;
    }

}
