/*
 * Declares the names shared by the com.evrerel.ercs.provider content provider and the code that
 * queries it, and holds no logic beyond building values when classes initialise. AUTHORITY_URI is
 * parsed from AUTHORITY when RcsContract initialises. Each nested class computes its URIs from
 * AUTHORITY_URI the first time that nested class is used, so RcsContract is initialised before any
 * of them. Integer constants give the codes for flag, type and status columns, and several tables
 * reuse the same numbering. Two nested classes also carry raw SQL with ? placeholders that the
 * caller binds in order.
 */
package com.evrerel.ercs.provider;

import android.net.Uri;

/**
 * This is the contract for the com.evrerel.ercs.provider content provider. Each nested class names
 * one table or view: its column constants, the integer codes stored in those columns, and a
 * CONTENT_URI formed as AUTHORITY_URI plus "/" plus the table name.
 */
public class RcsContract {
    /**
     * None of the table names or URIs built in this class include this prefix, so any code that
     * wants prefixed names has to add it itself.
     */
    public static String DB_PREFIX = "rcs_";
    /**
     * Not final, so reassigning it later leaves AUTHORITY_URI and any CONTENT_URI that has already
     * been computed unchanged.
     */
    public static String AUTHORITY = "com.evrerel.ercs.provider";
    public static Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static void initUser(String user){
    }

    /**
     * Define columns for frequently-used {@link Recipient} projections.
     */
    public static class Recipient {
        /**
         * Recipient type codes 0 to 2 carry the same numbers and names as Conversation's TYPE_RCS,
         * TYPE_GROUP and TYPE_MULTI_RCS. Code 3 differs between the two classes: it is
         * TYPE_PUBLIC_ACCOUNT here but TYPE_MERGED_PUBLIC_ACCOUNT in Conversation, so code that
         * copies a type from one table to the other has to map it rather than pass it through.
         */
        public static final int TYPE_RCS = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_MULTI_RCS = 2;
        public static final int TYPE_PUBLIC_ACCOUNT = 3;
        /**
         * Notify flag: 1 means NOTIFY and 0 means NOT_NOTIFY, so a test on the stored value being
         * non-zero matches NOTIFY.
         */
        public static final int NOT_NOTIFY = 0;
        public static final int NOTIFY = 1;

        /**
         * The same "_id" name recurs in most tables here, so any join between two of them has to
         * qualify it with the table name, as Words.MESSAGE_QUERY does.
         */
        public static final String _ID = "_id";
        public static final String _ADDRESS_TYPE = "_address_type";
        public static final String _ADDRESS = "_address";
        public static final String _NOTIFY = "_notify";
        public static final String _ADDRESS_EXTRA = "_address_extra";

        /**
         * Not final, so not a compile-time constant. It must stay declared above CONTENT_URI,
         * which reads it during class initialisation. Assigning a new value afterwards does not
         * change CONTENT_URI.
         */
        public static String TABLE_NAME = "recipient";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //----------------------------------Conversation-----------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Define columns for frequently-used {@link Conversation} projections.
     */
    public static class Conversation {
        /**
         * TOP and HIDE are both 1, and NOT_TOP and NOT_HIDE are both 0. They are told apart only
         * by the column they are written to, _TOP or _HIDE.
         */
        public static final int NOT_TOP = 0;
        public static final int TOP = 1;
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;

        /**
         * Codes 0 to 12 form one unbroken run. Code 3 has a different meaning from
         * Recipient.TYPE_PUBLIC_ACCOUNT, even though the two classes share the same number.
         */
        public static final int TYPE_RCS = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_MULTI_RCS = 2;
        public static final int TYPE_MERGED_PUBLIC_ACCOUNT = 3;
        public static final int TYPE_MERGED_NOTIFICATION = 4;
        public static final int TYPE_MERGED_REMIND = 5;
        public static final int TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT = 6;
        public static final int TYPE_MEETING_ASSISTANT = 7;
        public static final int TYPE_NOTIFICATION = 8;
        public static final int TYPE_GROUPTEAM = 9;
        public static final int TYPE_TASK_FLOW = 10;
        public static final int TYPE_APPROVAL = 11;
        public static final int TYPE_LETTER = 12;

        /**
         * The single-kind codes start at 100, so a test such as _type >= 100 separates them from
         * every code in the 0 to 12 run above.
         */
        public static final int TYPE_SINGLE_PUBLIC_ACCOUNT = 100;
        public static final int TYPE_SINGLE_NOTIFICATION = 101;
        public static final int TYPE_SINGLE_REMIND = 102;

        /**
         * Same "_id" name as the other tables in this class. _RECIPIENT_ID below holds the value
         * that links a conversation row to a Recipient row.
         */
        public static final String _ID = "_id";
        public static final String _RECIPIENT_ID = "_recipient_id";
        public static final String _MSG_SEND_RECV = "_msg_send_recv";
        public static final String _MSG_CONTENT_TYPE = "_msg_content_type";
        public static final String _MSG_CONTENT = "_msg_content";
        public static final String _MSG_STATUS = "_msg_status";
        public static final String _DATE = "_date";
        /**
         * _UNREAD_COUNT and _TOTAL_COUNT are stored columns of their own. Nothing in this class
         * keeps them in step with the message table.
         */
        public static final String _UNREAD_COUNT = "_unread_count";
        public static final String _TOTAL_COUNT = "_total_count";
        public static final String _TYPE = "_type";
        public static final String _TOP = "_top";
        public static final String _HIDE = "_hide";

