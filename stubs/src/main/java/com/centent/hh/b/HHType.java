/* Stand-in for the "hh" native ad SDK's ad type names. */
package com.centent.hh.b;

public class HHType {
    public static final int MESSAGE_BIG_IMG = 1;
}
