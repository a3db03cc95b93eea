/*
 * Holds one permission name as a string constant for code to reference.
 */
package cm.android.app.mdm;

public final class Manifest {

    public static final class permission {
        public static final String PERMISSION = "com.cmcc.mdm.PERMISSION";
    }
}
