// Stand-in for LeanCloud's cloud storage, which is not served. Every class and object lives in one JSON file,
// <system property "leancloud.dir", default <java.io.tmpdir>/leancloud>/store.json, outside the app's own data, so
// saved objects outlive a restart of the app and the clearing of its data. Callbacks of the "InBackground" calls
// run on the main thread, as the SDK's do. The classes below keep the unique keys that the app's code-137
// recoveries imply (the fields each one's lookup matches): creating an object whose key fields equal a stored
// object's is refused with code 137 and the stored object stays as it is.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class LocalCloud {
    private static final Map<String, String[]> UNIQUE = new HashMap<>();
    static {
        UNIQUE.put("dayima_RhythmRecord", new String[]{"userid", "record_time"});
        UNIQUE.put("dayima_DateModel", new String[]{"userid", "a_dateStr"});
        UNIQUE.put("dayima_YimaWeightModel", new String[]{"userid", "a_dateStr"});
        UNIQUE.put("dayima_KeyValue", new String[]{"userid", "key"});
    }
    private static File loadedFrom;
    private static long loadedStamp;
    private static JSONObject root;

    private LocalCloud() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static File storeFile() {
        String dir = System.getProperty("leancloud.dir",
                new File(System.getProperty("java.io.tmpdir"), "leancloud").getPath());
        return new File(dir, "store.json");
    }

    private static JSONObject table(String className) throws JSONException {
        File f = storeFile();
        if (!f.equals(loadedFrom) || f.lastModified() != loadedStamp) {
            loadedFrom = f;
            loadedStamp = f.lastModified();
            try {
                root = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        : new JSONObject();
            } catch (IOException e) {
                root = new JSONObject();
            }
        }
        JSONObject t = root.optJSONObject(className);
        if (t == null) {
            t = new JSONObject();
            root.put(className, t);
        }
        return t;
    }

    private static void write() throws AVException {
        try {
            loadedFrom.getParentFile().mkdirs();
            File tmp = new File(loadedFrom.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(loadedFrom)) {
                throw new IOException("cannot write " + loadedFrom);
            }
            loadedStamp = loadedFrom.lastModified();
        } catch (IOException e) {
            throw new AVException(AVException.OTHER_CAUSE, e.getMessage());
        }
    }

    /** Creates the object, or updates the stored one with the fields set on it. */
    static synchronized void save(AVObject o) throws AVException {
        String[] unique = UNIQUE.get(o.getClassName());
        // The unique check runs only when an object is created, so an update that gives a stored
        // object another object's key values is written without error, unlike the cloud's unique
        // indexes, which refuse any write that repeats a value.
        if (o.getObjectId() == null && unique != null) {
            AVQuery<AVObject> taken = new AVQuery<>(o.getClassName());
            for (String key : unique) {
                taken.whereEqualTo(key, o.get(key));
            }
            if (!taken.find().isEmpty()) {
                throw new AVException(AVException.DUPLICATE_VALUE, "A unique field was given a value that is already taken.");
            }
        }
        try {
            JSONObject t = table(o.getClassName());
            long now = System.currentTimeMillis();
            JSONObject row;
            if (o.getObjectId() == null) {
                row = new JSONObject();
                row.put("createdAt", now);
                row.put("data", new JSONObject());
                o.setObjectId(UUID.randomUUID().toString().replace("-", "").substring(0, 24));
                t.put(o.getObjectId(), row);
            } else {
                row = t.optJSONObject(o.getObjectId());
                if (row == null) {
                    throw new AVException(AVException.OBJECT_NOT_FOUND, "Could not find object by id '"
                            + o.getObjectId() + "' for class '" + o.getClassName() + "'.");
                }
            }
            row.put("updatedAt", now);
            JSONObject data = row.getJSONObject("data");
            for (String key : o.keySet()) {
                Object v = o.get(key);
                // Any value other than a number, boolean or string, such as a Date, list or map,
                // is stored as its String.valueOf text and comes back as a String, unlike the SDK,
                // which keeps dates and arrays typed.
                data.put(key, v == null ? JSONObject.NULL
                        : v instanceof Number || v instanceof Boolean || v instanceof String ? v : String.valueOf(v));
            }
            write();
            fill(o, row);
        } catch (JSONException e) {
            throw new AVException(AVException.OTHER_CAUSE, e.getMessage());
        }
    }

    static synchronized void delete(AVObject o) throws AVException {
        if (o.getObjectId() == null) {
            return;
        }
        try {
            if (table(o.getClassName()).remove(o.getObjectId()) != null) {
                write();
            }
        } catch (JSONException e) {
            throw new AVException(AVException.OTHER_CAUSE, e.getMessage());
        }
    }

    /** All objects of a class, in the order they were created. */
    static synchronized List<AVObject> all(String className) throws AVException {
        List<AVObject> out = new ArrayList<>();
        try {
            JSONObject t = table(className);
            for (Iterator<String> it = t.keys(); it.hasNext(); ) {
                String id = it.next();
                AVObject o = className.equals(AVUser.CLASS_NAME) ? new AVUser() : new AVObject(className);
                o.setObjectId(id);
                fill(o, t.getJSONObject(id));
                out.add(o);
            }
        } catch (JSONException e) {
            throw new AVException(AVException.OTHER_CAUSE, e.getMessage());
        }
        return out;
    }

    private static void fill(AVObject o, JSONObject row) throws JSONException {
        o.createdAt = new Date(row.getLong("createdAt"));
        o.updatedAt = new Date(row.getLong("updatedAt"));
        JSONObject data = row.getJSONObject("data");
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = data.get(key);
            o.data.put(key, v == JSONObject.NULL ? null : v);
        }
    }
}
