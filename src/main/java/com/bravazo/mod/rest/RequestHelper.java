package com.bravazo.mod.rest;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.JWTHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/**
 * Unwraps the server's answers ({"code", "status", "data"}) and sends signed image uploads.
 */
public class RequestHelper {

    /**
     * Null unless the code is 200; then the data (a string as is, an object or array as its JSON
     * text), or "200" when there is none.
     */
    public static String parseResponse(JSONObject response) throws JSONException {
        if (response.getInt("code") != 200) {
            return null;
        }
        if (response.isNull("data")) {
            return Constants.STATUS_200;
        }
        return response.get("data").toString();
    }

    /**
     * Null unless the code is 200; then the whole answer as JSON text.
     */
    public static String tempParseResponse(JSONObject response) throws JSONException {
        if (response.getInt("code") != 200) {
            return null;
        }
        return response.toString();
    }

    /**
     * POSTs the images as multipart parts "files" (JPEG) to url, signed with params. Blocks; returns
     * the answer text on HTTP 200, else null.
     */
    public static String executeImagePOSTRequest(Context context, String url, JSONObject params, String deviceId, List<Bitmap> images) {
        String boundary = "----bravazo" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            String jwtMsg = JWTHelper.generateJWTString(JWTHelper.sharedKey + deviceId, params.toString());
            connection = (HttpURLConnection) new URL(url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (int i = 0; i < images.size(); i++) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                images.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\"image" + i + ".jpg\"\r\n");
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                out.write(jpeg.toByteArray());
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + boundary + "--\r\n");
            out.flush();
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String result = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return result;
        } catch (Exception e) {
            LogUtils.log("Error on image upload: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The file path of a picked image: the path of a file URI, else the MediaStore data column.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
