package com.company.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sends an app link through the messenger app: a kakaolink://sendurl intent that carries the
 * message, the link, the app's id, version and name, and the install and run paths per device.
 */
public class KakaoLink {
    private static final String BASE_URI = "kakaolink://sendurl";
    private static final String API_VERSION = "2.0";

    private final Context context;

    private KakaoLink(Context context) {
        this.context = context;
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink(context);
    }

    /** Whether any installed app takes a kakaolink:// intent. */
    public boolean isAvailableIntent() {
        // The query uses the bare base address with MATCH_DEFAULT_ONLY, so true means at least one
        // default-category activity takes the scheme.
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEND, Uri.parse(BASE_URI)), PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();
    }

    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
                                 String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray)
            throws UnsupportedEncodingException, JSONException {
        JSONArray metaInfos = new JSONArray();
        // Each map becomes one JSON object with its keys as fields, kept in list order.
        for (Map<String, String> metaInfo : metaInfoArray) {
            metaInfos.put(new JSONObject(metaInfo));
        }
        // Each text value is URL-encoded in the caller's charset, so with UTF-8 "hi there" goes
        // out as "hi+there"; an unknown charset name throws UnsupportedEncodingException. apiver
        // and type are fixed and added unencoded, and metainfo is the whole {"metainfo":[...]}
        // text encoded once.
        String uri = BASE_URI
                + "?msg=" + URLEncoder.encode(message, encoding)
                + "&url=" + URLEncoder.encode(url, encoding)
                + "&appid=" + URLEncoder.encode(appId, encoding)
                + "&appver=" + URLEncoder.encode(appVer, encoding)
                + "&appname=" + URLEncoder.encode(appName, encoding)
                + "&apiver=" + API_VERSION
                + "&type=app"
                + "&metainfo=" + URLEncoder.encode(new JSONObject().put("metainfo", metaInfos).toString(), encoding);
        activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(uri)));
    }
}
