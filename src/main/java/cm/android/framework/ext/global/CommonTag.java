/*
 * Public string constants used as keys for a cookie, a session id and intent or bundle extras; the
 * class holds no state.
 */
package cm.android.framework.ext.global;

public class CommonTag {

    public final static String COOKIE = "Cookie";

    public final static String SESSION_ID = "sessionId";

    public static final String INTENT_PAGE = "intent_page";

    public static final String BIND_TYPE = "bindType";

    public static final String ACCOUNT_DATA = "accountData";

    public static final String GLOBAL_BUNDLE = "GLOBAL_BUNDLE";

    public CommonTag() {
    }

}
