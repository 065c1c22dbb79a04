// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served: queries answered from the local store
// (see LocalCloud): equality, or(), order, skip/limit, get by id, and CQL "update ... set k=? where k=? AND ...".
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVQuery<T extends AVObject> {
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*");
    private static final Pattern ASSIGN = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final String className;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();
    private List<AVQuery<T>> anyOf;
    private int limit = 100;
    private int skip = 0;
    private String orderKey;
    private boolean ascending;

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        orderKey = key;
        ascending = true;
        return this;
    }

    /** Objects that match any of the queries, which all name one class. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        q.anyOf = new ArrayList<>(queries);
        return q;
    }

    private boolean matches(AVObject o) {
        for (Map.Entry<String, Object> e : equalTo.entrySet()) {
            if (!same(o.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        if (anyOf == null) {
            return true;
        }
        for (AVQuery<T> q : anyOf) {
            if (q.matches(o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
                    ? ((Number) a).doubleValue() == ((Number) b).doubleValue()
                    : ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date || a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        List<T> found = new ArrayList<>();
        for (AVObject o : LocalCloud.all(className)) {
            if (matches(o)) {
                found.add((T) o);
            }
        }
        if (orderKey != null) {
            Collections.sort(found, (x, y) -> ascending ? compare(x.get(orderKey), y.get(orderKey))
                    : compare(y.get(orderKey), x.get(orderKey)));
        }
        int from = Math.min(skip, found.size());
        int to = limit < 0 ? found.size() : Math.min(found.size(), from + limit);
        return new ArrayList<>(found.subList(from, to));
    }

    /**
     * The query runs on the caller's thread and only the callback is posted, unlike the LeanCloud
     * SDK, which does the request away from the calling thread.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> list = null;
        AVException error = null;
        try {
            list = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = list;
        final AVException failure = error;
        LocalCloud.post(() -> callback.done(result, failure));
    }

    @SuppressWarnings("unchecked")
    public T get(String objectId) throws AVException {
        for (AVObject o : LocalCloud.all(className)) {
            if (o.getObjectId().equals(objectId)) {
                return (T) o;
            }
        }
        throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
    }

    public void getInBackground(String objectId, final GetCallback<T> callback) {
        T object = null;
        AVException error = null;
        try {
            object = get(objectId);
        } catch (AVException e) {
            error = e;
        }
        final T result = object;
        final AVException failure = error;
        LocalCloud.post(() -> callback.done(result, failure));
    }

    /** Runs "update <class> set a=?, b=? where c=? AND d=?", binding the values in order. */
    public static AVCloudQueryResult doCloudQuery(String cql, Object... values) throws AVException {
        // Only the update form is parsed and run against the local store, and any other statement
        // fails with INVALID_QUERY, whereas the LeanCloud SDK sends any CQL statement, select
        // included, to the server.
        Matcher m = UPDATE.matcher(cql);
        if (!m.matches()) {
            throw new AVException(AVException.INVALID_QUERY, "Unsupported CQL: " + cql);
        }
        List<String> sets = columns(m.group(2).split(","), cql);
        List<String> wheres = columns(m.group(3).split("(?i)\\s+and\\s+"), cql);
        if (values.length != sets.size() + wheres.size()) {
            throw new AVException(AVException.INVALID_QUERY, "Wrong number of values for: " + cql);
        }
        AVQuery<AVObject> query = new AVQuery<>(m.group(1));
        query.limit(-1);
        for (int i = 0; i < wheres.size(); i++) {
            query.whereEqualTo(wheres.get(i), values[sets.size() + i]);
        }
        List<AVObject> updated = query.find();
        for (AVObject o : updated) {
            for (int i = 0; i < sets.size(); i++) {
                o.put(sets.get(i), values[i]);
            }
            o.save();
        }
        // The returned result holds nothing here, unlike the SDK's, which carries what the server
        // sends back, such as the rows of a select.
        return new AVCloudQueryResult();
    }

    private static List<String> columns(String[] parts, String cql) throws AVException {
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            Matcher a = ASSIGN.matcher(p);
            if (!a.matches()) {
                throw new AVException(AVException.INVALID_QUERY, "Unsupported CQL: " + cql);
            }
            out.add(a.group(1));
        }
        return out;
    }

    /**
     * As in findInBackground, the statement runs synchronously here and only the callback is
     * posted.
     */
    public static void doCloudQueryInBackground(String cql, final CloudQueryCallback<AVCloudQueryResult> callback,
                                                Object... values) {
        AVCloudQueryResult result = null;
        AVException error = null;
        try {
            result = doCloudQuery(cql, values);
        } catch (AVException e) {
            error = e;
        }
        final AVCloudQueryResult answer = result;
        final AVException failure = error;
        LocalCloud.post(() -> callback.done(answer, failure));
    }
}
