/*
 * Holds one public static int, starting at 0, that any code may read or overwrite.
 */
package com.xm.sdk.struct;

public class StreamFlags {
    public static int streamFlag;
}
