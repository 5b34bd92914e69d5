/*
 * Keeps string values grouped by a component-and-service pair, held in memory and mirrored to a
 * JSON file in the app's external files directory. init must run first: it reads the file through
 * wwSaveLoadManager and builds the CacheHistory. Until then, reads return null and writes are
 * dropped with a log entry. Every change rewrites the whole file from CacheHistory.toJson through
 * saveCacheFile.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the singleton class for managing cache.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static CacheManager instance;
    /**
     * Stays null until init, so getVal, clearCache and setCache check it before use.
     */
    private CacheHistory cacheHistory;
    private File cacheFile;
    private final static String CACHE_FILENAME = "WWCache.json";

    private Context context;

    public static CacheManager getInstance() {
        if (null == instance) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * If parsing fails partway through fromJson, the entries read before the failure stay in the
     * history. If the text is not JSON at all, the history starts empty.
     */
    public void init(Context context) {
        Log.i(TAG, "CacheManager init");
        this.context = context;
        cacheFile = new File(this.context.getExternalFilesDir(null).getPath(), CACHE_FILENAME);
        // A null result is treated as having no saved cache, and the history starts empty.
        String json = wwSaveLoadManager.load(cacheFile);
        if (json != null) {
            cacheHistory = new CacheHistory();

            try {
                JSONObject obj = new JSONObject(json);
                cacheHistory.fromJson(obj);
            } catch (JSONException e) {
                Log.w(TAG, "Invalid JSON", e);
            }
        } else {
            cacheHistory = new CacheHistory();
        }
    }

    public String getVal(String componentName, String serviceName, String key) {
        if (cacheHistory == null) {
            Log.w(TAG, "Trying to get cache while the cache history is null");
            return null;
        }
        return cacheHistory.getVal(componentName, serviceName, key);
    }

    public void clearCache(String componentName, String serviceName, String key) {
        if (cacheHistory != null) {
            cacheHistory.remove(componentName, serviceName, key);
            saveCacheFile();
        }
    }

    /**
     * Works even before init, replacing the history and writing a file whose caches array is
     * empty.
     */
    public void clearAllCache() {
        cacheHistory = new CacheHistory();
        saveCacheFile();
    }

    /**
     * The given map replaces the pair's whole entry instead of merging with it. The same map
     * object is stored, so the caller's later changes to it show up in the cache.
     */
    public void setCache(String componentName, String serviceName, HashMap<String, String> valuesMap) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
            return;
        }
        cacheHistory.put(componentName, serviceName, valuesMap);
        saveCacheFile();
    }

    public void setCache(String componentName, String serviceName, String key, String value) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
            return;
        }
        cacheHistory.put(componentName, serviceName, key, value);
        Log.i(TAG, "save to cache component:" + componentName + ", service: " + serviceName + ", key:" + key + ", val: " + value);
        saveCacheFile();
    }

    /**
     * Maps each combined component-service name to that pair's key-value map. This map is what
     * toJson and fromJson convert to and from the file format.
     */
    private class CacheHistory {
        private static final String CACHES = "caches";
        private static final String COMPONENT_SERVICE = "component_service";
        private static final String VALUES = "values";
        public Map<String, Map<String, String>> map = new HashMap<>();

        private String combinedComponentServiceName(String componentName, String serviceName) {
            // For example, "robot" and "audio" give "robot_audio". Pairs like "a_b"/"c" and
            // "a"/"b_c" both give "a_b_c" and so share one entry.
            return componentName + "_" + serviceName;
        }

        public String getVal(String componentName, String serviceName, String key) {
            String componentServiceName = combinedComponentServiceName(componentName, serviceName);
            if (!map.containsKey(componentServiceName)) {
                Log.d(TAG, "No cached data exist for component: " + componentName + " and service: " + serviceName);
                return null;
            }
            if (!map.get(componentServiceName).containsKey(key)) {
                Log.d(TAG, "No key found: " + key);
                return null;
            }
            return map.get(componentServiceName).get(key);
        }

        public void remove(String componentName, String serviceName, String key) {
            String componentServiceName = combinedComponentServiceName(componentName, serviceName);
            // An absent pair is left alone. A pair whose last key is removed keeps an empty map,
            // which is still written out with an empty values object.
            if (map.containsKey(componentServiceName)) {
                map.get(componentServiceName).remove(key);
                Log.i(TAG, "Clear cache for component: " + componentName + ", service: " + serviceName + ", key: " + key);
            }
        }

        public void put(String componentName, String serviceName, String key, String value) {
            String componentServiceName = combinedComponentServiceName(componentName, serviceName);
            if (!map.containsKey(componentServiceName)) {
                map.put(componentServiceName, new HashMap<String, String>());
            }
            Map<String, String> valueMap = map.get(componentServiceName);
            // The containsKey check above ensures a key exists. Its value can still be null if the
            // map-taking put stored a null map, and this branch replaces it.
            if (valueMap == null) {
                valueMap = new HashMap<>();
            }
            valueMap.put(key, value);
            map.put(componentServiceName, valueMap);
        }

        public void put(String componentName, String serviceName, HashMap<String, String> valueMap) {
            String componentServiceName = combinedComponentServiceName(componentName, serviceName);
            map.put(componentServiceName, valueMap);
        }

        /**
         * Produces, for example,
         * {"caches":[{"component_service":"robot_audio","values":{"k":"v"}}]}, which fromJson
         * reads back.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (String componentServiceName : map.keySet()) {
                JSONObject cache = new JSONObject();
                cache.put(COMPONENT_SERVICE, componentServiceName);
                Map<String, String> valMap = map.get(componentServiceName);
                JSONObject values = new JSONObject();
                for (String key : valMap.keySet()) {
                    values.put(key, valMap.get(key));
                }
                cache.put(VALUES, values);
                arr.put(cache);
            }
            root.put(CACHES, arr);
            return root;
        }

        public void fromJson(JSONObject json) throws JSONException {
            if (json == null) {
                return;
            }
            // Earlier entries are discarded first. A missing caches, component_service or values
            // key throws JSONException.
            map.clear();
            JSONArray array = json.getJSONArray(CACHES);
            for (int i = 0; i < array.length(); i++) {
                JSONObject cache = array.getJSONObject(i);
                String componentServiceName = cache.getString(COMPONENT_SERVICE);

                JSONObject valuesJSon = cache.getJSONObject(VALUES);
                HashMap<String, String> valuesMap = new HashMap<>();
                Iterator<String> iter = valuesJSon.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString also accepts non-string values and returns them in their string
                    // form, so numbers or booleans in the file load as text.
                    String val = valuesJSon.getString(key);
                    valuesMap.put(key, val);
                }
                map.put(componentServiceName, valuesMap);
            }
        }
    }

    /**
     * If serialization throws, save is never called, so the file keeps its previous contents.
     */
    private void saveCacheFile() {
        try {
            wwSaveLoadManager.save(cacheHistory.toJson().toString(), cacheFile);
        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization error", e);
        }
    }
}
