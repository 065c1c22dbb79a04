// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect), which is not served; QQ sign-in and
// sharing are not rebuilt: the answer of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
