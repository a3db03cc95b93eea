/*
 * Holds the names of server interfaces and builds full request URLs. A URL is made from the server
 * address configured in XMPPLoginConfig, an interface name and alternating key-value parameters.
 * Malformed input gives null instead of a URL.
 */
package com.evrerel.ercs.util.http;

import android.text.TextUtils;

import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import java.net.URLEncoder;

public class URLHandler {

    /**
     * Each value is an interface name, not a full URL. getRequest appends the one it is given
     * straight after the server address, so none carries a leading slash or a query string.
     */
    public static final String URL_LOGIN = "login";
    /**
     * Unlike the other names, this one includes a file extension, which getRequest passes through
     * unchanged.
     */
    public static final String URL_TRY_ACCOUNT_REGISTER = "experience.html";
    public static final String URL_VERIFY = "verify";
    public static final String URL_RSGIST = "regist";
    public static final String URL_SELECT_COMPANY = "selectEnterprise";
    public static final String URL_GET_TOPIC_LIST = "sublist";
    public static final String URL_GET_TOPIC_DETAIL = "topicdetail";
    public static final String URL_GET_LIVE_VIDEO = "topicvideolist";
    public static final String URL_GET_LIVE_FORUM = "topicsituationlist";
    public static final String URL_GET_QUESTION_LIST = "topicquestionlist";
    public static final String URL_GET_DATE_LIST = "calendar";
    public static final String URL_GET_SINGLE_DAY_SCHEDULE = "calendarforum";
    public static final String URL_GET_VOTE_LIST = "votelist";
    public static final String URL_GET_DOC_LIST = "docs";
    public static final String URL_POST_TOPIC_COMMENTS = "subeva";
    public static final String URL_GET_TOPIC_COMMENTS_LIST = "subevalist";
    public static final String URL_GET_QUESTION_COMMENTS_LIST = "questevalist";
    public static final String URL_POST_QUESTION_COMMENTS = "questeva";
    public static final String URL_INVALIDE_INTERFACE = "nosuchinterface";
    public static final String URL_GET_VERIFICATION_CODE = "getVerify";
    public static final String URL_FOLLOW_PUB_ACCOUNT = "FollowPublicAccount";
    public static final String URL_UN_FOLLOW_PUB_ACCOUNT = "UnFollowPublicAccount";
    public static final String URL_GET_SQUARE_LIST = "publicaccountlist";
    public static final String URL_GET_HISTORY_MESSAGE = "PublicAccountMsg";
    public static final String URL_GET_HISTORY_SUB_MESSAGE = "GetPubMsgById";
    public static final String URL_GET_FOLLOW_RSS_LIST = "GetUserPublicAccount";
    public static final String URL_FIND_PWD = "findpsd";
    public static final String URL_FEEDBACK = "feedback";
    public static final String URL_UPDATE_APPROVAL = "UpdateApprovedLeaveServlet";
    public static final String URL_GET_MESSAGES = "notifypull";
    public static final String URL_GET_CONTENT = "noticeinfo_multi";
    public static final String URL_GET_QUESTIONAIRE = "polllist";
    public static final String URL_GET_MEETING_GROUP_LIST = "grouplist";
    public static final String URL_UPDATE_AVATAR = "updateavatar";
    public static final String URL_DETAIL_CONTACT = "guestdetail";
    public static final String URL_GET_MAP_LOCATION = "meetingmap";
    public static final String URL_USER_MAIL_INFO = "mailinfo";
    public static final String URL_GET_MAIL_CONFIG = "queryemailconf";
    public static final String URL_POST_RECEIPT = "journeysubmit2";
    public static final String URL_GET_RECEIPT = "myjourney2";
    public static final String URL_GET_JOURNEY = "mytrip";
    public static final String URL_GET_LODGEMENT = "mylodgement";
    public static final String URL_GET_MEAL_LIST = "meals";
    public static final String URL_SEND_UPLOG = "weiboup";
    public static final String URL_GET_COMMENT = "weiboevalist";
    public static final String URL_GET_MY_COMMENT = "myweiboeva";
    public static final String URL_MODIFY_PWD = "updatepsd";
    public static final String URL_GET_PROFILE = "userinfo";
    public static final String URL_POST_QUESTIONAIRE = "pollanswer";
    public static final String URL_GET_DOC_COMMENT_LIST = "doccommentlist";
    public static final String URL_DOC_COMMENTS_DELETE = "doccommentdel";
    public static final String URL_DOC_COMMENTS_SUBMIT = "doccommentsub";
    public static final String URL_CANCEL_UPLOG = "weiboupcancel";
    public static final String URL_ADDRESS_SIGN_INFO = "locationcheckin2";
    public static final String URL_TWOD_SIGN_INFO = "twodcheckin2";
    public static final String URL_GET_APP_LIST = "userapps";
    public static final String URL_GET_WEIBO = "circlelist";
    public static final String URL_PUBLISH_WEIBO = "weibopublish";
    public static final String URL_GET_MY_WEIBO = "myweibo";
    public static final String URL_GET_PERSONAL_WEIBO = "myalbum";
    public static final String URL_GET_LIVE_TEXT = "speechdetail";