        /**
         * Non-final like Recipient.TABLE_NAME, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "conversation";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //-------------------------------------Message-------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Define columns for frequently-used {@link Message} projections.
     */
    public static class Message {
        /**
         * The read flag is inverted compared with a usual boolean: 0 means read and 1 means
         * unread. Finding unread messages therefore means matching _read = 1, and a stored 0 marks
         * a message as already read.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;
        /**
         * HIDE and UNREAD are both 1, and NOT_HIDE and READ are both 0. They only mean something
         * together with the column they are written to.
         */
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;
        /**
         * Direction codes: 0 for sent and 1 for received. PMessage, ApprovalMessage and
         * TaskPushMessage repeat this pair.
         */
        public static final int MSG_SEND = 0;
        public static final int MSG_RECV = 1;
        /**
         * Status codes split by direction. Codes 0 to 3 cover the outgoing states (draft, sending,
         * sent, failed) and 4 to 6 the incoming ones. Words.MESSAGE_QUERY filters out only status
         * 0, so a message in STATUS_SEND_FAIL (3) still appears in search results.
         */
        public static final int STATUS_DRAFT = 0;
        public static final int STATUS_SENDING = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_SEND_FAIL = 3;
        public static final int STATUS_RECVING = 4;
        public static final int STATUS_RECVED = 5;
        public static final int STATUS_RECV_FAIL = 6;
        /**
         * Content type codes 0 to 11 form one unbroken run. TYPE_NOTIFY is 5 and TYPE_NOTIFICATION
         * is 8, so the two are separate codes.
         */
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_PIC = 1;
        public static final int TYPE_VOICE = 2;
        public static final int TYPE_EMOTION = 3;
        public static final int TYPE_VIDEO = 4;
        public static final int TYPE_NOTIFY = 5;
        public static final int TYPE_FILE = 6;
        public static final int TYPE_AUDIO = 7;
        public static final int TYPE_NOTIFICATION = 8;
        public static final int TYPE_IMAGETEXT = 9;
        public static final int TYPE_LETTER_VOICE = 10;
        public static final int TYPE_LETTER_MESSAGE = 11;

        /**
         * Words.MESSAGE_QUERY selects this column as message._id AS _id, because the words table
         * has its own "_id" and a bare _id would be ambiguous in that join.
         */
        public static final String _ID = "_id";
        public static final String _CONTENT_TYPE = "_content_type";
        public static final String _SEND_RECV = "_send_recv";
        public static final String _ADDRESS = "_address";
        public static final String _TIME = "_time";
        /**
         * Words.MESSAGE_QUERY selects _conversation_id, _address, _content, _time, _content_type
         * and filters on _status without a table prefix. That works only while the words table has
         * no column with any of those names.
         */
        public static final String _CONTENT = "_content";
        public static final String _HIDE = "_hide";
        /**
         * Holds one of the STATUS_ codes above. The search query compares it against STATUS_DRAFT,
         * which is a compile-time constant and is folded into the SQL as the literal 0.
         */
        public static final String _STATUS = "_status";
        public static final String _SYNC = "_sync";
        public static final String _EMOTION = "_emotion";// 心情
        public static final String _READ = "_read";
        public static final String _THUMB_URL = "_thumb_url";// 视频\图片\文件缩略图
        /**
         * Named _packet_id, the same as TaskMessage._PACKET_ID and TaskPushMessage._PACKET_ID.
         */
        public static final String _PACKET_ID = "_packet_id";// 聊天记录中的uuid
        public static final String _CONVERSATION_ID = "_conversation_id";
        public static final String _BACKUP1 = "_backup1";
        public static final String _BACKUP2 = "_backup2";
        public static final String _BACKUP3 = "_backup3";
        public static final String _BACKUP4 = "_backup4";
        public static final String _BACKUP5 = "_backup5";
        /**
         * Value "_trsfId". TaskMessage has a column spelled "_trsfid". SQLite matches column names
         * without regard to case, so the two spellings resolve the same way.
         */
        public static final String _TRSFID = "_trsfId";
        public static final String _SCALE = "_scale";

        /**
         * Non-final. Words.MESSAGE_QUERY reads it while Words initialises, which in turn makes
         * Message initialise first, so the query uses whatever value this field holds at that
         * moment.
         */
        public static String TABLE_NAME = "message";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //--------------------------------------Group--------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Define columns for frequently-used {@link Group} projections.
     */
    public static class Group {
        /**
         * Quit flag: 0 is NOT_QUIT and 1 is QUIT.
         */
        public static final int NOT_QUIT = 0;
        public static final int QUIT = 1;

        public static final String _ID = "_id";
        public static final String _SUBJECT = "_subject";
        /**
         * _MEMBERS and _CHAIRMAN are plain column names, and Task declares columns with the same
         * two names. How members are encoded in the column is not defined in this class.
         */
        public static final String _MEMBERS = "_members";
        public static final String _CHAIRMAN = "_chairman";
        public static final String _PORTRAIT = "_portrait";
        public static final String _URI = "_uri";
        public static final String _QUIT = "_quit";
        public static final String _CONTRIBUTION_ID = "_contribution_id";

        /**
         * The table is named "groups", not "group". GROUP is an SQL keyword, so a bare "group"
         * would need quoting wherever it appears in raw SQL.
         */
        public static String TABLE_NAME = "groups";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //---------------------------------Words-------------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * Search index of words.
     */
    public static class Words {

        /**
         * The SQL in MESSAGE_QUERY writes "words" as a literal rather than reading this field, so
         * renaming the table means changing both. Traced through, the query reads: SELECT
         * message._id AS
         * _id,_conversation_id,_address,_content,_time,_content_type,words.index_text AS
         * index_text FROM message,words WHERE ( index_text like ? AND message._id=words.source_id
         * AND words.table_to_use=1 AND _status != 0).
         */
        public static String TABLE_NAME = "words";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);

        /**
         * The words table's own id column. Its existence is why MESSAGE_QUERY has to qualify
         * message._id.
         */
        public static final String ID = "_id";

