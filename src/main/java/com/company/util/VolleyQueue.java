/*
 * Holds one process-wide Volley request queue and an image loader backed by a BitmapLruCache. add
 * and cancelAll create both lazily on first use and tag requests so a whole group can be cancelled
 * by tag. The two getUserImage overloads use mImageLoader without that check, so init, add or
 * cancelAll must have run first. Images are requested with the screen's width and height as the
 * maximum decode size; the bitmap is set on the view when it arrives, and a toast is shown on
 * error.
 */
package com.company.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.company.ui.view.SelectImageView;

public class VolleyQueue {
    public final static String REAL_BASE_URL = "https://appserver.example";
    /**
     * Endpoint for scripted requests; member image URLs are built from REAL_BASE_URL instead.
     */
    public final static String BASE_URL = REAL_BASE_URL + "/app/index.php";

    private static RequestQueue mQueue = null;
    private static ImageLoader mImageLoader = null;

    /**
     * Calling this again replaces both the queue and the loader, and the loader starts with a new
     * cache instance.
     */
    public static void init(Context context) {
        mQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mQueue, new BitmapLruCache());
    }

    public static void add(Context context, StringRequest stringRequest, String tag) {
        if(mQueue == null) init(context);

        // The tag is set before queuing so that cancelAll with the same tag can find this request.
        stringRequest.setTag(tag);
        mQueue.add(stringRequest);
    }

    public static void cancelAll(Context context, String tag) {
        if(mQueue == null) init(context);

        mQueue.cancelAll(tag);
    }

    // for select image view
    public static void getUserImage(final Context context, final SelectImageView imageView, String fileName) {
        // The display's pixel width and height are passed below as maxWidth and maxHeight, so the
        // loader scales large images down to at most screen size.
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The URL is REAL_BASE_URL followed by "/member/" and the file name, so a fileName of
        // "a.jpg" loads REAL_BASE_URL + "/member/a.jpg".
        mImageLoader.get(VolleyQueue.REAL_BASE_URL + "/member/" + fileName, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader may call this at once with a null bitmap when the image is
                // not cached, so the view is only updated once a real bitmap exists.
                if (response.getBitmap() != null) imageView.setImageBitmap(response.getBitmap());
            }
            public void onErrorResponse(VolleyError error) {
                // When the server answered, its HTTP status code is put in the message; with no
                // network response a general connectivity message is shown instead.
                if(error != null && error.networkResponse != null)
                    Util.Toast(context, "사진을 불러오는데 실패하였습니다 (" + error.networkResponse.statusCode + ")");
                else
                    Util.Toast(context, "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
            }
        }, dis.getWidth(), dis.getHeight());
    }

    // overload for general image view (not select able image view)
    public static void getUserImage(final Context context, final ImageView imageView, String imgUrl) {
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Unlike the other overload, imgUrl is used as the full URL with nothing prefixed.
        mImageLoader.get(imgUrl, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) imageView.setImageBitmap(response.getBitmap());
            }
            public void onErrorResponse(VolleyError error) {
                if(error != null && error.networkResponse != null)
                    Util.Toast(context, "사진을 불러오는데 실패하였습니다 (" + error.networkResponse.statusCode + ")");
                else
                    Util.Toast(context, "인터넷 연결을 확인하시거나 잠시 후 다시 시도해주세요");
            }
        }, dis.getWidth(), dis.getHeight());
    }
}
