/*
 * Serves web resources by relative name, preferring a downloaded copy under files/resource/ and
 * otherwise falling back to the bundled assets under resource/. A downloaded copy is used only
 * when the name resolves inside that directory, ResTable lists it and the file exists. update
 * fetches a JSON manifest that maps names to md5 digests by type. It compares the manifest with
 * ResTable rows, deletes and re-downloads changed or missing files, and removes files the manifest
 * no longer lists. Network callbacks hand their work to TaskRunner. A row is saved only after its
 * file has been written, so a failed write leaves the item served from assets.
 */
package com.evrovan.qudu.offline;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.base.UrlConfig;
import com.evrovan.qudu.base.net.Singleton;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.async.http.handler.BinaryResponseHandler;
import com.taltevel.common.async.http.handler.TextResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

class ResManager implements ResSource {

    @Override
    public InputStream openStream(String url) {
        // Returns null when neither the disk nor the assets hold the name. The caller owns the
        // returned stream and must close it.
        InputStream inputStream = null;
        String filePath = getFilePathByUrl(url);
        if (!TextUtils.isEmpty(filePath)) {
            // get resource from local cache path.
            try {
                inputStream = org.apache.commons.io.FileUtils.openInputStream(new File(filePath));
                Logger.debug("get res for inputstream from disk, " + url);
            } catch (IOException ex) {
                ex.printStackTrace();
                inputStream = null;
            }
        } else {
            // get resource from bundled path.
            AssetManager assetManager = QuduApplication.getInstance().getAssets();
            String tempUrl = url;
            // Asset paths use '/' as the separator, so a name such as "css\\a.css" is opened as
            // resource/css/a.css.
            if (tempUrl.contains("\\")) {
                tempUrl = tempUrl.replace("\\", "/");
            }

            try {
                inputStream = assetManager.open("resource/" + tempUrl);
                Logger.debug("get res for inputstream from asset, " + url);
            } catch (IOException ex) {
                Logger.debug("get res for inputstream from asset, cannot found " + url);
                inputStream = null;
            }
        }

        return inputStream;
    }

    @Override
    public String getString(String url) {
        // Follows the same lookup order as openStream, but returns an empty string rather than
        // null when nothing can be read.
        String resString = "";
        String filePath = getFilePathByUrl(url);
        if (!TextUtils.isEmpty(filePath)) {
            // get resource from local cache path.
            try {
                resString = org.apache.commons.io.FileUtils.readFileToString(new File(filePath));
                Logger.debug("get res for string from disk, " + url);
            } catch (IOException ex) {
                ex.printStackTrace();
                resString = "";
            }
        } else {
            // get resource from bundled path.
            AssetManager assetManager = QuduApplication.getInstance().getAssets();
            String tempUrl = url;
            if (tempUrl.contains("\\")) {
                tempUrl = tempUrl.replace("\\", "/");
            }

            try {
                InputStream inputStream = assetManager.open("resource/" + tempUrl);
                Logger.debug("get res for string from asset, " + url);
                resString = org.apache.commons.io.IOUtils.toString(inputStream);
            } catch (IOException ex) {
                ex.printStackTrace();
                resString = "";
            }
        }

        return resString;
    }

    /**
     * Example: "js/app.js" maps to <filesDir>/resource/js/app.js and is returned only if all three
     * checks pass. A name such as "../x" fails the directory check, so null sends the caller to
     * the assets.
     */
    private String getFilePathByUrl(String url) {
        String filePath = null;
        if (TextUtils.isEmpty(url)) {
            return filePath;
        }
        Logger.debug("ResManager -> getFilePathByUrl url : " + url);
        String tempUrl = url;
        if (url.contains("\\")) {
            tempUrl = url.replace("\\", "/");
        }
        Logger.debug("ResManager -> getFilePathByUrl tempUrl : " + tempUrl);

        filePath = buildFilePath(tempUrl);
        Logger.debug("ResManager -> getFilePathByUrl filePath : " + filePath);
        if (isInResDir(tempUrl) && ResTable.isCached(tempUrl) && CacheDirUtils.fileExists(filePath)) {
            return filePath;
        } else {
            return null;
        }
    }

