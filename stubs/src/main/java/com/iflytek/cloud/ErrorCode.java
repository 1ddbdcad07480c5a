/* Stand-in for the iFlytek speech SDK's result codes. Other codes the stand-ins report are the
   status or error codes of Android's own speech services. */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
