// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served.
package com.avos.avoscloud;

public interface SaveCallback {
    void done(AVException e);
}