    /**
     * Plain concatenation with no normalisation; isInResDir is what resolves ".." segments.
     */
    private String buildFilePath(String path) {
        return getResDir() + path;
    }

    private String getResDir() {
        return QuduApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "resource" + File.separator;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator on base
     * stops a sibling directory such as "resource2" from counting as inside. An empty path or an
     * IOException gives false.
     */
    private boolean isInResDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String base = new File(getResDir()).getCanonicalPath() + File.separator;
            return new File(buildFilePath(path)).getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public void update() {
        // Returns at once; the manifest arrives later through the handler. Failures are only
        // logged, with no retry.
        final String mapJsonUrl = UrlConfig.getMapJsonUrl();
        Singleton.getInstance().get(mapJsonUrl, new TextResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.debug("statusCode = " + statusCode + ", throw = " + throwable + ", responseString : " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                Logger.debug("ResManager -> updateResource -> onSuccess responseString : " + responseString);
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(responseString);
                    }
                });
            }
        });
    }

    /**
     * An empty or unparsable manifest gives an empty list, and nothing on disk or in the table
     * changes.
     */
    private void handleResponse(String responseString) {
        Logger.debug("ResManager -> handleResResponseData.");
        ArrayList<ResItem> newResList = parseResData(responseString);
        if (newResList != null && newResList.size() > 0) {
            HashMap<String, String> oldResMap = ResTable.loadResHashMap();

            try {
                // With no recorded rows, or a failed load returning null, the whole resource
                // directory is wiped first, so no file is left without a row.
                if (oldResMap == null || oldResMap.size() <= 0) {
                    Logger.debug("ResManager -> handleResResponseData. delete cache dir.");
                    CacheDirUtils.deleteDir(getResDir());
                }
            } catch (Exception ex) {
            }

            if (newResList != null) {
                Logger.debug("ResManager -> handleResResponseData. check is need to redownload.");
                int size = newResList.size();
                ResItem resItem = null;
                boolean needRedownload = false;
                for (int i = 0; i < size; i++) {
                    resItem = newResList.get(i);
                    needRedownload = false;
                    // Names that would resolve outside the resource directory are neither
                    // downloaded nor deleted.
                    if (!isInResDir(resItem.getName())) {
                        Logger.debug("ResManager -> handleResResponseData -> skip res : " + resItem.getName());
                        continue;
                    }
                    // Three cases force a re-download: the name was never recorded, its md5 string
                    // differs exactly (case included), or its file is missing. Matched names are
                    // removed from oldResMap, so what remains afterwards is only names dropped
                    // from the manifest.
                    if (oldResMap != null && oldResMap.containsKey(resItem.getName())) {
                        if (!resItem.getMd5().equals(oldResMap.get(resItem.getName()))) {
                            needRedownload = true;
                        }
                        boolean isFileExist = CacheDirUtils.fileExists(buildFilePath(resItem.getName()));
                        if (!isFileExist) {
                            needRedownload = true;
                        }
                        oldResMap.remove(resItem.getName());
                    } else {
                        needRedownload = true;
                    }

                    if (needRedownload) {
                        // The row and the file are removed before downloading, so until the
                        // download completes the item is served from assets.
                        ResTable.deleteRes(resItem.getName());
                        CacheDirUtils.deleteFile(buildFilePath(resItem.getName()));
                        downloadResFile(resItem);
                    }
                }
            }

            // Only the files are deleted here; their ResTable rows stay. getFilePathByUrl still
            // falls back to assets because its file-exists check then fails.
            if (oldResMap != null && oldResMap.size() > 0) {
                Logger.debug("ResManager -> handleResResponseData. check is need to delete useless res file.");
                Iterator<Map.Entry<String, String>> iter = oldResMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String resName = entry.getKey();
                    if (!isInResDir(resName)) {
                        continue;
                    }
                    Logger.debug("ResManager -> handleResResponseData -> delete useless res : " + resName);
                    CacheDirUtils.deleteFile(buildFilePath(resName));
                }
            }
        }
    }

    private void downloadResFile(final ResItem item) {
        // The file path is derived from the same name, so the download lands where
        // getFilePathByUrl will later look for it.
        final String resUrl = UrlConfig.getWxPageUrl(item.getName());
        final String filePath = buildFilePath(item.getName());
        final File file = new File(filePath);
        String[] allowedTypes = new String[] { ".*" };
        Singleton.getInstance().get(resUrl, new BinaryResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] bytes) {
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("ResManager -> downloadResFile -> onSuccess, filePath : " + filePath
                                + ", threadid = " + Thread.currentThread().getId());
                        try {
                            // Commons IO creates missing parent directories. On a write failure
                            // the method returns before saveRes, so the item stays unrecorded and
                            // is fetched again on the next update.
                            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes);
                        } catch (IOException ex) {
                            Logger.debug("write file failed, " + item.getName());
                            ex.printStackTrace();
                            return;
                        }
                        // save to database.
                        ResTable.saveRes(item);
                    }

                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Logger.debug(item.getName() + ", statusCode = " + statusCode + ", error = " + throwable);
            }
        });
    }

    /**
     * Expects an object such as {"images":{"img/a.png":"<md5>"},"js":{...},"css":{...}}, where
     * each key becomes a ResItem name and its value becomes the md5. Backslashes in keys are
     * turned into '/'. Any exception, including a non-string value failing the cast, stops parsing
     * but keeps the items already added, so a partial list is returned.
     */
    private ArrayList<ResItem> parseResData(String jsonString) {
        Logger.debug("ResManager -> parseResData.");
        ArrayList<ResItem> resList = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString)) {
            // do nothing.
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("images")) {
                    JSONObject imageObj = jsonObject.getJSONObject("images");
                    if (imageObj != null) {
                        Iterator<String> iter = imageObj.keys();
                        String key = null;
                        String value = null;
                        while (iter.hasNext()) {
                            key = iter.next();
                            value = (String) imageObj.get(key);
                            if (key.contains("\\")) {
                                key = key.replace("\\", "/");
                            }
                            Logger.debug("ResManager -> parseResData images : " + key + " : " + value);
                            resList.add(ResItem.createImage(key, value));
                        }
                    }
                }
                if (jsonObject.has("js")) {
                    JSONObject jsObj = jsonObject.getJSONObject("js");
                    if (jsObj != null) {
                        Iterator<String> iter = jsObj.keys();
                        String key = null;
                        String value = null;
                        while (iter.hasNext()) {
                            key = iter.next();
                            value = (String) jsObj.get(key);
                            if (key.contains("\\")) {
                                key = key.replace("\\", "/");
                            }
                            Logger.debug("ResManager -> parseResData js : " + key + " : " + value);
                            resList.add(ResItem.createJs(key, value));
                        }
                    }
                }
                if (jsonObject.has("css")) {
                    JSONObject cssObj = jsonObject.getJSONObject("css");
                    if (cssObj != null) {
                        Iterator<String> iter = cssObj.keys();
                        String key = null;
                        String value = null;
                        while (iter.hasNext()) {
                            key = iter.next();
                            value = (String) cssObj.get(key);
                            if (key.contains("\\")) {
                                key = key.replace("\\", "/");
                            }
                            Logger.debug("ResManager -> parseResData css : " + key + " : " + value);
                            resList.add(ResItem.createCss(key, value));
                        }
                    }
                }
                // "sep" is only logged and has no effect on the result.
                if (jsonObject.has("sep")) {
                    Logger.debug("ResManager -> parseResData sep : " + jsonObject.getString("sep"));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return resList;
    }

}
