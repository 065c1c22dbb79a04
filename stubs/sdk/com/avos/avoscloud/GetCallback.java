// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served.
package com.avos.avoscloud;

public interface GetCallback<T extends AVObject> {
    void done(T object, AVException e);
}
