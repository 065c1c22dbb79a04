// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served: a cloud object kept in the local store
// (see LocalCloud), with only the members the app calls.
package com.avos.avoscloud;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {
    private final String className;
    private String objectId;
    Date createdAt;
    Date updatedAt;
    final Map<String, Object> data = new LinkedHashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = new AVObject(className);
        o.setObjectId(objectId);
        return o;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    Set<String> keySet() {
        return data.keySet();
    }

    /** A field, or objectId/createdAt/updatedAt by those names. */
    public Object get(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        } else if ("createdAt".equals(key)) {
            return createdAt;
        } else if ("updatedAt".equals(key)) {
            return updatedAt;
        }
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public void save() throws AVException {
        LocalCloud.save(this);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        done(callback, error);
    }

    /** Saves each object on its own; the others are saved whatever one of them meets, and the first failure is reported. */
    public static void saveAllInBackground(List<? extends AVObject> objects, SaveCallback callback) {
        AVException error = null;
        for (AVObject o : objects) {
            try {
                o.save();
            } catch (AVException e) {
                error = error == null ? e : error;
            }
        }
        done(callback, error);
    }

    public void delete() throws AVException {
        LocalCloud.delete(this);
    }

    public void deleteInBackground() {
        try {
            delete();
        } catch (AVException ignored) {
        }
    }

    /** The SDK keeps a failed delete and retries it later; the local store never fails to reach. */
    public void deleteEventually() {
        deleteInBackground();
    }

    public static void deleteAll(Collection<? extends AVObject> objects) throws AVException {
        for (AVObject o : objects) {
            o.delete();
        }
    }

    private static void done(final SaveCallback callback, final AVException error) {
        if (callback != null) {
            LocalCloud.post(() -> callback.done(error));
        }
    }
}
