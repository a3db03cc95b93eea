/*
 * Holds the GeTui service permission name as a nested constant.
 */
package cm.android.push.getui;

public final class Manifest {
    public final static class permission {
        public final static String ercs = "getui.permission.GetuiService.com.cmri.ercs";
    }
}