    public static final String URL_GET_SIGN_INFO = "checklist";
    public static final String URL_DEL_QUESTION_COMMENTS = "questionevadel";
    public static final String URL_DEL_TOPIC_COMMENTS = "subevadel";
    public static final String URL_INVITE = "invite";
    public static final String URL_GET_HAS_VOTE = "hasvote";
    public static final String URL_UPDATE_CONTACT = "guests2";
    public static final String URL_GET_ACTION_LIST = "actionlist";
    public static final String URL_UPDATE_ACTION = "actionlogsubmit";
    public static final String URL_UPDATE_LOG = "logurl";
    public static final String URL_POST_FEED_BACK = "advise";
    public static final String URL_POST_VOTE_SUBMIT = "votesubmit";
    public static final String URL_GROUP_CALL = "conference";
    public static final String URL_AUTHOR_LOGOUT = "logout";
    public static final String URL_CHECK_UPDATE = "appcheck";
    public static final String URL_COMMIT_LOG = "errorlog";
    public static final String URL_GET_SUIT_LIST = "pollsuitlist";
    public static final String URL_CREAT_CONFERENCE = "createConf";
    public static final String URL_GET_CONF_TIME = "confTime";
    public static final String URL_KICK_CONFERENCE = "delPartners";
    public static final String URL_ADD_PERSON = "addPersons";
    public static final String URL_GET_COR_LIST = "getCorporationList";
    public static final String URL_JOIN_CONFERENCE="joinConf";
    public static final String URL_MEETING_SERVICE="stele";
	public static final String URL_CHANGE_PWD="changepsd";
    public static final String URL_EXHIBITION_GET_LIST = "product";
    public static final String URL_EXHIBITION_GET_PRODUCT_DETAIL = "productdetail";
    public static final String URL_EXHIBITION_GET_TYPE_LIST = "producttype";
    public static final String URL_EXHIBITION_PRODUCT_LIKE = "productup";
    //退出登陆
    public static final String ACTION_LOGIN_OUT = "action_login_out";
    //退出应用
    public static final String ACTION_EXIT_APP = "action_exit_app";

    /**
     * Returns null for an empty interface name or an odd count of parameter strings. Otherwise it
     * returns the address, then interFace, then the pairs as a query string. For example,
     * getRequest("login", "a", "1", "b", "x y") gives the address followed by login?a=1&b=x+y.
     */
    public static String getRequest(String interFace, String... needes) {

        if (TextUtils.isEmpty(interFace)) {
            return null;
        }

        // Parameters alternate key then value, so an odd length would leave a key without a value.
        // A null array passes this check and means no query string at all, as does an empty one.
        if (needes != null && needes.length % 2 != 0) {
            return null;
        }

        StringBuilder request = new StringBuilder();
        // 获取域名
        request.append(XMPPLoginConfig.getInstance().getEasAddress());
        request.append(interFace);
        // 将所有参数依次放入url中，形式为key=value
        for (int i = 0; needes != null && i < needes.length; i += 2) {
            // i steps by two, and the odd-length check above keeps i + 1 inside the array.
            String key = needes[i];
            String value = needes[i + 1];
            // The first pair opens the query with ?, and every later pair is joined with &.
            if (i == 0) {
                request.append("?");
            } else {
                request.append("&");
            }
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into +. Keys are encoded the same way as values.
            request.append(URLEncoder.encode(key)).append("=")
                    .append(URLEncoder.encode(value));
        }
        // The whole URL, parameter values included, goes to the log.
        MyLogger.getLogger().d("request:"+request.toString());
        return request.toString();
    }


}
