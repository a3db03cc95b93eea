/*
 * Holds a custom permission name as a nested constant, in Android's Manifest.permission layout.
 */
package cm.android.mylibrary;

public final class Manifest {
    public final static class permission {
        public final static String framework = "cm.android.framework";
    }
}
