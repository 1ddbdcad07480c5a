/*
 * Holds mutable static flags and default numeric settings shared across the reader.
 */
package com.drabelix.reader.internal;

public class ReaderConstants {
    public static boolean featureEnabled = false;
    public static boolean extraFeatureEnabled = false;
    public static boolean DEBUG = false;
	
    public static int defaultSpeed = 50;
    public static int defaultId = 20001;
}
