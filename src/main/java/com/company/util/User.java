/*
 * Keeps the signed-in user's id, token, gender flag and approval state in static fields, mirrored
 * into a private SharedPreferences file named "user". isLogined is the only place pref is
 * assigned, so it must run before login, setState or logout, which all write through pref. Writes
 * use commit, which saves synchronously before returning.
 */
package com.company.util;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
    public static final int STATE_WAITING = 0;
    public static final int STATE_ADMISSION = 1;
    public static final int STATE_REFUSE = 3;

    public static boolean male;
    public static int state;

    public static String id, token;

    private static final String PREF_NAME = "user";
    private static SharedPreferences pref;

    /**
     * Every login starts the user in STATE_WAITING, whatever state was stored before.
     */
    public static void login(String _id, String _token, boolean _male) {
        id = _id;
        token = _token;
        male = _male;
        state = STATE_WAITING;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("id", id);
        editor.putString("token", token);
        editor.putBoolean("male", male);
        editor.putInt("state", state);
        editor.commit();
    }

    public static void setState(int _state) {
        state = _state;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("state", state);
        editor.commit();
    }

    /**
     * clear removes every key, including "token", so a later isLogined returns false.
     */
    public static void logout() {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();

        id = null;
        token = null;
        male = false;
        state = STATE_WAITING;
    }

    public static boolean isLogined(Context context) {
        pref = context.getSharedPreferences(PREF_NAME , Context.MODE_PRIVATE);
        // The presence of the "token" key alone decides the result; when it is absent the static
        // fields are left as they were.
        boolean logined = pref.contains("token");
        if(logined) {
            id = pref.getString("id", null);
            token = pref.getString("token", null);
            male = pref.getBoolean("male", false);
            state = pref.getInt("state", STATE_WAITING);
        }

        return logined;
    }
}
