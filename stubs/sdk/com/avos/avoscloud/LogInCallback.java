// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served.
package com.avos.avoscloud;

public interface LogInCallback<T extends AVUser> {
    void done(T user, AVException e);
}
