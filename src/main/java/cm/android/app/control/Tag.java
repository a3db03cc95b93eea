/*
 * Shared string keys: the intent extra name for payload bytes and the logger name.
 */
package cm.android.app.control;

public class Tag {

    public static final String DATA = "DATA";
    public static final String LOG = "policy";
}
