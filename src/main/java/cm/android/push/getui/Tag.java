/*
 * Logger name shared by the push classes in this package.
 */
package cm.android.push.getui;

public class Tag {
    public final static String LOG = "Push";
}
