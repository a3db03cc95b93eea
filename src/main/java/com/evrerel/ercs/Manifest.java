/*
 * Exposes the app's declared permission names as string constants for code that requests or checks
 * them.
 */
package com.evrerel.ercs;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String download="com.evrerel.ercs.plugincenterplat.download";
        public static final String ercs="getui.permission.GetuiService.com.cmri.ercs";
    }
}
