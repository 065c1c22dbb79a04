// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served.
package com.avos.avoscloud;

import java.util.List;

public interface FindCallback<T extends AVObject> {
    void done(List<T> list, AVException e);
}
