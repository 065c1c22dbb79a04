// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served.
package com.avos.avoscloud;

public interface CloudQueryCallback<T extends AVCloudQueryResult> {
    void done(T result, AVException e);
}
