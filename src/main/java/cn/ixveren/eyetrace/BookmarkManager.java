/*
 * Keeps browser bookmarks as one JSON array string under a single SharedPreferences key, each
 * entry an object with name and url. Every method parses the whole array afresh, and each change
 * writes the whole array back with apply(). The positions in getAllBookmarks match the indices
 * removeBookmark takes only while every stored entry is an object, since getAllBookmarks skips any
 * other entry.
 */
package cn.ixveren.eyetrace;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览器收藏夹，以 JSON 数组保存在 SharedPreferences，按加入顺序排列。
 */
public class BookmarkManager {
    private static final String PREFS = "eyetrace_bookmarks";
    private static final String KEY_BOOKMARKS = "bookmarks";

    public static final class Bookmark {
        private final String name;
        private final String url;

        Bookmark(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() { return name; }
        public String getUrl() { return url; }
    }

    private final SharedPreferences prefs;

    public BookmarkManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Bookmark> getAllBookmarks() {
        List<Bookmark> list = new ArrayList<>();
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // optString turns a missing field into empty text rather than null.
            if (o != null) list.add(new Bookmark(o.optString("name"), o.optString("url")));
        }
        return list;
    }

    public void addBookmark(String name, String url) {
        JSONArray array = read();
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            o.put("url", url);
        } catch (JSONException ignored) {}
        array.put(o);
        prefs.edit().putString(KEY_BOOKMARKS, array.toString()).apply();
    }

    /** Removes the bookmark at this list position; a position outside the list changes nothing. */
    public void removeBookmark(int index) {
        JSONArray array = read();
        if (index < 0 || index >= array.length()) return;
        // Later entries shift down by one: removing index 1 from [a, b, c] leaves [a, c].
        array.remove(index);
        prefs.edit().putString(KEY_BOOKMARKS, array.toString()).apply();
    }

    private JSONArray read() {
        try {
            // A missing key reads as "[]", giving an empty list. Stored text that does not parse
            // also reads as empty, and the next add then writes over it.
            return new JSONArray(prefs.getString(KEY_BOOKMARKS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
