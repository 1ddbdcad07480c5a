/* Stand-in for the Tencent GDT ad SDK's ad error, reported by the stand-in NativeAD. */
package com.qq.e.comm.util;

public class AdError {
    private final String errorMsg;

    public AdError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
