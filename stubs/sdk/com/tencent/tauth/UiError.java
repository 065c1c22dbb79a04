// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect), which is not served; QQ sign-in and
// sharing are not rebuilt: an error a QQ call reports.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
