/*
 * Holds shared string constants: a host URL and an image path segment.
 */
package com.torrivia.virtual.plan.android.util;

public class VirtualPlanConstant {
    public static final String HOST = "http://homedesign.example";
    public static final String IMG_PLANS = "img-plans";
}
