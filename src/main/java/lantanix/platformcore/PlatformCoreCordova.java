/*
 * Cordova plugin with two JavaScript actions: sharing a Base64 image through an Android chooser,
 * and saving a Base64 image to the shared image store without a dialog. execute stores the latest
 * CallbackContext in a field, and the helpers sendPluginResult, exeCallbackContext and
 * onActivityResult report through that stored handle with keepCallback set, so one JS callback can
 * receive several results. Sharing decodes the image into a cache file, exposes it through a
 * FileProvider content URI, optionally filters targets by package-name substrings, and then waits
 * for the chooser's activity result. Saving uses MediaStore.insertImage before Android Q, and from
 * Q on inserts a row through the ContentResolver and writes the PNG into it through a stream.
 */
package lantanix.platformcore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformCoreCordova extends CordovaPlugin {

    /**
     * 分享请求码
     */
    private static final int REQUEST_CODE = 10001;
    /**
     * 回调句柄
     */
    private CallbackContext callbackContext = null;

    /**
     * JS调用接口
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch because sendPluginResult and exeCallbackContext read the field,
        // not the parameter.
        this.callbackContext = callbackContext;
        if (action.equals("shareImage")) {
            executeShare(args, callbackContext);
            return true;
        }
        else if (action.equals("saveImage")) {
            executeSaveImage(args, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown, and the bridge reports that to JS
        // as an invalid action.
        return false;
    }

    /**
     * 分享
     */
    private void executeShare(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only string values from the first argument object end up here; a missing or non-object
        // argument gives an empty map.
        Map<String, String> data = getData(args);
        if (!data.containsKey("imgData")) {
            // Error -3: no imgData key. Channel id 0 makes sendPluginResult send ERROR with the
            // code as payload.
            sendPluginResult(0, -3);
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setType("image/*");
        if (data.containsKey("description")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, data.get("description"));
        }
        File imagePath = null;
        // 创建分享图片
        File imagesDir = new File(cordova.getActivity().getApplicationContext().getCacheDir(), "images");
        try {
            // The mkdirs result is ignored; if the directory can't be made, opening the stream
            // below fails with an IOException that is reported as -2.
            imagesDir.mkdirs();
            imagePath = new File(imagesDir, "shared_image.png"); // overwrites this image every time
            try (FileOutputStream imageFileOS = new FileOutputStream(imagePath)) {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below also turns into -2.
                byte[] decodedBytes = Base64.decode(data.get("imgData"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                // decodeByteArray returns null for bytes that are no image, and compress returns
                // false if writing fails. Re-encoding as PNG means the shared file is PNG whatever
                // format the caller sent.
                if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageFileOS)) {
                    throw new IOException("image data can't be decoded or written");
                }
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // Error -2: no image file could be written from the image data.
            sendPluginResult(0, -2);
            return;
        }
        // 共享图片
        Uri imageUri = FileProvider.getUriForFile(
                this.cordova.getActivity().getApplicationContext(), this.cordova.getActivity().getApplicationContext().getPackageName() + ".PlatFormCoreFileProvider", imagePath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Lets the chosen receiver read the content URI without holding a storage permission
        // itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String[] validName = {};
        if (data.containsKey("validPackageNames")) {
            // Values are comma-separated substrings with no trimming. An empty value still splits
            // to one empty entry, and every package name contains "", so that entry matches all
            // packages.
            validName = data.get("validPackageNames").split(",");
        }
        String[] unValidName = {};
        // The isEmpty check stops an empty block list from producing that match-everything empty
        // entry.
        if (data.containsKey("unValidPackageNames") && !(data.get("unValidPackageNames").isEmpty())) {
            unValidName = data.get("unValidPackageNames").split(",");
        }
        // Error -5: an allow list and a block list given together are rejected.
        if (validName.length > 0 && unValidName.length > 0) {
            sendPluginResult(0, -5);
            return;
        }
        if (validName.length == 0 && unValidName.length == 0) {
            // With no filters, the system chooser lists every matching app. tipTxt is the chooser
            // title and is null when absent.
            Intent chooser = Intent.createChooser(shareIntent, data.get("tipTxt"));
            cordova.startActivityForResult(this, chooser, REQUEST_CODE);
            // 保持回调，等待分享结果
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
        else {
            // 分享名单
            final List<ResolveInfo> activityList = this.cordova.getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
            List<Intent> targetedShare = new ArrayList<>();
            for (final ResolveInfo app : activityList) {
                // Example: validName {"tencent"} keeps com.tencent.mm and drops the rest, while
                // unValidName {"facebook"} drops com.facebook.katana and keeps the rest.
                if (isValidPackageName(validName, unValidName, app.activityInfo.packageName)) {
                    String packageName = app.activityInfo.packageName;
                    String className = app.activityInfo.name;
                    // The Intent copy constructor carries over the action, type, extras and flags,
                    // so each target gets the stream and the read grant.
                    Intent intent = new Intent(shareIntent);
                    intent.setPackage(packageName);
                    // An explicit component makes the chooser entry point to exactly this
                    // activity.
                    intent.setComponent(new ComponentName(packageName, className));
                    targetedShare.add(intent);
                }
            }
            if (targetedShare.isEmpty()) {
                // When no activity passes the filter, this path sends no plugin result at all.
                return;
            }
            // The first target becomes the chooser's base intent and the rest go into
            // EXTRA_INITIAL_INTENTS. Example: three targets give one base intent and two initial
            // intents, so all three are listed.
            final Intent chooserIntent = Intent.createChooser(targetedShare.remove(0), data.get("tipTxt"));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShare.toArray(new Parcelable[targetedShare.size()]));
            cordova.startActivityForResult(this, chooserIntent, REQUEST_CODE);
            // 保持回调，等待分享结果
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }

    /**
     * 验证名单
     */
    private boolean isValidPackageName(String[] validName, String[] unValidName, String packageName) {
        // An allow-list match is accepted at once and is checked before the block list.
        for (String str : validName) {
            if (packageName.contains(str)) {
                return true;
            }
        }
        for (String str : unValidName) {
            if (packageName.contains(str)) {
                return false;
            }
        }
        // With no match in either list, a package is accepted only when there is no allow list.
        // Example: validName {}, unValidName {"x"} and package "com.y" give true.
        return validName.length == 0;
    }

    /**
     * 回调分享结果
     *
     * @param channelId 为-1时返回成功
     * @param ret       返回码
     */
    private void sendPluginResult(int channelId, int ret) {
        PluginResult r;
        // A channel id of -1 selects success with payload 1. Every call in this class passes 0, so
        // ret is always sent as an ERROR payload.
        if (channelId == -1) {
            // api调用成功即可
            r = new PluginResult(PluginResult.Status.OK, 1);
        }
        else {
            r = new PluginResult(PluginResult.Status.ERROR, ret);
        }
        // keepCallback lets later results still reach the same JS callback.
        r.setKeepCallback(true);
        // The handle is null only if no action has run yet; the result is then dropped.
        if (getCallbackContext() != null) {
            getCallbackContext().sendPluginResult(r);
        }
    }

    /**
     * 取得回调句柄
     */
    private CallbackContext getCallbackContext() {
        return this.callbackContext;
    }

    /**
     * 处理分享结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other activity launches and are ignored.
        if (requestCode == REQUEST_CODE && callbackContext != null) {
            PluginResult r;
            // RESULT_OK maps to OK "0", and any other code, including a dismissed chooser, maps to
            // ERROR "-1". These codes are strings, while sendPluginResult sends numbers.
            if (resultCode == Activity.RESULT_OK) {
                r = new PluginResult(PluginResult.Status.OK, "0");
            }
            else {
                r = new PluginResult(PluginResult.Status.ERROR, "-1");
            }
            r.setKeepCallback(true);

            if (getCallbackContext() != null) {
                getCallbackContext().sendPluginResult(r);
            }
        }
    }

    /**
     * 保存图片，不弹窗
     */
    private boolean executeSaveImage(JSONArray args, CallbackContext callbackContext) {
        Bitmap b;

        getData(args);
        PluginResult r = null;
        try {
            // The name is "sanguo" plus the current milliseconds plus ".png", so two saves within
            // the same millisecond get the same display name.
            String imageName = "sanguo" + System.currentTimeMillis() + ".png";
            ContentValues v = new ContentValues();
            // RELATIVE_PATH and the stream-based insert are only used from Q on, which is why the
            // code branches here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // getBitmap returns null when imgData is missing or can't be decoded as an image.
                b = getBitmap(args.getJSONObject(0), "imgData");
                String uri = MediaStore.Images.Media.insertImage(cordova.getActivity().getContentResolver(), b, imageName, "");
                // insertImage returns null when it fails, and that is reported as "-3".
                if (TextUtils.isEmpty(uri)) {
                    r = new PluginResult(PluginResult.Status.ERROR, "-3");
                    exeCallbackContext(r);
                    return false;
                }
                r = new PluginResult(PluginResult.Status.OK, "0");
                exeCallbackContext(r);
                return true;
            }
            else {
                v.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // Places the new entry under the shared Pictures folder.
                v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = cordova.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                // If insert returns null, uri.toString() throws, and the outer catch reports "-4".
                if (TextUtils.isEmpty(uri.toString())) {
                    r = new PluginResult(PluginResult.Status.ERROR, "-5");
                    exeCallbackContext(r);
                    return false;
                }

                // The bitmap is decoded inside the resource block so the stream is closed whether
                // decoding or compressing fails. A null bitmap throws NullPointerException, which
                // is reported as "-4".
                try (OutputStream os = cordova.getActivity().getContentResolver().openOutputStream(uri)) {
                    b = getBitmap(args.getJSONObject(0), "imgData");
                    if (b.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                        r = new PluginResult(PluginResult.Status.OK, "0");
                    }
                    else {
                        r = new PluginResult(PluginResult.Status.ERROR, "-3");
                    }
                }
                finally {
                    // An image that was not written leaves no empty entry behind.
                    if (r == null || r.getStatus() != PluginResult.Status.OK.ordinal()) {
                        cordova.getActivity().getContentResolver().delete(uri, null, null);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Error "-4" covers JSON, null and I/O failures from either branch, including
            // IllegalArgumentException from Base64 decoding.
            r = new PluginResult(PluginResult.Status.ERROR, "-4");
        }
        exeCallbackContext(r);
        // Returns true even when r carries an error; the outcome reaches JS only through the
        // callback.
        return true;
    }

    /**
     * JSON反序列化
     */
    private Map<String, String> getData(JSONArray data) {
        Map<String, String> map = new HashMap<>();
        JSONObject obj = null;
        try {
            // Only the first argument is read. A missing or non-object argument yields an empty
            // map instead of an exception.
            obj = data.getJSONObject(0);
        }
        catch (JSONException e) {
            obj = new JSONObject();
        }
        Iterator<String> keysItr = obj.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                String value = obj.getString(key);
                map.put(key, value);
            }
            catch (JSONException e) {
                // A failing key sends error -1 and is skipped, and the loop goes on, so the caller
                // continues with a partial map after an error was already sent.
                sendPluginResult(0, -1);
            }
        }
        return map;
    }

    /**
     * 提供图片位图
     */
    private Bitmap getBitmap(JSONObject obj, String key) {
        Bitmap bmp = null;
        try {
            // A missing key gives null, the same as a failed decode.
            if (!obj.has(key)) {
                return null;
            }
            String imgData = obj.getString(key);
            InputStream is = getBase64InputStream(imgData);
            if (is == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeStream returns null for data that isn't an image, and that null is what is
            // returned.
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * 获取Base64数据的输入流
     */
    private InputStream getBase64InputStream(String imgData) {
        // Malformed Base64 throws IllegalArgumentException, which getBitmap doesn't catch, so it
        // reaches the caller's handler.
        byte[] decodedBytes = Base64.decode(imgData.getBytes(), Base64.DEFAULT);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * 回调函数执行
     */
    private void exeCallbackContext(PluginResult r) {
        if (r != null) {
            // keepCallback on each result lets the same JS callback receive later results.
            r.setKeepCallback(true);
        }
        if (getCallbackContext() != null) {
            getCallbackContext().sendPluginResult(r);
        }
    }
}
