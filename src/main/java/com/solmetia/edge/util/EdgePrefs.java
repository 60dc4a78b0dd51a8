/*
 * Reads and writes the app's settings in one private SharedPreferences file named by prefName: a
 * saved vertical position, boolean switches, a first-use flag, two ordered string lists and a set
 * of ignored package names. Every method opens the file afresh and every write ends in commit(),
 * which blocks until the change is stored. Lists are kept flat, as a count under the prefix plus
 * size and one entry per index under the prefix plus that index, and each getter rebuilds the list
 * from the count it finds.
 */
package com.solmetia.edge.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;

public class EdgePrefs {

    /**
     * These key and file names are public and mutable; changing one at runtime makes later calls
     * read and write a different file or key.
     */
    public static String prefName = "EDGE_PLUS_PREF";

    public static String firstUseKey = "is_first_use";

    private static String posYKey = "pos_y";

    /**
     * For example three quick apps occupy quick_apps_size = 3 and quick_apps_0 to quick_apps_2.
     */
    private static String quickAppsPrefix = "quick_apps_";
    private static String vipContactPrefix = "vip_contact_";
    private static String ignorePkgsKey = "ignore_pkgs";

    public static String enableEdgeKey = "enable_edge";
    public static String vibrateBtnKey = "vibrate_btn";
    public static String vibrateOverheatKey = "vibrate_overheat";

    public static void savePosY(Context ctx, int y) {
        putInt(ctx, posYKey, y);
    }

    /**
     * Returns -1 when no position has been saved.
     */
    public static int getPosY(Context ctx) {
        return getInt(ctx, posYKey);
    }

    private static void putInt(Context ctx, String key, int val) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    private static int getInt(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getInt(key, -1);
    }

    public static void putBoolean(Context ctx, String key, boolean val) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, val);
        edit.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        // The default differs by key: an unset enableEdgeKey reads as false, while any other unset
        // key, such as vibrateBtnKey, reads as true.
        return pref.getBoolean(key, !EdgePrefs.enableEdgeKey.equals(key));
    }
    public static void saveQuickApps(Context ctx, ArrayList<String> intentList) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Entries past a new, shorter size stay in the file but are never read, because
        // getQuickApps stops at the stored count.
        editor.putInt(quickAppsPrefix + "size", intentList.size());
        for (int i = 0; i < intentList.size(); i++) {
            editor.remove(quickAppsPrefix + i);
            editor.putString(quickAppsPrefix + i, intentList.get(i));
        }
        editor.commit();
    }

    public static ArrayList<String> getQuickApps(Context ctx) {
        ArrayList<String> intentList = new ArrayList<String>();
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        int size = pref.getInt(quickAppsPrefix + "size", 0);
        for (int i = 0; i < size; i++) {
            // An index missing from the file adds a null element rather than being skipped, so the
            // list always has the stored count of elements.
            intentList.add(pref.getString(quickAppsPrefix + i, null));
        }
        return intentList;
    }

    public static void saveIgnorePkgs(Context ctx, HashSet<String> ignorePkgs) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(ignorePkgsKey, ignorePkgs);
        editor.commit();
    }

    public static HashSet<String> getIgnorePkgs(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        // Returns null when no set has been saved, so callers must check before use.
        return (HashSet<String>) pref.getStringSet(ignorePkgsKey, null);
    }
    public static void saveVipContacts(Context ctx, ArrayList<String> vipContacts) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Same count-plus-index layout as the quick apps, under the vip_contact_ prefix.
        editor.putInt(vipContactPrefix + "size", vipContacts.size());
        for (int i = 0; i < vipContacts.size(); i++) {
            editor.remove(vipContactPrefix + i);
            editor.putString(vipContactPrefix + i, vipContacts.get(i));
        }
        editor.commit();
    }

    public static ArrayList<String> getVipContacts(Context ctx) {
        ArrayList<String> vipContacts = new ArrayList<String>();
        SharedPreferences pref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        int size = pref.getInt(vipContactPrefix + "size", 0);
        for (int i = 0; i < size; i++) {
            vipContacts.add(pref.getString(vipContactPrefix
                    + i, null));
        }
        return vipContacts;
    }

    public static void setFirstUse(Context ctx, boolean isFirstUse) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(EdgePrefs.firstUseKey, isFirstUse);
        editor.commit();
    }

    public static boolean isFirstUse(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        // Reads as true until setFirstUse stores false.
        return pref.getBoolean(EdgePrefs.firstUseKey, true);
    }

}
