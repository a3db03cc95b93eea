/*
 * Builds the default server endpoint from a host, a port, a web context and a path; the public URL
 * field can be replaced, as MdmSdk does.
 */
package cm.android.mdmrcs;

public class Tag {

    private static final String TAG_TEST = "203.0.113.17";
    private static final int TAG_PORT = 8080;
    private static final String TAG_CONTEXT = "mdm-web";
    private static final String TAG_INTERFACE = "httpanalysis";

    public static String URL = "http://" + TAG_TEST + ":" + TAG_PORT + "/" + TAG_CONTEXT + "/" + TAG_INTERFACE;

}