        /**
         * The stored column is "index_text". MESSAGE_QUERY matches it with LIKE against its only
         * placeholder, so the caller supplies any wildcards: for example, binding %abc% finds rows
         * whose indexed text contains abc anywhere.
         */
        public static final String INDEXED_TEXT = "index_text";

        /**
         * Stored as "source_id". MESSAGE_QUERY joins it to message._id, so each matching words row
         * yields the message row with that id.
         */
        public static final String SOURCE_ROW_ID = "source_id";

        /**
         * Stored as "table_to_use". MESSAGE_QUERY keeps only rows where it equals 1 before joining
         * them to message, so index rows carrying any other value never take part in a message
         * search.
         */
        public static final String TABLE_ID = "table_to_use";

        /**
         * The query to run to find the <i>Messages</i> with matching text.
         */
        public static final String MESSAGE_QUERY =
                "SELECT "
                        + Message.TABLE_NAME + "." + Message._ID + " AS "
                        + Message._ID + "," + Message._CONVERSATION_ID + ","
                        + Message._ADDRESS + "," + Message._CONTENT + ","
                        + Message._TIME + "," + Message._CONTENT_TYPE + ","
                        + "words." + Words.INDEXED_TEXT + " AS "
                        + Words.INDEXED_TEXT + " FROM " +
                        Message.TABLE_NAME + "," +
                        "words" +
                        " WHERE " +
                        "( " + Words.INDEXED_TEXT + " like ? AND "
                        + Message.TABLE_NAME + "." + Message._ID + "=" +
                        "words." + Words.SOURCE_ROW_ID + " AND " +
                        "words." + Words.TABLE_ID + "=1 AND " + Message._STATUS + " != " + Message.STATUS_DRAFT + ")";
    }

    //---------------------------------------------------------------------------------
    //----------------------------------Call-------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Define columns for frequently-used {@link Call} projections.
     */
    public static class Call {
        /**
         * Call codes form one run from 1 to 7 with no zero: 1 to 3 for incoming, outgoing and
         * missed, 4 and 5 for audio and video, and 6 and 7 for app and native. No two constants
         * share a value, and a stored 0 matches none of them.
         */
        public static final int CALL_INCOMING = 1;
        public static final int CALL_OUTGOING = 2;
        public static final int CALL_MISSED = 3;
        public static final int CALL_AUDIO = 4;
        public static final int CALL_VIDEO = 5;
        public static final int CALL_APP_TYPE = 6;
        public static final int CALL_NATIVE_TYPE = 7;

        /**
         * The column names here have no leading underscore and use camelCase, for example
         * "endTime" and "beginTime", unlike the underscore style of the tables above.
         */
        public static final String CALL_TYPE = "type";
        public static final String CALL_STATE = "state";
        public static final String CALL_END_TIME = "endTime";
        public static final String CALL_NUMBER = "number";
        public static final String CALL_CONTACT_ID = "contactID";
        public static final String CALL_DURATION = "duration";
        public static final String CALL_BEGIN_TIME = "beginTime";
        public static final String CALL_MEDIA_TYPE = "mediaType";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "call";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //---------------------------------Contact-------------------------------------------
    //---------------------------------------------------------------------------------

    public static class Contact2 {

        // remote contact lookup
        public static final String TABLE_LOOKUP = "lookup";
        /**
         * These four columns belong to the table named by TABLE_LOOKUP. Contact2 table names are
         * final literals, so they are compile-time constants and their order relative to the URIs
         * does not matter.
         */
        public static final String UID = "uid";
        public static final String KEY = "key";
        public static final String IMACCT = "imacct";
        public static final String VISIBILITY = "visibility";
        public static final Uri LOOKUP_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_LOOKUP);

        // local contact lookup
        public static final String TABLE_LOCAL_LOOKUP = "local_lookup";
        /**
         * These columns belong to the local_lookup table named just above.
         */
        public static final String LOCAL_CONTACT_ID = "local_contact_id";
        public static final String LOCAL_CONTACT_VERSION = "local_contact_version";
        public static final Uri LOCAL_LOOKUP_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_LOCAL_LOOKUP);
        public static final Uri LOCAL_LOOKUP_REVIEW_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_LOCAL_LOOKUP + "_review");

        /**
         * Columns from here down to PINYIN belong to the "contact" table that CONTACT_URI
         * addresses.
         */
        public static final String TABLE_CONTACT = "contact";
        /**
         * Contact2 uses ID for "_id", while most other classes name the same value _ID.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        /**
         * The stored names are "str_index" and "str_size", not the names of the constants.
         */
        public static final String INDEX = "str_index";
        public static final String SIZE = "str_size";
        public static final String SORT_KEY = "sort_key";
        public static final String SORT_NUM = "sort_num";
        /**
         * CONTACT_VISIBILITY_QUERY compares this column with visibility.organization_id and with
         * the first bound argument.
         */
        public static final String ORGANIZATION = "organization";
        /**
         * CONTACT_VISIBILITY_QUERY compares this column with three literal position strings, so a
         * contact whose position holds any other text is never returned by that query.
         */
        public static final String POSITION = "position";
        public static final String IMAG_PATH = "imag_path";
        public static final String TELEPHONE = "telephonenum";
        public static final String SHORT_NUM = "short_num";
        public static final String FIXEDTELE = "fixedtelephone";
        public static final String EMAILADDRESS = "emailaddress";
        public static final String POSITION_NAME = "position_name";
        public static final String ORGANIZATION_NAME = "organiztion_name";

        /**
         * The stored name is "index_type". The pinyin and key columns that follow are declared
         * only as names here, and no code in this class fills them.
         */
        public static final String KEY_TYPE = "index_type";
        public static final String PINYIN_NAME_KEY = "pinyin_name_key";
        public static final String PINYIN_HEAD = "pinyin_head";
        public static final String PINYIN_T9_KEY = "pinyin_t9_key";
        public static final String WEIGHT = "weight";
        public static final String NAME_KEY = "name_key";
        public static final String PINYIN = "pinyin";
        public static final Uri CONTACT_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_CONTACT);

