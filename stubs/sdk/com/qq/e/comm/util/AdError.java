// Stand-in for the GDT (Tencent ad network) SDK, which is not served and whose ad service is not rebuilt: an ad load
// error.
package com.qq.e.comm.util;

public class AdError {
    /** The code the ad network reports when it has no ad to fill the request. */
    public static final int NO_AD = 5004;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
