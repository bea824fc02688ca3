/*
 * Holds small app-wide helpers: short toasts, logging a parameter map, a multipart file upload,
 * and a touch filter for hexagon buttons. upload does its request on an AsyncTask worker, records
 * the status code there, and onPostExecute hands that code and the reply text to the listener on
 * the main thread.
 */
package com.company.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Util {
    private static final String UPLOAD_URL = VolleyQueue.BASE_URL + "/util/upload/";

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void logMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Logs each entry at debug level under the tag "params", one line per key.
            Log.d("params", entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * Posts the file as multipart form data (field "file", sent as fileName) to UPLOAD_URL, and hands
     * the status code and reply body to the listener on the main thread. A request that gets no
     * reply is reported with status code -1.
     */
    public static AsyncTask upload(final String filePath, final String fileName, final ImageUploadListener listener) {
        return new AsyncTask<Void, Void, String>() {
            // Written on the worker thread and read in onPostExecute, which runs after it; -1
            // means no response.
            private int statusCode = -1;

            @Override
            protected String doInBackground(Void... voids) {
                String boundary = "----upload" + System.currentTimeMillis();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Try-with-resources closes the request body before getResponseCode, so the
                    // whole part, from the opening boundary to the closing one with its trailing
                    // "--", is sent before the reply is awaited.
                    try (OutputStream os = conn.getOutputStream(); InputStream is = new FileInputStream(new File(filePath))) {
                        os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        copy(is, os);
                        os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    }
                    statusCode = conn.getResponseCode();
                    // Codes of 400 and up carry their body on the error stream, which can be null,
                    // hence the check; an empty body gives "".
                    InputStream body = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (body != null) copy(body, out);
                    return out.toString("UTF-8");
                } catch (Exception e) {
                    Log.e("upload", "upload failed", e);
                    statusCode = -1;
                    // String.valueOf turns a null exception message into the text "null", so the
                    // listener never gets a null response.
                    return String.valueOf(e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (listener != null) listener.onResponse(statusCode, response);
            }
        }.execute();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns no bytes (-1 at end of stream); neither stream
        // is closed here.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    public interface ImageUploadListener {
        void onResponse(int statusCode, String response);
    }

    /**
     * The hexagon buttons take a touch only inside the pointy-top hexagon that fills the view:
     * a touch outside it is consumed here, so no click follows.
     */
    public static View.OnTouchListener getHexagonTouchListener(Context context) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float halfWidth = v.getWidth() / 2f, halfHeight = v.getHeight() / 2f;
                // Before layout the view has no size, so the touch passes on unfiltered rather
                // than dividing by zero.
                if (halfWidth == 0 || halfHeight == 0) return false;
                float dx = Math.abs(event.getX() - halfWidth) / halfWidth;
                float dy = Math.abs(event.getY() - halfHeight) / halfHeight;
                // Offsets are scaled so the view's edges sit at 1: the sides allow dy up to 0.5 at
                // dx 1, and the slopes reach the points at dy 1. In a 200 by 200 view, a touch at
                // (180, 30) gives dx 0.8 and dy 0.7, above the limit 0.6, so it is outside.
                boolean inside = dx <= 1 && dy <= 1 - dx / 2;
                // True consumes an outside touch; false leaves inside touches to the view's normal
                // handling.
                return !inside;
            }
        };
    }
}