        /**
         * Only a table name and URI are declared for contact_collect, with no columns of its own.
         */
        public static final String TABLE_CONTACT_COLLECT = "contact_collect";
        public static final Uri CONTACT_URI_COLLECT = Uri.withAppendedPath(AUTHORITY_URI,TABLE_CONTACT_COLLECT);

        public static final String TABLE_SETTING = "setting";
        /**
         * Column names for the setting table that SETTING_URI addresses.
         */
        public static final String PARAM_KEY = "param_key";
        public static final String PARAM_VALUE = "param_value";
        public static final String PARAM_UPDATE_TIME = "updatetime";
        public static final String PARAM_VERSION = "version";
        public static final String PARAM_LOCAL_LOOKUP_UPDATE_TIME = "local_lookup_updatetime";
        public static final Uri SETTING_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_SETTING);

        /**
         * The stored table name is "organiztions". The column constants below keep the same stored
         * spelling.
         */
        public static final String TABLE_ORGANIZATION = "organiztions";
        public static final String ORGANIZATION_TAG = "organiztion_tag";
        public static final String ORGANIZATION_PARENT_TAG = "organiztion_parent_tag";
        public static final String ORGANIZATION_HAVE_CHILD = "organiztion_have_child";
        public static final Uri ORGANIZATION_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_ORGANIZATION);

        /**
         * The visibility table. CONTACT_VISIBILITY_QUERY reads its organization_id,
         * leader_visibility and staff_visibility columns and compares each flag with 1.
         */
        public static final String TABLE_VISIBILITY = "visibility";
        public static final String PARAM_ALL_LEADER_VISIBILITY = "all_leader_visibility";
        public static final String PARAM_LEADER_VISIBILITY = "leader_visibility";
        public static final String PARAM_STAFF_VISIBILITY = "staff_visibility";
        /**
         * Declared with the other visibility columns, but CONTACT_VISIBILITY_QUERY does not
         * reference this column or PARAM_ALL_LEADER_VISIBILITY.
         */
        public static final String PARAM_ALL_LEADER_PHONE_VISIBILITY = "all_leader_phone_visibility";
        public static final String PARAM_ORGANIZATION_ID = "organization_id";
        public static final Uri VISIBILITY_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_VISIBILITY);

        /**
         * Only a name and URI are declared here, with no column set.
         */
        public static final String SEARCH_CONTACT = "search_visibility";
        public static final Uri SEARCH_CONTACT_URI = Uri.withAppendedPath(AUTHORITY_URI,SEARCH_CONTACT);

        /**
         * Cross-joins contact and visibility where contact.organization equals
         * visibility.organization_id, and takes two ? values in order. The first ? is the
         * organization to list. The second ? is a flag that admits the third position literal only
         * when it equals 1. A contact passes if its position is the first literal and
         * leader_visibility is 1, the second literal and staff_visibility is 1, or the third
         * literal and the flag is 1. For example, with flag 0, only first- and second-literal
         * contacts of the given organization can return. SELECT * returns every column of both
         * tables.
         */
        public static final String CONTACT_VISIBILITY_QUERY = "SELECT * FROM contact,visibility" +
                " WHERE contact.organization=visibility.organization_id" +
                " AND contact.organization=? AND ((contact.position='领导' AND visibility.leader_visibility=1)" +
                " OR (contact.position='员工' AND visibility.staff_visibility=1) OR (contact.position='公司领导' AND ?=1))";
    }
    //---------------------------------------------------------------------------------
    //---------------------------------p2p消息部分-------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * Define columns for frequently-used {@link PConversation} projections.
     */
    public static class PConversation {
        /**
         * Hide flag: 1 is HIDE and 0 is NOT_HIDE, the same values Conversation uses.
         */
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;

        public static final String _ID = "_id";
        /**
         * PContact and PMessage declare a column with this same name, which is how their rows line
         * up with a conversation.
         */
        public static final String _PA_UUID = "_pa_uuid";
        public static final String _MSG_CONTENT = "_msg_content";
        public static final String _DATE = "_date";
        public static final String _UNREAD_COUNT = "_unread_count";
        public static final String _HIDE = "_hide";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "pconversation";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }

    /**
     * Define columns for frequently-used {@link PMessage} projections.
     */
    public static class PMessage {
        /**
         * Inverted like Message: 0 is read and 1 is unread.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;
        /**
         * The status numbering matches Message exactly, 0 to 3 for sending and 4 to 6 for
         * receiving, so the value 2 means sent in both tables.
         */
        public static final int STATUS_DRAFT = 0;
        public static final int STATUS_SENDING = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_SEND_FAIL = 3;
        public static final int STATUS_RECVING = 4;
        public static final int STATUS_RECVED = 5;
        public static final int STATUS_RECV_FAIL = 6;
        //以下用于查询的消息
        public static final int MSG_SEND = 0;
        /**
         * Same 0 and 1 direction pair as Message.
         */
        public static final int MSG_RECV = 1;


        public static final String _ID = "_id";
        /**
         * MediaBasic and MediaArticle declare a column with this same name, so media rows can be
         * matched to a message by its value.
         */
        public static final String _MSG_UUID = "_msg_uuid";
        //消息状态
        public static final String _STATUS = "_status";

        //消息类型
        public static final String _MEDIA_TYPE = "_media_type";
        //发送收取标识 0：发送 1：收取
        public static final String _SEND_RECV = "_send_recv";
        //时间戳
        public static final String _CREATE_TIME = "_create_time";
        //内容：文本，短文
        public static final String _TEXT = "_text";
        //摘要
        public static final String _SMS_DIGEST = "_sms_digest";
        //消息会话Id使用的pa_uuid
        public static final String _PA_UUID = "_pa_uuid";
        //对应的会话ID，使用pa_uuid
        public static final String _CONVERSATION_ID = "_conversation_id";
        //图片本地缓存地址
        public static final String _PIC_URI = "_pic_uri";
        //音频本地缓存地址，录音，短消息
        public static final String _AUDIO_PATH = "_audio_path";
        //是否已读
        public static final String _READ = "_read";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "pmessage";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }
    /**
     * Define columns for frequently-used {@link PContact} projections.
     */
    public static class PContact {
        //展示的联系人信息
        public static final String _ID = "_id";
        /**
         * Shares the _pa_uuid name with PConversation, which is the column the
         * pconversationpcontact view can match on.
         */
        public static final String _PA_UUID = "_pa_uuid";
        //公众号名称
        public static final String _NAME = "_name";
        //行业
        public static final String _TYPE = "_type";
        //简介
        public static final String _INTRO = "_intro";
        //是否订阅
        public static final String _SUBSCRIBE_STATUS = "_subscribe_status";
        //菜单更新时间
        public static final String _MENU_TIMESTAMP = "_menu_timestamp";
        //图标
        public static final String _LOGO = "_logo";
        //菜单类型
        public static final String _MENU_TYPE = "_menu_type";
        /**
         * _QRCODE and _UPDATE_TIME are declared only as names, with no code values defined in this
         * class.
         */
        public static final String _QRCODE = "_qrcode";
        public static final String _UPDATE_TIME = "_update_time";
        //是否免打扰
        public static final String _NOTIFY = "_notify";
        /**
         * _COMPANY, _SIP_URI and _RECOMMEND_LEVEL have no codes defined in this class, so whatever
         * values they hold are set by the code that writes them.
         */
        public static final String _COMPANY = "_company";
        public static final String _SIP_URI = "_sip_uri";
        public static final String _RECOMMEND_LEVEL = "_recommend_level";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "pcontact";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    /**
     * Joined view of {@link PConversation} and {@link PContact}.
     */
    public static class PConversationContact {
        /**
         * Declares only a name and URI. The name is the two table names run together, and the
         * columns a query sees come from PConversation and PContact.
         */
        public static String TABLE_NAME = "pconversationpcontact";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }
    /**
     * Define columns for frequently-used {@link MediaBasic} projections.
     */
    public static class MediaBasic {
        /**
         * Same column name as PMessage._MSG_UUID. _MEDIA_UUID identifies the media item itself.
         */
        public static final String _ID = "_id";
        public static final String _MSG_UUID = "_msg_uuid";
        public static final String _MEDIA_UUID = "_media_uuid";
        public static final String _FILE_SIZE = "_file_size";
        public static final String _TITLE = "_title";
        public static final String _ORIGINAL_LINK = "_original_link";
        public static final String _THUMB_LINK = "_thumb_link";
        public static final String _DURATION = "_duration";
        /**
         * _FILE_TYPE has no code values defined in this class, unlike the type columns of Message.
         */
        public static final String _FILE_TYPE = "_file_type";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "mediabasic";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }


    /**
     * Define columns for frequently-used {@link MediaArticle} projections.
     */
    public static class MediaArticle {
        /**
         * The first-level keys mirror MediaBasic: _id, _msg_uuid and _media_uuid.
         */
        public static final String _ID = "_id";
        public static final String _MSG_UUID = "_msg_uuid";
        public static final String _MEDIA_UUID = "_media_uuid";
        public static final String _TITLE = "_title";
        public static final String _AUTHOR = "_author";
        public static final String _DIGEST = "_digest";
        public static final String _ORIGINAL_LINK = "_original_link";
        public static final String _THUMB_LINK = "_thumb_link";
        public static final String _SOURCE_LINK = "_source_link";
        public static final String _ARTICLE_SOURCE_LINK = "_article_source_link";
        public static final String _MAIN_TEXT = "_main_text";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "mediaarticle";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }
    //---------------------------------------------------------------------------------
    //------------------------------公众号菜单部分---------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * 公众号一级菜单
     */
    public static class PMenu {
        /**
         * Shares the _pa_uuid name with PContact and PConversation.
         */
        public static final String _PA_UUID = "_pa_uuid";
        public static final String _ID = "_id";
        //菜单类型
        public static final String _TYPE = "_type";
        public static final String _TITLE = "_title";
        /**
         * _COMMAND_ID has the same name in PSubMenuList.
         */
        public static final String _COMMAND_ID = "_command_id";
        //用于展示菜单的排列顺序
        public static final String _ORDER = "_order";
        //菜单更新时间戳
        public static final String _TIME_STAMP = "_time_stamp";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "pmenu";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }
    /**
     * 公众号二级菜单
     */
    public static class PSubMenuList {
        /**
         * Each submenu row refers to a PMenu row through _MENU_ID, declared below.
         */
        public static final String _ID = "_id";
        //公众号一级菜单id
        public static final String _MENU_ID = "_menu_id";
        //菜单类型
        public static final String _TYPE = "_type";
        public static final String _TITLE = "_title";
        public static final String _COMMAND_ID = "_command_id";
        //用于展示菜单的排列顺序
        public static final String _ORDER = "_order";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "psubmenulist";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //------------------------------邮箱部分---------------------------------------
    //---------------------------------------------------------------------------------
    public static class MailAccount {
        /**
         * The mail account columns have no leading underscore, and no _id column is declared, so
         * UUID is the only identifier column here. MailAttach.MAIL_UUID and MailContact.MAIL_UUID
         * use the same stored name "uuid".
         */
        public static final String UUID = "uuid";
        public static final String USER = "user";
        public static final String PWD = "pwd";
        public static final String MAIL_ADDRESS = "mail_address";
        public static final String RECEIVE_HOST = "receive_host";
        public static final String RECEIVE_PORT = "receive_port";
        public static final String RECEIVE_TYPE = "receive_type";
        /**
         * RECEIVE_USE_SSL, SMTP_USE_SSL and SMTP_USE_STARTTLS are flag columns for which this
         * class defines no code values.
         */
        public static final String RECEIVE_USE_SSL = "receive_use_ssl";
        public static final String SMTP_HOST = "smtp_host";
        public static final String SMTP_PORT = "smtp_port";
        public static final String MAIL_NAME = "mail_name";
        public static final String BY_NAME = "by_name";
        public static final String RECEIVE_AND_DELETE = "receive_and_delete";
        public static final String FOLDER_NAME = "folder_name";
        public static final String INDEX = "folder_index";
        public static final String SYN_DELETE = "syn_delete";
        public static final String SIGNATURE = "signature";
        public static final String SMTP_USE_SSL = "smtp_use_ssl";
        public static final String SMTP_USE_STARTTLS = "smtp_use_starttls";
        public static final String SOCKET_FACTORY_PORT = "socket_factory_port";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "mail_account";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);

    }
    /**
     * Holds the mail table's name and URI, its camelCase column names, and type codes 0 to 2 plus
     * 100.
     */
    public static class Mail {

        public static String TABLE_NAME = "mail";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);

        /**
         * Not final and not a column name: a single shared int starting at 0 that any code can
         * read or overwrite for every user of Mail.
         */
        public static int STATE = 0;
        /**
         * TYPE_RECEIVE, TYPE_SEND and TYPE_DRAFT form the run 0 to 2.
         */
        public static final int TYPE_RECEIVE = 0;
        public static final int TYPE_SEND = 1;
        public static final int TYPE_DRAFT = 2;
        /**
         * Set well apart from 0 to 2, so a range check such as mailType <= TYPE_DRAFT leaves out
         * deleted mail.
         */
        public static final int TYPE_DELETED = 100;
        public static final String MAIL_UID = "mailUid";
        public static final String MAIL_LOCAL_ID = "mailLocalId";
        /**
         * The stored name is "mailRemoteId". MailAttach.MAIL_REMOTE_ID has the same constant name
         * but the stored value "mail_id", so code must take the constant from the class whose
         * table it queries.
         */
        public static final String MAIL_REMOTE_ID = "mailRemoteId";
        public static final String MAIL_FROM = "mailFrom";
        public static final String MAIL_TO = "mailTo";
        public static final String MAIL_SUBJECT = "subject";
        public static final String MAIL_TEXT_BODY = "textbody";
        public static final String MAIL_HTML_BODY = "htmlbody";
        public static final String MAIL_TIME = "time";
        public static final String MAIL_TYPE = "mailType";
        public static final String MAIL_ISRECEIVED = "isReceived";
        public static final String MAIL_MESSAGE_ID = "mailMessageID";
        /**
         * The stored name is "isDelete".
         */
        public static final String MAIL_ISDELETED = "isDelete";
        public static final String MAIL_ISREAD = "isRead";
        public static final String MAIL_STATE = "mailState";
        public static final String MAIL_ISLOCAL = "isLocal";
        public static final String MAIL_ATTACHFLAG = "attachflag";
        public static final String MAIL_ATTACHPATH = "attachPath";
        public static final String MAIL_ATTACHSIZE = "attachSize";
        public static final String MAIL_ISSTAR = "isStar";
        public static final String MAIL_ISREPLIED = "isReplied";
        public static final String MAIL_ISFORWARDED = "isForwarded";
        public static final String MAIL_ISSHOWIMAGE = "isShowImage";
        public static final String MAIL_BODYSUMMARY = "bodySummary";
        public static final String MAIL_CC = "cc";


    }
    public static class MailAttach {

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "mail_attach";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);

        /**
         * The key column is named "id", not the "_id" that most tables here use.
         */
        public static final String ID = "id";
        public static final String MAIL_UUID = "uuid";
        /**
         * The same constant name as Mail.MAIL_REMOTE_ID but a different stored string, "mail_id".
         */
        public static final String MAIL_REMOTE_ID = "mail_id";
        public static final String NAME = "name";
        public static final String LOCAL_PATH= "path";
        public static final String SIZE = "size";
    }
    public static class MailContact {

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "mail_contact";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);

        public static final String ID = "id";
        public static final String MAIL_UUID = "uuid";
        public static final String MAIL_NAME = "mail_name";
        public static final String MAIL_ADDRESS = "mail_address";
    }

    //---------------------------------------------------------------------------------
    //------------------------------通知部分---------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * Define columns for frequently-used {@link Notification} projections.
     */
    public static class Notification {
        /**
         * Inverted read flag: 0 is read and 1 is unread. TYPE is a lone 1 with no matching column
         * declared in this class.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;
        public static final int TYPE = 1;
        /**
         * The receive flag uses 1 for IS_RECEIVE and 0 for RECEIVED, the same pair Approval
         * declares.
         */
        public static final int IS_RECEIVE = 1;
        public static final int RECEIVED = 0;

        public static final String _ID = "_id";
        public static final String _MSG_ID = "_msg_id";
        public static final String _PIC_URL = "_pic_url";
        public static final String _TITLE = "_title";
        public static final String _CONTENT = "_content";
        /**
         * The stored name is "_creat_time", which Approval also uses.
         */
        public static final String _CREAT_TIME = "_creat_time";
        public static final String _RECEIVE = "_receive";
        public static final String _READ = "_read";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "notification";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //------------------------------提醒部分---------------------------------------
    //---------------------------------------------------------------------------------
    public static final int REMINDER_NOT_READ = 1;
    /**
     * The reminder flags live on RcsContract, not inside Reminder, and follow the inverted
     * pattern: 1 for not yet read and 0 once read.
     */
    public static final int REMINDER_HAS_READ = 0;
    /**
     * The same pattern holds for notice: 1 for not yet noticed and 0 once noticed.
     */
    public static final int REMINDER_NOT_NOTICE = 1;
    public static final int REMINDER_HAS_NOTICE = 0;
    /**
     * Define columns for frequently-used {@link Reminder} projections.
     */
    public static class Reminder {
        public static final String _ID = "_id";
        public static final String _TYPE = "_type";
        public static final String _PA_UUID = "_pa_uuid";
        /**
         * The stored value is "alarm_uuid", without the leading underscore the other Reminder
         * columns have, so raw SQL must use that exact spelling.
         */
        public static final String _ALARM_UUID = "alarm_uuid";
        public static final String _ALARM_DATE = "_alarm_date";
        public static final String _ALARM_TIME = "_alarm_time";
        public static final String _AHEAD_TIME = "_ahead_time";
        public static final String _TEXT = "_text";
        public static final String _READ = "_read";
        public static final String _HASNOTICE = "_hasnotice";

        /**
         * Final and set from a literal, so it is a compile-time constant. Its order relative to
         * CONTENT_URI does not matter, and other classes that read it get the literal copied in at
         * compile time, so changing it needs those classes recompiled.
         */
        public static final String TABLE_NAME = "reminder";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }
    /**
     * Define columns for frequently-used {@link ApprovalMessage} projections.
     */
    public static class ApprovalMessage {
        /**
         * Codes identical to PMessage: 0 read and 1 unread, with the same 0 to 6 status run.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;
        public static final int STATUS_DRAFT = 0;
        public static final int STATUS_SENDING = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_SEND_FAIL = 3;
        public static final int STATUS_RECVING = 4;
        public static final int STATUS_RECVED = 5;
        public static final int STATUS_RECV_FAIL = 6;
        //以下用于查询的消息
        public static final int MSG_SEND = 0;
        /**
         * Same 0 and 1 direction pair as Message and PMessage.
         */
        public static final int MSG_RECV = 1;


        public static final String _ID = "_id";
        public static final String _MSG_UUID = "_msg_uuid";
        //消息状态
        public static final String _STATUS = "_status";

        //消息类型
        public static final String _MEDIA_TYPE = "_media_type";
        //发送收取标识 0：发送 1：收取
        public static final String _SEND_RECV = "_send_recv";
        //时间戳
        public static final String _CREATE_TIME = "_create_time";
        //内容：文本，短文
        public static final String _TEXT = "_text";
        //摘要
        public static final String _SMS_DIGEST = "_sms_digest";
        //消息会话Id使用的pa_uuid
        public static final String _PA_UUID = "_pa_uuid";
        //对应的会话ID，使用pa_uuid
        public static final String _CONVERSATION_ID = "_conversation_id";
        //图片本地缓存地址
        public static final String _PIC_URI = "_pic_uri";
        //音频本地缓存地址，录音，短消息
        public static final String _AUDIO_PATH = "_audio_path";
        //是否已读
        public static final String _READ = "_read";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "approvalmessage";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);


    }
    /**
     * Define columns for frequently-used {@link ApprovalConversation} projections.
     */
    public static class ApprovalConversation {
        /**
         * The hide flag values are the same as PConversation's.
         */
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;

        public static final String _ID = "_id";
        public static final String _PA_UUID = "_pa_uuid";
        public static final String _MSG_CONTENT = "_msg_content";
        public static final String _DATE = "_date";
        public static final String _UNREAD_COUNT = "_unread_count";
        public static final String _HIDE = "_hide";

        public static String TABLE_NAME = " approvalconversation";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }

    /**
     * Joined view of {@link ApprovalConversation} and {@link PContact}.
     */
    public static class ApprovalConversationContact {
        /**
         * Like PConversationContact, only a name and URI are declared here, and the columns come
         * from ApprovalConversation and PContact.
         */
        public static String TABLE_NAME = "approvalconversationpcontact";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }
    //---------------------------------------------------------------------------------
    //------------------------------审批流程部分---------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * Define columns for frequently-used {@link Approval} projections.
     */
    public static class Approval {
        /**
         * Inverted read flag (0 read, 1 unread) and receive flag (1 IS_RECEIVE, 0 RECEIVED), the
         * same values as Notification.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;
        public static final int IS_RECEIVE = 1;
        public static final int RECEIVED = 0;

        public static final String _RECEIVE = "_receive";
        public static final String _READ = "_read";

        //发起人姓名
        public static final String _APPLY_NAME = "_apply_name";
        //注释消息的标题
        public static final String _TITLE = "_title";
        //请假开始时间
        public static final String _START_TIME = "_start_time";
         //请假类型
        public static final String _LEAVE_TYPE = "_leave_type";
        //注释消息的时间
        public static final String _CREAT_TIME = "_creat_time";
        //注释信息的ID，标示不同的发起人
        public static final String _APPLY_ID = "_apply_id";
        //审批人
        public static final String _APPROVE_NAME = "_approve_name";
        //请假结束时间
        public static final String _END_TIME = "_end_time";
        //请假时长
        public static final String _DURATION = "_duration";
        //标示不同的请假请求
        public static final String _LEAVE_ID = "_leave_id";
        //注释消息的内容
        public static final String _CONTENT = "_content";

        /**
         * _LEAVE_REASON has no code values defined in this class, and neither do _APPROVE_STATUS
         * and _APPROVE_TYPE below.
         */
        public static final String _LEAVE_REASON = "_leave_reason";
        //审批结果
        public static final String _APPROVE_STATUS = "_approve_status";
        //审批意见
        public static final String _APPROVE_ADVICE = "_approve_advice";
        public static final String _APPROVE_TYPE = "_approve_type";
        //标示不同的是审批里面的公众号uuid
        public static final String _APPROVE_ID = "_approve_id";
        //审批请求提交的时间
        public static final String _APPLY_TIME = "_apply_time";

        /**
         * Final literal, so a compile-time constant like Reminder.TABLE_NAME.
         */
        public static final String TABLE_NAME = "approval";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    //---------------------------------------------------------------------------------
    //------------------------------任务部分---------------------------------------
    //---------------------------------------------------------------------------------
    /**
     * Define columns for frequently-used {@link Task} projections.
     */
    public static class Task {
        /**
         * Task rows carry both the "_id" row key and a separate _task_id. TaskMessage and
         * TaskPushMessage declare a column with the same _task_id name.
         */
        public static final String _ID = "_id";
        public static final String _TASK_ID = "_task_id";
        public static final String _NAME = "_name";
        public static final String _DESCRIPTION = "_description";
        public static final String _TYPE = "_type";
        public static final String _CHAIRMAN = "_chairman";
        public static final String _MEMBERS = "_members";
        public static final String _PORTRAIT = "_portrait";
        public static final String _CREATE_TIME = "_create_time";
        public static final String _MODIFY_TIME = "_modify_time";
        public static final String _DEADLINE = "_deadline";
        /**
         * _COMPLETE and _COMPLETE_TIME are declared only as names, with no code values defined in
         * this class.
         */
        public static final String _COMPLETE = "_complete";
        public static final String _COMPLETE_TIME = "_complete_time";
        /**
         * The names match Conversation's _TOP and _HIDE columns, but this class defines no TOP or
         * HIDE constants of its own.
         */
        public static final String _TOP = "_top";
        public static final String _HIDE = "_hide";
        /**
         * Stored counters with the same names as in Conversation. Nothing in this class ties them
         * to TaskMessage rows.
         */
        public static final String _UNREAD_COUNT = "_unread_count";
        public static final String _TOTAL_COUNT = "_total_count";
        public static final String _NEWS_TYPE = "_news_type";
        public static final String _NEWS_CONTENT = "_news_content";
        public static final String _NEWS_STATUS = "_news_status";
        public static final String _LATEST_NEWS_AUTHOR = "_latest_news_author";
        /**
         * _EXTRA through _EXTRA5 are names only, with no meaning fixed by this class.
         */
        public static final String _EXTRA = "_extra";
        public static final String _EXTRA1 = "_extra1";
        public static final String _EXTRA2 = "_extra2";
        public static final String _EXTRA3 = "_extra3";
        public static final String _EXTRA4 = "_extra4";
        public static final String _EXTRA5 = "_extra5";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "task";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    /**
     * Define columns for frequently-used {@link TaskMessage} projections.
     */
    public static class TaskMessage {
        /**
         * Inverted read flag: 0 is read and 1 is unread.
         */
        public static final int READ = 0;
        public static final int UNREAD = 1;

        public static final String _ID = "_id";
        public static final String _TASK_ID = "_task_id";
        public static final String _MESSAGE_ID = "_message_id";
        public static final String _PACKET_ID = "_packet_id";
        public static final String _CONTENT_TYPE = "_content_type";
        public static final String _SEND_RECV = "_send_recv";
        public static final String _ADDRESS = "_address";
        public static final String _AUTHOR = "_author";
        public static final String _TIME = "_time";
        public static final String _CONTENT = "_content";
        public static final String _HIDE = "_hide";
        public static final String _STATUS = "_status";
        public static final String _SYNC = "_sync";
        public static final String _EMOTION = "_emotion";
        public static final String _READ = "_read";
        /**
         * The stored value is "_trsfid", in lower case. Message's "_trsfId" resolves to the same
         * column name in SQLite, which ignores case in identifiers.
         */
        public static final String _TRSFID = "_trsfid";
        public static final String _AUDIO_URL = "_audio_url";
        public static final String _AUDIO_DURATION = "_audio_duration";
        public static final String _ORIGINAL_PIC = "_original_pic";
        public static final String _THUMBNAIL_PIC = "_thumbnail_pic";
        /**
         * _PIC_WIDTH and _PIC_HEIGHT sit beside _ORIGINAL_PIC and _THUMBNAIL_PIC, and this class
         * defines no units for them.
         */
        public static final String _PIC_WIDTH = "_pic_width";
        public static final String _PIC_HEIGHT = "_pic_height";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "taskmessage";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }

    /**
     * Define columns for frequently-used {@link TaskPushMessage} projections.
     */
    public static class TaskPushMessage {
        /**
         * HIDE and UNREAD are 1, and MSG_SEND and READ are 0. The same number means different
         * things depending on the column it is written to.
         */
        public static final int HIDE = 1;
        public static final int NOT_HIDE = 0;
        public static final int MSG_SEND = 0;
        public static final int MSG_RECV = 1;
        public static final int READ = 0;
        public static final int UNREAD = 1;

        public static final String _ID = "_id";
        public static final String _TASK_ID = "_task_id";
        public static final String _MESSAGE_ID = "_message_id";
        public static final String _PACKET_ID = "_packet_id";
        /**
         * _CONVERSATION_ID has the same name as in Message and PMessage.
         */
        public static final String _CONVERSATION_ID = "_conversation_id";
        public static final String _CONTENT_TYPE = "_content_type";
        public static final String _AUTHOR = "_author";
        public static final String _EXECUTOR = "_executor";
        public static final String _TIME = "_time";
        public static final String _CONTENT = "_content";
        public static final String _HIDE = "_hide";
        public static final String _STATUS = "_status";
        public static final String _SYNC = "_sync";
        public static final String _EMOTION = "_emotion";
        public static final String _READ = "_read";

        /**
         * Non-final, so it must stay declared above CONTENT_URI.
         */
        public static String TABLE_NAME = "taskpushmessage";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
                TABLE_NAME);
    }
}
