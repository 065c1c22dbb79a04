// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served: the answer to a CQL statement.
package com.avos.avoscloud;

import java.util.List;

public class AVCloudQueryResult {
    private final List<AVObject> results;
    private final int count;

    AVCloudQueryResult(List<AVObject> results, int count) {
        this.results = results;
        this.count = count;
    }

    public List<AVObject> getResults() {
        return results;
    }

    public int getCount() {
        return count;
    }
}
