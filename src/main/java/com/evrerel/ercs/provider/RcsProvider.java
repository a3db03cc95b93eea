/*
 * Serves one per-user SQLite database through a ContentProvider and keeps its schema current.
 * setupUser builds the shared static helper for the database named after the user. query, insert,
 * update, delete, bulkInsert and applyBatch all run on that helper and return null, 0 or -1 while
 * none exists. Each incoming URI is matched to an integer code, which picks the table, any _id
 * filter and the URIs whose observers are notified. The nested helper's onCreate defines the
 * tables, views and triggers, the triggers keep summary counts and cascading deletes in step, and
 * the updateDatabase methods add tables and columns to older files.
 */
package com.evrerel.ercs.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The database helper, the context and the current user are static rather than per instance. The
 * static setup and migration methods therefore act on the same database that the provider instance
 * reads and writes.
 */
public class RcsProvider extends ContentProvider {

    private static final MyLogger logger = MyLogger.getLogger(RcsProvider.class
            .getSimpleName());
    /**
     * The matcher starts at UriMatcher.NO_MATCH, so a URI not registered in the static block
     * matches no case. It then reaches the default branch of query, insert, update and delete,
     * which throw IllegalArgumentException, and getType returns null for it.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Set from getContext in onCreate. setupUser returns early while this is null, so no user
     * database can be opened before the platform has created the provider.
     */
    private static Context sContext = null; 
    /**
     * The only open helper, shared by every provider call and every static migration method.
     * setupUser replaces it when the user name changes and close sets it back to null. Each
     * provider entry point tests it for null before touching the database.
     */
    private static RcsDbHelper mDbHelper;
    /**
     * setupUser compares the incoming name with this value to decide whether to build a new
     * helper. close resets it to null, so the next setupUser builds a fresh helper even for the
     * same name.
     */
    private static String sCurrentUserName = null;   //保护用户身份，防止切换用户时出现切换不了数据库
    /**
     * Match codes returned by sUriMatcher. Each code selects one branch in getType, query, insert,
     * update and delete. The codes named _ITEM belong to paths ending in a numeric segment, and
     * those branches read the row id from path segment 1; segment 0 is the table path.
     */
    private static final int URI_RECIPIENT = 1;
    private static final int URI_RECIPIENT_ITEM = 2;
    private static final int URI_CONVERSATION = 3;
    private static final int URI_CONVERSATION_ITEM = 4;
    private static final int URI_MESSAGE = 5;
    private static final int URI_MESSAGE_ITEM = 6;
    private static final int URI_GROUP = 7;
    private static final int URI_GROUP_ITEM = 8;
    private static final int URI_CONTACT = 9;
    private static final int URI_CONTACT_LOCAL_LOOKUP = 10;
    private static final int URI_CALL = 12;
    private static final int URI_MAIL = 13;
    private static final int URI_CONTACT_LOOKUP = 14;
    private static final int URI_CONTACT_SETTING = 15;
    private static final int URI_CONTACT_ORGANIZATION = 16;
    private static final int URI_PMESSAGE = 17;
    private static final int URI_MEDIAARTICLE = 18;
    private static final int URI_MEDIABASIC = 19;
    private static final int URI_PCONVERSATION = 20;
    private static final int URI_PCONTACT = 21;
    private static final int URI_PCONVERSATION_PCONTACT = 22;
    private static final int URI_PMENU = 23;
    private static final int URI_PMENU_LIST = 24;
    private static final int URI_CONTACT_COLLECT = 25;
    private static final int URI_SEARCH = 27;
    private static final int URI_REMINDER = 28;
    private static final int URI_CONTACT_VISIBILITY = 29;
    private static final int URI_SEARCH_CONTACT = 30;
    private static final int URI_APPROVALMESSAGE = 31;
    private static final int URI_APPROVALCONVERSATION = 32;
    private static final int URI_APPROVALCONVERSATION_PCONTACT = 33;
    private static final int URI_MAIL_ACCOUNT = 34;
    private static final int URI_MAIL_ATTACH = 35;
    private static final int URI_MAIL_CONTACT = 36;
    private static final int URI_TASK = 45;
    private static final int URI_TASK_ITEM = 46;
    private static final int URI_TASKMESSAGE = 47;
    private static final int URI_TASKMESSAGE_ITEM = 48;
    private static final int URI_TASKPUSHMESSAGE = 49;
    private static final int URI_TASKPUSHMESSAGE_ITEM = 50;
    private static final int URI_NOTIFICATION = 51;
    private static final int URI_APPROVAL = 52;

    /**
     * Gives other code direct access to the shared helper. It is null until setupUser succeeds and
     * again after close, so callers must check before opening a database from it.
     */
    public static RcsDbHelper getmDbHelper() {
        return mDbHelper;
    }

    static {
        // Each path is registered under the contract authority. A "/#" suffix matches a single
        // segment of digits. For the recipient table both the bare path and the id path are bound
        // to URI_RECIPIENT, so an id appended to a recipient URI is accepted but is not used as an
        // _id filter.
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Recipient.TABLE_NAME, URI_RECIPIENT);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Recipient.TABLE_NAME + "/#", URI_RECIPIENT);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Conversation.TABLE_NAME, URI_CONVERSATION);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Conversation.TABLE_NAME + "/#",
                URI_CONVERSATION_ITEM);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Message.TABLE_NAME, URI_MESSAGE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Message.TABLE_NAME + "/#", URI_MESSAGE_ITEM);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Group.TABLE_NAME, URI_GROUP);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Group.TABLE_NAME + "/#", URI_GROUP_ITEM);
        // These paths are plain table names, and the same literals are passed to setTables,
        // insert, update and delete further down. Changing a path here therefore means changing
        // those literals to match. The path "organiztions" and the table it names use that exact
        // spelling.
        sUriMatcher.addURI(RcsContract.AUTHORITY, "local_lookup",
                URI_CONTACT_LOCAL_LOOKUP);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "lookup", URI_CONTACT_LOOKUP);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "contact", URI_CONTACT);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "contact_collect",
                URI_CONTACT_COLLECT);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "setting",
                URI_CONTACT_SETTING);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "organiztions",
                URI_CONTACT_ORGANIZATION);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "visibility",
                URI_CONTACT_VISIBILITY);
        sUriMatcher.addURI(RcsContract.AUTHORITY, "search_visibility",URI_SEARCH_CONTACT);
        // For the call table and the four mail tables, the bare path and the id path share one
        // code. A trailing id is matched but never applied: these URIs act on the whole table,
        // limited only by the caller's selection.
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.Call.TABLE_NAME,
                URI_CALL);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.Call.TABLE_NAME
                + "/#", URI_CALL);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.Mail.TABLE_NAME,
                URI_MAIL);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.Mail.TABLE_NAME
                + "/#", URI_MAIL);  
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailAccount.TABLE_NAME,
                URI_MAIL_ACCOUNT);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailAccount.TABLE_NAME
                + "/#", URI_MAIL_ACCOUNT);  
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailAttach.TABLE_NAME,
                URI_MAIL_ATTACH);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailAttach.TABLE_NAME
                + "/#", URI_MAIL_ATTACH);  
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailContact.TABLE_NAME,
                URI_MAIL_CONTACT);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.MailContact.TABLE_NAME
                + "/#", URI_MAIL_CONTACT);  
        // From here up to the task entries only bare paths are registered. An id appended to one
        // of these paths matches no code, so query, insert, update and delete throw for it.
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.PMessage.TABLE_NAME, URI_PMESSAGE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.PConversation.TABLE_NAME, URI_PCONVERSATION);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.PContact.TABLE_NAME, URI_PCONTACT);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.PConversationContact.TABLE_NAME,
                URI_PCONVERSATION_PCONTACT);
        // Both conversation-contact entries name SQL views created in the helper's onCreate. Only
        // query handles their codes; insert, update and delete reach the default branch and throw.
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.ApprovalConversationContact.TABLE_NAME,
                URI_APPROVALCONVERSATION_PCONTACT);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.MediaArticle.TABLE_NAME, URI_MEDIAARTICLE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.MediaBasic.TABLE_NAME, URI_MEDIABASIC);
        sUriMatcher.addURI(RcsContract.AUTHORITY, RcsContract.PMenu.TABLE_NAME,
                URI_PMENU);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.PSubMenuList.TABLE_NAME, URI_PMENU_LIST);
        
        // The words path is not read through setTables. query answers it with the fixed full-text
        // statement RcsContract.Words.MESSAGE_QUERY, and none of the write methods handle its
        // code.
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Words.TABLE_NAME, URI_SEARCH);
        
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                "reminder", URI_REMINDER);
        
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.ApprovalMessage.TABLE_NAME, URI_APPROVALMESSAGE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.ApprovalConversation.TABLE_NAME, URI_APPROVALCONVERSATION);
        
        // The task table and its two message tables each have a bare path and an id path with
        // distinct codes. Their id forms therefore receive an _id filter in query, update and
        // delete.
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Task.TABLE_NAME, URI_TASK);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.Task.TABLE_NAME + "/#", URI_TASK_ITEM);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.TaskMessage.TABLE_NAME, URI_TASKMESSAGE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.TaskMessage.TABLE_NAME + "/#", URI_TASKMESSAGE_ITEM);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.TaskPushMessage.TABLE_NAME, URI_TASKPUSHMESSAGE);
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                RcsContract.TaskPushMessage.TABLE_NAME + "/#", URI_TASKPUSHMESSAGE_ITEM);
        
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                "notification", URI_NOTIFICATION);
        
        sUriMatcher.addURI(RcsContract.AUTHORITY,
                "approval", URI_APPROVAL);

    }

    /**
     * Maps a match code to a type string. Most codes return a vnd.android.cursor dir or item type.
     * The contact-related codes and reminder return only the bare path name. An unmatched URI
     * leaves type at null, and that null is what the caller receives.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
        case URI_RECIPIENT:
            type = "vnd.android.cursor.dir/recipient";
            break;
        case URI_RECIPIENT_ITEM:
            type = "vnd.android.cursor.item/recipient";
            break;
        case URI_CONVERSATION:
            type = "vnd.android.cursor.dir/conversation";
            break;
        case URI_CONVERSATION_ITEM:
            type = "vnd.android.cursor.item/conversation";
            break;
        case URI_MESSAGE:
            type = "vnd.android.cursor.dir/message";
            break;
        case URI_MESSAGE_ITEM:
            type = "vnd.android.cursor.item/message";
            break;
        case URI_GROUP:
            type = "vnd.android.cursor.dir/group";
            break;
        case URI_GROUP_ITEM:
            type = "vnd.android.cursor.item/group";
            break;
        case URI_CONTACT_LOCAL_LOOKUP:
            type = "local_lookup";
            break;
        case URI_CONTACT_LOOKUP:
            type = "lookup";
            break;
        case URI_CONTACT:
            type = "contact";
            break;
        case URI_CONTACT_COLLECT:
            type = "contact_collect";
            break;
        case URI_CONTACT_SETTING:
            type = "setting";
            break;
        case URI_CONTACT_ORGANIZATION:
            type = "organiztions";
            break;
        case URI_CONTACT_VISIBILITY:
        	type = "visibility";
        	break;
        case URI_SEARCH_CONTACT:
        	type = "search_visibility";
        	break;
        case URI_CALL:
            type = "vnd.android.cursor.item/call";
            break;
        case URI_MAIL:
            type = "vnd.android.cursor.item/mail";
            break;  
        case URI_MAIL_ACCOUNT:
            type = "vnd.android.cursor.item/mail_account";
            break;   
        case URI_MAIL_ATTACH:
            type = "vnd.android.cursor.item/mail_attach";
            break;    
        case URI_MAIL_CONTACT:
            type = "vnd.android.cursor.item/mail_contact";
            break;          
        case URI_PMESSAGE:
            type = "vnd.android.cursor.dir/pmessage";
            break;
        case URI_MEDIAARTICLE:
            type = "vnd.android.cursor.dir/mediaarticle";
            break;
        case URI_MEDIABASIC:
            type = "vnd.android.cursor.dir/mediabasic";
            break;
        case URI_PCONVERSATION:
            type = "vnd.android.cursor.dir/pconversation";
            break;
        case URI_PCONTACT:
            type = "vnd.android.cursor.dir/pcontact";
            break;
        case URI_PCONVERSATION_PCONTACT:
            type = "vnd.android.cursor.dir/pconversationpcontact";
            break;
        case URI_PMENU:
            type = "vnd.android.cursor.dir/pmenu";
            break;
        case URI_PMENU_LIST:
            type = "vnd.android.cursor.dir/pmenulist";
            break;
        case URI_SEARCH:
            type = "vnd.android.cursor.dir/words";
            break;
        case URI_REMINDER:
            type = "reminder";
            break;   
        case URI_APPROVALMESSAGE:
            type = "vnd.android.cursor.dir/approvalmessage";
            break;   
        case URI_APPROVALCONVERSATION:
            type = "vnd.android.cursor.dir/approvalconversation";
            break;
        case URI_APPROVALCONVERSATION_PCONTACT:
            type = "vnd.android.cursor.dir/approvalconversationpcontact";
            break;
        case URI_TASK:
            type = "vnd.android.cursor.dir/task";
            break;
        case URI_TASK_ITEM:
            type = "vnd.android.cursor.item/task";
            break;
        case URI_TASKMESSAGE:
            type = "vnd.android.cursor.dir/taskmessage";
            break;
        case URI_TASKMESSAGE_ITEM:
            type = "vnd.android.cursor.item/taskmessage";
            break;
        case URI_TASKPUSHMESSAGE:
            type = "vnd.android.cursor.dir/taskpushmessage";
            break;
        case URI_TASKPUSHMESSAGE_ITEM:
            type = "vnd.android.cursor.item/taskpushmessage";
            break;
        case URI_NOTIFICATION:
            type = "vnd.android.cursor.dir/notification";
            break;
        case URI_APPROVAL:
            type = "vnd.android.cursor.dir/approval";
            break;
        }
        return type;
    }

    /**
     * The helper targets the database file named RcsContract.DB_PREFIX plus the user name, at
     * schema version 8. A null userName, or a provider that has not been created yet, returns
     * early and leaves any existing helper in place. Building the helper does not open the file:
     * SQLiteOpenHelper runs onCreate or onUpgrade on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public static void setupUser(String userName) {
        logger.d("Rcs Provider Try To Setup User ----------------------------> " + userName);
        if (userName == null) {
            logger.d("userName is null");
            return;
        }
        if (sContext == null) {
            return;
        }

        logger.d("Rcs Provider Setup User ----------------------------> " + userName);
        // A helper is built only when none exists or the name differs from the remembered one.
        // Example: setupUser("a") then setupUser("b") switches to DB_PREFIX + "b". A further
        // setupUser("b") keeps the current helper.
        if(mDbHelper == null || !userName.equals(sCurrentUserName))
        {
        	logger.d("reset database");
        	sCurrentUserName = userName;
            // SQLiteOpenHelper compares this version with the version stored in the file. A file
            // with a lower stored version goes through onUpgrade, which drops the listed tables
            // and recreates them empty.
            mDbHelper = new RcsDbHelper(sContext, RcsContract.DB_PREFIX + userName, null, 8);
        }
    }
    
    /**
     * This is the first link of the chain updateDatabase2, then 3, then 4, then 6, so one call
     * runs every later step as well. Each link calls setupUser when no helper exists. userName
     * must therefore be non-null and onCreate must already have run, or mDbHelper is still null
     * when getWritableDatabase is called.
     */
    public static void updateDatabase2(String userName)
    {
    	MyLogger.getLogger(RcsProvider.class.getName()).d("updateDatebase2");
    	if(mDbHelper == null)
		{
			MyLogger.getLogger(RcsProvider.class.getName()).d("mDbHelper is null");
			setupUser(userName);
		}
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	
    	// The push message table serves as the marker: when it is absent, the three task tables
    	// and the two unread-count triggers are created together. The task table made here has the
    	// older column set and no UNIQUE(_task_id). updateDatabase3, reached at the end of this
    	// method, adds the newer columns.
    	if(!tabIsExist(db, RcsContract.TaskPushMessage.TABLE_NAME))
        {
            db.execSQL("CREATE TABLE " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _author TEXT, _conversation_id INTEGER, _packet_id TEXT, _message_id LONG, _read INTEGER DEFAULT 0, _status INTEGER, _hide INTEGER, _time LONG DEFAULT 0, _sync INTEGER DEFAULT 0, _content TEXT, _content_type INTEGER DEFAULT 0, _executor TEXT, _emotion BLOB);");
            
            db.execSQL("CREATE TABLE " + RcsContract.Task.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _name TEXT, _members TEXT, _chairman TEXT NOT NULL, _news_content TEXT, _news_type INTEGER, _latest_news_author TEXT, _deadline LONG, _complete_time LONG DEFAULT 0, _complete INTEGER DEFAULT 0, _total_count INTEGER DEFAULT 0, _unread_count INTEGER DEFAULT 0, _create_time LONG DEFAULT 0, _modify_time LONG DEFAULT 0, _portrait BLOB);");
            
            db.execSQL("CREATE TABLE " + RcsContract.TaskMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _message_id LONG DEFAULT 0, _author TEXT, _packet_id TEXT, _content_type INTEGER NOT NULL, _content TEXT, _read INTEGER NOT NULL, _status INTEGER NOT NULL, _hide INTEGER DEFAULT 0, _send_recv INTEGER, _address TEXT, _time LONG NOT NULL, _sync INTEGER DEFAULT 0, _emotion BLOB,_original_pic TEXT, _thumbnail_pic TEXT, _audio_url TEXT, _audio_duration INTEGER, _pic_width INTEGER, _pic_height INTEGER, _trsfid TEXT);");
            
            // Both triggers count, for the affected _task_id, the push message rows whose _read is
            // 1, and store that count in the task row's _unread_count. So _read = 1 is the value
            // this count treats as unread. Example: push rows for task 42 with _read 1, 1 and 0
            // leave task 42 with _unread_count 2 after any insert, or _read update, for task 42.
            db.execSQL("CREATE TRIGGER update_task_unreadcount_after_update_taskpushmessage_read AFTER UPDATE OF _read ON "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " BEGIN    UPDATE " + RcsContract.Task.TABLE_NAME
                    + " SET _unread_count = (SELECT COUNT(" + RcsContract.TaskPushMessage.TABLE_NAME + "._id) FROM "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " WHERE " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._task_id = new._task_id AND " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._read = 1)  WHERE _task_id = new._task_id ;  END;");
            db.execSQL("CREATE TRIGGER update_task_unreadcount_after_insert_taskpushmessage AFTER INSERT ON "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " BEGIN  UPDATE " + RcsContract.Task.TABLE_NAME
                    + " SET _unread_count = (SELECT COUNT(" + RcsContract.TaskPushMessage.TABLE_NAME + "._id) FROM "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " WHERE " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._task_id = new._task_id AND " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._read = 1)  WHERE _task_id = new._task_id ;  END;");
        }
    	
    	updateDatabase3(userName);
    }
    
    /**
     * Second migration link. It removes the conversation rows of one fixed recipient id, drops two
     * obsolete triggers if present, and adds the newer task and message columns when they are
     * missing. It then continues with updateDatabase4.
     */
    public static void updateDatabase3(String userName)
    {
    	MyLogger.getLogger(RcsProvider.class.getName()).d("updateDatebase3");
    	if(mDbHelper == null)
		{
			MyLogger.getLogger(RcsProvider.class.getName()).d("mDbHelper is null");
			setupUser(userName);
		}
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// Runs on every call, not only once. Each conversation whose _recipient_id equals the
    	// fixed value is deleted. The delete_messages_after_delete_conversation trigger then
    	// removes that conversation's messages as well. updateDatabase5 inserts a conversation
    	// with this same recipient id.
    	String selection = "_recipient_id = ?";
    	String[] selectionArgs = new String[]{"10086"};
    	db.delete(RcsContract.Conversation.TABLE_NAME, selection, selectionArgs);
    	
    	// DROP TRIGGER IF EXISTS succeeds when the trigger is absent. The catch only logs other
    	// failures, so the column additions below still run.
    	try{
    		db.execSQL("DROP TRIGGER IF EXISTS update_conversation_first_rou_after_insert_taskpushmessage");
    		db.execSQL("DROP TRIGGER IF EXISTS update_conversation_first_rou_after_update_taskpushmessage");
    	}catch(Exception e)
    	{
    		logger.e("delete trigger failed");
    	}
    	
    	// One probe column guards the whole block. If _description is found, none of the eleven
    	// ALTER statements run, so these columns must stay together as a group. ADD appends each
    	// column at the end of the table, and existing rows take the stated default, or null where
    	// none is given.
    	if(!isExistField(db, RcsContract.Task.TABLE_NAME, "_description"))
    	{
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _description TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _type INTEGER DEFAULT 0");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _top INTEGER DEFAULT 0");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _hide INTEGER DEFAULT 0");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _news_status INTEGER");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra1 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra2 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra3 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra4 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Task.TABLE_NAME+" ADD _extra5 TEXT");
    	}
    	// Same single-probe pattern for the message table: the presence of _backup1 is taken to
    	// mean that all five backup columns exist.
    	if(!isExistField(db, RcsContract.Message.TABLE_NAME, "_backup1"))
    	{
    		db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _backup1 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _backup2 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _backup3 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _backup4 TEXT");
    		db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _backup5 TEXT");
    	}
    	
    	updateDatabase4(userName);
    }
    
    public static void updateDatabase4(String userName)
    {
    	MyLogger.getLogger(RcsProvider.class.getName()).d("updateDatebase4");
    	if(mDbHelper == null)
		{
			MyLogger.getLogger(RcsProvider.class.getName()).d("mDbHelper is null");
			setupUser(userName);
		}
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	// The reminder table is created only when it is missing; rows in an existing reminder
    	// table are left alone.
    	if(!tabIsExist(db, "reminder"))
        {
    		SdkLogger.Log("drop table reminder");
            db.execSQL("CREATE TABLE reminder(_id INTEGER PRIMARY KEY, _pa_uuid TEXT, _text TEXT, _type TEXT, alarm_uuid TEXT, _alarm_date TEXT, _alarm_time TEXT, _ahead_time INTEGER, _read INTEGER, _hasnotice INTEGER NOT NULL );");
        }
    	
    	// isExistField returns false for a table that does not exist. This branch therefore both
    	// creates a missing notification table and rebuilds one that lacks either _receive or
    	// _msg_id. A rebuild drops the old table, so every stored notification is lost.
    	if(!isExistField(db, "notification", "_receive") ||!isExistField(db, "notification", "_msg_id"))
    	{
    		SdkLogger.Log("drop table notification");
    		if (tabIsExist(db, "notification")) {
    			db.execSQL("DROP TABLE IF EXISTS notification;");
    		}
            db.execSQL("CREATE TABLE notification(_id INTEGER PRIMARY KEY, _creat_time TEXT, _title TEXT, _pic_url TEXT, _msg_id TEXT, _read INTEGER DEFAULT 0, _receive INTEGER DEFAULT 0, _content TEXT);");
    	}
    	
    	updateDatabase6(userName);
    }
    /**
     * Inserts one conversation row with the fixed recipient id also used by updateDatabase3, the
     * type RcsContract.Conversation.TYPE_MEETING_ASSISTANT, fixed display text and a _date from
     * MsgUtil.getCurrentTime. Unlike the other migration methods it does not call setupUser, so
     * mDbHelper must already be set. The insert is unconditional, so each call adds another row,
     * and it bypasses the provider, so no observer is notified.
     */
    public static void updateDatabase5(String userName)
    {
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put("_recipient_id", "10086");
    	cv.put("_type", RcsContract.Conversation.TYPE_MEETING_ASSISTANT);
    	cv.put("_top", "12121");
    	cv.put("_hide", "0");
    	cv.put("_msg_content_type", "0");
    	cv.put("_msg_content", "会议助理");
    	cv.put("_msg_status", "2");
    	cv.put("_msg_send_recv", "0");
    	cv.put("_date", MsgUtil.getCurrentTime());
    	db.insert(RcsContract.Conversation.TABLE_NAME, null, cv);
    	
    }
    /**
     * Final link of the migration chain. It creates the approval table, keyed by the text column
     * _leave_id, only when the table is missing. Rows already stored are never touched.
     */
    public static void updateDatabase6(String userName)
    {
    	
    	MyLogger.getLogger(RcsProvider.class.getName()).d("updateDatebase");
    	if(mDbHelper == null)
		{
			MyLogger.getLogger(RcsProvider.class.getName()).d("mDbHelper is null");
			setupUser(userName);
		}

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!tabIsExist(db, "approval"))
        {
        	db.execSQL("CREATE TABLE IF NOT EXISTS approval(_leave_id TEXT PRIMARY KEY, _leave_type TEXT, _leave_reason TEXT, _apply_id TEXT, _apply_name TEXT, _approve_id TEXT, _approve_name TEXT, _approve_status TEXT, _approve_type TEXT, _duration TEXT, _start_time TEXT, _apply_time TEXT, _approve_advice TEXT, _content TEXT, _title TEXT, _creat_time TEXT, _read INTEGER DEFAULT 0, _receive INTEGER DEFAULT 0, _end_time TEXT);");
        }
    }
    
    /**
     * Runs separately from the numbered chain. The mail attachment table marks the newer mail
     * schema. When it is missing, the mail table is dropped and recreated, every mail account row
     * is deleted while the account table itself stays, and the attachment table is created. A
     * database without the attachment table therefore loses all stored mail and accounts here.
     */
    public static void updateMailDatabase(String userName)
    {
    	
    	MyLogger.getLogger(RcsProvider.class.getName()).d("updateDatebase");
    	if(mDbHelper == null)
		{
			MyLogger.getLogger(RcsProvider.class.getName()).d("mDbHelper is null");
			setupUser(userName);
		}

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!tabIsExist(db, RcsContract.MailAttach.TABLE_NAME))
        {
        	MyLogger.getLogger(RcsProvider.class.getName()).d("update RcsContract.MailAttach.TABLE_NAME");
        	db.execSQL("DROP TABLE IF EXISTS "+RcsContract.Mail.TABLE_NAME+";");
            
            db.execSQL("DELETE FROM "+RcsContract.MailAccount.TABLE_NAME+";");
            
            db.execSQL("CREATE TABLE " + RcsContract.Mail.TABLE_NAME
                    +" (mailLocalId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "mailRemoteId TEXT,"
                    + "mailUid TEXT,"
                    + "mailMessageID TEXT,"  
                    + "mailType INTEGER,"
                    + "isRead INTEGER,"
                    + "isStar INTEGER,"
                    + "isReplied INTEGER,"
                    + "isForwarded INTEGER,"//Fwd
                    + "isDelete INTEGER,"
                    + "isLocal INTEGER,"
                    + "isReceived INTEGER," //接收
                    + "mailFrom TEXT,"
                    + "mailTo TEXT,"
                    + "cc TEXT,"
                    + "subject TEXT,"
                    + "textbody TEXT,"
                    + "htmlbody TEXT,"
                    + "attachPath TEXT,"
                    + "attachSize TEXT,"
                    + "attachflag INTEGER,"
                    + "time TEXT, "
                    + "bodySummary TEXT, "
                    + "mailState INTEGER);");     //状态机 
            db.execSQL("CREATE TABLE " + RcsContract.MailAttach.TABLE_NAME
                    +" (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "mail_id TEXT,"
                    + "name TEXT,"
                    + "path TEXT,"
                    + "size INTEGER);");
        }
    	
        // The mail contact table is checked on its own. A database that already had the attachment
        // table but not this one still gets it, and existing rows are kept.
        if(!tabIsExist(db, RcsContract.MailContact.TABLE_NAME))
        {
        	MyLogger.getLogger(RcsProvider.class.getName()).d("update RcsContract.mailcontact");
            db.execSQL("CREATE TABLE IF NOT EXISTS "+RcsContract.MailContact.TABLE_NAME 
            		+" (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    +"mail_name TEXT,"
                    +"mail_address TEXT"
            		+");");
        }
    }
    
    /**
     * onCreate's local_lookup definition has no column whose name contains "position". So a fresh
     * database takes this branch too, and position is added to it here, after creation.
     */
    public static void updateDatabase(String userName)
    {
        if (mDbHelper == null) {
            setupUser(userName);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!isExistField(db, "local_lookup", "position"))
        {
        	db.execSQL("ALTER TABLE local_lookup ADD position TEXT");
        }
    }
    /**
     * onCreate already defines _scale and _thumb_url for the message table. Only files created
     * before those columns existed take this branch, and both columns are added together.
     */
    public static void updateMessageDatabase(String userName)
    {
        if (mDbHelper == null) {
            setupUser(userName);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if(!isExistField(db, RcsContract.Message.TABLE_NAME, "_scale"))
        {
        	db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _scale TEXT");
        	db.execSQL("ALTER TABLE "+RcsContract.Message.TABLE_NAME+" ADD _thumb_url TEXT");
        }
    }
    
    
    /**
     * Counts the sqlite_master rows of type 'table' that carry the trimmed name. Views, indexes
     * and triggers of that name do not count. Virtual FTS tables are recorded with type 'table'
     * and do count. A null name returns false, and so does a query that throws, after the
     * exception is logged.
     */
    public static boolean tabIsExist(SQLiteDatabase db,String tabName) {
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        try
        {
        	String sql ="select count(*) as c from sqlite_master where type ='table' and name = ?";
	        // The name is bound to the ? placeholder rather than pasted into the SQL, so it needs
	        // no quoting.
	        Cursor cursor = db.rawQuery(sql, new String[]{tabName.trim()});
	        if (cursor.moveToNext()) {
	            int count = cursor.getInt(0);
	            if (count > 0) {
	                result = true;
	            }
	        }
	        cursor.close();
        }catch (Exception ex)
	    {
	    	SdkLogger.Log(ex.toString());
	    }
             
        return result;
    }    

    /**
     * 是否需要更新通讯录表结构
     */
    public static boolean isNeedUpdateContactTable(String userName)
    {
    	// setupUser runs unconditionally, so a call with a different user name also switches the
    	// shared helper to that user's database. The contact table counts as current only when its
    	// CREATE text contains both "pinyin" and "visibility".
    	setupUser(userName);
    	SQLiteDatabase db = mDbHelper.getWritableDatabase();
    	boolean needUpdate = false;
    	if(isExistField(db, "contact", "pinyin")&&isExistField(db, "contact", "visibility")){
    		needUpdate = false;
    	}else{
    		try{
    		// Dropping the table discards every stored contact. The table is recreated empty, and
    		// the updatetime setting is put back to the same "0" that onCreate seeds, through the
    		// application's content resolver.
    		db.execSQL("DROP TABLE IF EXISTS contact;");
    		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY,name TEXT,emailaddress TEXT,telephonenum TEXT,imacct TEXT,fixedtelephone TEXT,position_name TEXT,short_num TEXT,uid TEXT,sort_key TEXT,position TEXT,visibility INTEGER DEFAULT 1 ,imag_path TEXT,weight INTEGER NOT NULL DEFAULT 0 ,organization TEXT,organiztion_name TEXT,pinyin TEXT,pinyin_head TEXT,sort_num INTEGER NOT NULL DEFAULT 0);");
			ContentValues insertValues = new ContentValues();
			insertValues.put("param_value", "0");
			String selection = "(param_key='updatetime')";
			RCSApp.getInstance().getContentResolver().update(RcsContract.Contact2.SETTING_URI, insertValues, selection, null);
    		}catch (Exception ex)
		    {
		    	MyLogger.getLogger("all").e("", ex);
		    }
    		// needUpdate becomes true whenever the probe columns were missing, even if the drop,
    		// the create or the settings reset threw and was only logged.
    		needUpdate = true;
    	}
    	return needUpdate;
    }
    
    /**
     * check the field is exist in the table of all tables
     * 
     * @param db
     *            the database in operation
     * @param strTableName
     *            the table you want check
     * @param strFieldName
     *            the field in the table you want to check
     * @return true if exist, false otherwise
     */
    private static boolean isExistField(SQLiteDatabase db, String strTableName,
            String strFieldName) {
        Cursor c = null;
        StringBuilder sb = new StringBuilder();
        // The filter is name = 'table' AND sql LIKE '%field%' against sqlite_master, which is a
        // substring test on the stored CREATE statement. Example: probing "_type" on a table whose
        // only such column is _content_type returns true. ALTER TABLE ADD COLUMN rewrites the
        // stored statement, so columns added by the migration methods are found as well.
        sb.append("name = '").append(strTableName).append("' AND sql LIKE '%")
                .append(strFieldName).append("%'");

        boolean result = false;
        try {
            // The loop body runs exactly once and ends in break. Any exception leaves result
            // false, and the finally block closes the cursor on every path.
            while (true) {
                c = db.query("sqlite_master", null, sb.toString(), null, null,
                        null, null);
                SdkLogger.Log("tableName " + strTableName + " strFileName "
                        + strFieldName + " curusr cnt " + c.getCount());
                if (c.getCount() > 0) {
                    result = true;
                }
                break;
            }
        } catch (Exception e) {
        	MyLogger.getLogger("all").e("", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Closes the helper and clears both it and the remembered user name. Provider calls then
     * return null, 0 or -1 until setupUser runs again, and that next setupUser builds a new helper
     * even for the same name.
     */
    public static void close() {

        logger.e("RCSProvider execute db.close!!");
        sCurrentUserName = null;
    	if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * No database is opened here because the file depends on the user passed to setupUser. This
     * method only keeps the context, and returning true reports a successful load to the platform.
     */
    @Override
    public boolean onCreate() {
        sContext = getContext();
        return true;
    }

    /**
     * Returns null when no helper exists. Otherwise the switch picks either a table for
     * SQLiteQueryBuilder, with an _id filter for id codes, or a fixed SQL statement for the two
     * search codes. It also decides whether the cursor observes a URI. An unmatched URI throws
     * IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        if (mDbHelper == null) {
            return cursor;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        boolean needRegisterNotify = false;
        // notifyUri defaults to the request URI. The four task message codes replace it with
        // Task.CONTENT_URI, the same URI that writes to those tables notify. Cursors over task
        // messages therefore refresh on any task-related change.
        Uri notifyUri = uri;
        String rawSql = "";
        boolean useRawSql = false;
        
        switch (sUriMatcher.match(uri)) {
        case URI_RECIPIENT:
            qb.setTables(RcsContract.Recipient.TABLE_NAME);
            break;

        case URI_RECIPIENT_ITEM:
            qb.setTables(RcsContract.Recipient.TABLE_NAME);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            break;

        case URI_CONVERSATION:
            qb.setTables(RcsContract.Conversation.TABLE_NAME);
            // Conversation and message cursors observe their request URI. Writes to either table
            // notify both Conversation.CONTENT_URI and Message.CONTENT_URI, because the message
            // triggers also rewrite conversation rows.
            needRegisterNotify = true;
            break;

        // appendWhere puts the id condition first, and SQLiteQueryBuilder joins the caller's
        // selection to it with AND. Example: conversation/7 with selection "_hide=0" queries WHERE
        // (_id=7) AND (_hide=0).
        case URI_CONVERSATION_ITEM:
            qb.setTables(RcsContract.Conversation.TABLE_NAME);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            needRegisterNotify = true;
            break;

        case URI_MESSAGE:
            qb.setTables(RcsContract.Message.TABLE_NAME);
            needRegisterNotify = true;
            break;

        case URI_MESSAGE_ITEM:
            qb.setTables(RcsContract.Message.TABLE_NAME);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            needRegisterNotify = true;
            break;

        case URI_GROUP:
            qb.setTables(RcsContract.Group.TABLE_NAME);
            break;

        case URI_GROUP_ITEM:
            qb.setTables(RcsContract.Group.TABLE_NAME);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            break;

        case URI_CONTACT_LOCAL_LOOKUP:
            qb.setTables("local_lookup");
            break;
        case URI_CONTACT_COLLECT:
            qb.setTables("contact_collect");
            break;
        case URI_CONTACT_LOOKUP:
            qb.setTables("lookup");
            break;
        case URI_CONTACT:
            qb.setTables("contact");
            break;
        case URI_CONTACT_SETTING:
            qb.setTables("setting");
            break;
        case URI_CONTACT_ORGANIZATION:
            qb.setTables("organiztions");
            break;
        case URI_CONTACT_VISIBILITY:
            qb.setTables("visibility");
            break;
        case URI_SEARCH_CONTACT:
        	// A raw join of contact with visibility on the organization id. A contact is kept when
        	// its position text equals one of three literal values and the matching permission
        	// holds: leader_visibility for the first value, staff_visibility for the second, and
        	// the second bound argument for the third. The caller's projection, selection,
        	// arguments and sortOrder play no part in this query.
        	rawSql = "SELECT * FROM contact,visibility "
        			+ "WHERE contact.organization=visibility.organization_id "
        			+ "AND contact.organization=? "
        					+ "AND ((contact.position='领导' AND visibility.leader_visibility=1) "
        					+ "OR (contact.position='员工' AND visibility.staff_visibility=1) "
        					+ "OR (contact.position='公司领导' AND ?=1))";
        	useRawSql = true;
        	// orgId and leaderVisibility are read from the URI's query string and fill the two
        	// placeholders in that order, replacing any selectionArgs the caller passed.
        	String organId = uri.getQueryParameter("orgId");
        	String lvs = uri.getQueryParameter("leaderVisibility");
        	selectionArgs = new String[2];
        	selectionArgs[0] = organId;
        	selectionArgs[1] = lvs;
        	break;
        case URI_CALL:
            qb.setTables(RcsContract.Call.TABLE_NAME);
            break;

        case URI_MAIL:
            qb.setTables(RcsContract.Mail.TABLE_NAME);
            break;   
            
        case URI_MAIL_ACCOUNT:
            qb.setTables(RcsContract.MailAccount.TABLE_NAME);
            break;

        case URI_MAIL_ATTACH:
            qb.setTables(RcsContract.MailAttach.TABLE_NAME);
            break;
        
        case URI_MAIL_CONTACT:
            qb.setTables(RcsContract.MailContact.TABLE_NAME);
            break;   
        case URI_PMESSAGE:
            qb.setTables(RcsContract.PMessage.TABLE_NAME);
            break;
        case URI_PCONVERSATION:
            qb.setTables(RcsContract.PConversation.TABLE_NAME);
            break;
        case URI_PCONTACT:
            qb.setTables(RcsContract.PContact.TABLE_NAME);
            break;
        case URI_PCONVERSATION_PCONTACT:
            qb.setTables(RcsContract.PConversationContact.TABLE_NAME);
            break;
        case URI_MEDIAARTICLE:
            qb.setTables(RcsContract.MediaArticle.TABLE_NAME);
            break;
        case URI_MEDIABASIC:
            qb.setTables(RcsContract.MediaBasic.TABLE_NAME);
            break;
        case URI_PMENU:
            qb.setTables(RcsContract.PMenu.TABLE_NAME);
            break;
        case URI_PMENU_LIST:
            qb.setTables(RcsContract.PSubMenuList.TABLE_NAME);
            break;
        case URI_SEARCH:
        	// The pattern parameter goes through insertSegmentation so its spacing matches the
        	// index_text that insert stores. It is then wrapped in % wildcards as the single bound
        	// argument. Example: the pattern 中文 is bound as "%中 文%".
        	useRawSql = true;
        	rawSql = RcsContract.Words.MESSAGE_QUERY;
        	String key = uri.getQueryParameter("pattern");
        	key = insertSegmentation(key, " ");
        	selectionArgs = new String[]{"%"+key+"%"};
            break;
            
        case URI_REMINDER:
            qb.setTables("reminder");
            break;

        case URI_APPROVALMESSAGE:
            qb.setTables(RcsContract.ApprovalMessage.TABLE_NAME);
            break;
        case URI_APPROVALCONVERSATION:
            qb.setTables(RcsContract.ApprovalConversation.TABLE_NAME);
            break;
        case URI_APPROVALCONVERSATION_PCONTACT:
            qb.setTables(RcsContract.ApprovalConversationContact.TABLE_NAME);
            break;
            
        case URI_TASK:
            qb.setTables(RcsContract.Task.TABLE_NAME);
            needRegisterNotify = true;
            break;
        case URI_TASK_ITEM:
            qb.setTables(RcsContract.Task.TABLE_NAME);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            needRegisterNotify = true;
            break;
        case URI_TASKMESSAGE:
            qb.setTables(RcsContract.TaskMessage.TABLE_NAME);
            needRegisterNotify = true;
            notifyUri = RcsContract.Task.CONTENT_URI;
            break;
        case URI_TASKMESSAGE_ITEM:
            qb.setTables(RcsContract.TaskMessage.TABLE_NAME);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            needRegisterNotify = true;
            notifyUri = RcsContract.Task.CONTENT_URI;
            break;
        case URI_TASKPUSHMESSAGE:
            qb.setTables(RcsContract.TaskPushMessage.TABLE_NAME);
            needRegisterNotify = true;
            notifyUri = RcsContract.Task.CONTENT_URI;
            break;
        case URI_TASKPUSHMESSAGE_ITEM:
            qb.setTables(RcsContract.TaskPushMessage.TABLE_NAME);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            needRegisterNotify = true;
            notifyUri = RcsContract.Task.CONTENT_URI;
            break;
        case URI_NOTIFICATION:
            qb.setTables("notification");
            needRegisterNotify = true;
            break;
        case URI_APPROVAL:
            qb.setTables("approval");
            needRegisterNotify = true;
            break;
            
        default:
            throw new IllegalArgumentException("Query unknown uri: " + uri);
        }
        
        // Only the builder path uses projection, selection and sortOrder. The raw statements take
        // nothing from the caller except, for the word search, the arguments built above.
        if(useRawSql)
        {
        	cursor = mDbHelper.getReadableDatabase().rawQuery(rawSql, selectionArgs);
        }
        else
        {
	        // groupBy and having are null here. The builder combines the table, any appended _id
	        // filter and the caller's selection into one statement.
	        cursor = qb.query(mDbHelper.getReadableDatabase(), projection,
	                selection, selectionArgs, null, null, sortOrder);
        }
        
        // setNotificationUri makes the cursor's observers fire when notifyChange is called for
        // notifyUri. Cursors from the codes that leave the flag false get no notification URI from
        // this provider.
        if (needRegisterNotify) {
            cursor.setNotificationUri(sContext.getContentResolver(), notifyUri);
        }

        return cursor;
    }

    /**
     * Runs caller-built SQL on the readable database with no bound arguments. It returns null when
     * no user database is open, and the caller is responsible for closing the returned cursor.
     */
    public static Cursor rawQuery(String selection) {
        if (mDbHelper != null)
            return mDbHelper.getReadableDatabase().rawQuery(selection, null);
        return null;
    }

    /**
     * Inserts one row into the table chosen by the URI and returns that table's content URI with
     * the new row id appended. Only collection codes are handled: id codes, the two views and both
     * search codes reach default and throw. db.insert reports a rejected row, such as a NOT NULL
     * or UNIQUE violation, as -1, so such a call returns a URI ending in -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (mDbHelper == null) {
            return null;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = -1L;
        Uri newUri = null;
        boolean needRegisterNotify = false;
        switch (sUriMatcher.match(uri)) {
        case URI_RECIPIENT:
            rowId = db.insert(RcsContract.Recipient.TABLE_NAME, null,
                    contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Recipient.CONTENT_URI, rowId);
            break;

        case URI_CONVERSATION:
            rowId = db.insert(RcsContract.Conversation.TABLE_NAME, null,
                    contentValues); 
            newUri = ContentUris.withAppendedId(
                    RcsContract.Conversation.CONTENT_URI, rowId);
            needRegisterNotify = true;
            break;

        case URI_MESSAGE:
            rowId = db.insert(RcsContract.Message.TABLE_NAME, null,
                    contentValues);
            // _content_type must be present in the values. getAsInteger returns null when the key
            // is missing, and unboxing that null into an int throws NullPointerException after the
            // message row has already been stored.
            int type = contentValues.getAsInteger("_content_type");
            // 文本消息写入搜索表
            if( type == RcsContract.Message.TYPE_TEXT)
            {
            	// The words row reuses the message row id as both its _id and its source_id.
            	// table_to_use 1 is the value sms_words_delete matches, so this row is removed
            	// when its message is deleted. index_text holds the content spaced by
            	// insertSegmentation, the same preparation URI_SEARCH applies to its pattern.
            	ContentValues cv = new ContentValues();
            	cv.put("_id", rowId);
            	String key = contentValues.getAsString("_content");
            	cv.put("index_text", insertSegmentation(key, " "));
            	cv.put("source_id", rowId);
            	cv.put("table_to_use", 1);
            	db.insert(RcsContract.Words.TABLE_NAME, "index_text", cv);
            }
            newUri = ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, rowId);
            needRegisterNotify = true;
            break;

        case URI_GROUP:
            rowId = db.insert(RcsContract.Group.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Group.CONTENT_URI, rowId);
            break;
        case URI_CONTACT_LOCAL_LOOKUP:
            rowId = db.insert("local_lookup", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.LOCAL_LOOKUP_URI, rowId);
            break;
        case URI_CONTACT_COLLECT:
            rowId = db.insert("contact_collect", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.CONTACT_URI_COLLECT, rowId);
            break;
        case URI_CONTACT_LOOKUP:
            rowId = db.insert("lookup", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.LOOKUP_URI, rowId);
            break;
        case URI_CONTACT:
            rowId = db.insert("contact", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.CONTACT_URI, rowId);
            break;
        case URI_CONTACT_SETTING:
            rowId = db.insert("setting", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.SETTING_URI, rowId);
            break;
        case URI_CONTACT_ORGANIZATION:
            rowId = db.insert("organiztions", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.ORGANIZATION_URI, rowId);
            break;
        case URI_CONTACT_VISIBILITY:   
        	rowId = db.insert("visibility", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Contact2.VISIBILITY_URI, rowId);
            break;
        case URI_CALL:
            rowId = db.insert(RcsContract.Call.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Call.CONTENT_URI, rowId);
            break;

        case URI_MAIL:
            rowId = db.insert(RcsContract.Mail.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Mail.CONTENT_URI, rowId);
            break;            

        case URI_MAIL_ACCOUNT:
            rowId = db.insert(RcsContract.MailAccount.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.MailAccount.CONTENT_URI, rowId);
            break; 
        case URI_MAIL_ATTACH:
            rowId = db.insert(RcsContract.MailAttach.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.MailAttach.CONTENT_URI, rowId);
            break;
        case URI_MAIL_CONTACT:
            rowId = db.insert(RcsContract.MailContact.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.MailContact.CONTENT_URI, rowId);
            break;      
        case URI_PMESSAGE:
            rowId = db.insert(RcsContract.PMessage.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.PMessage.CONTENT_URI, rowId);
            break;
        case URI_PCONVERSATION:
            rowId = db.insert(RcsContract.PConversation.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.PConversation.CONTENT_URI, rowId);
            break;
        case URI_PCONTACT:
            rowId = db.insert(RcsContract.PContact.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.PContact.CONTENT_URI, rowId);
            break;
        case URI_MEDIAARTICLE:
            rowId = db.insert(RcsContract.MediaArticle.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.MediaArticle.CONTENT_URI, rowId);
            break;
        case URI_MEDIABASIC:
            rowId = db.insert(RcsContract.MediaBasic.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.MediaBasic.CONTENT_URI, rowId);
            break;
        case URI_PMENU:
            rowId = db.insert(RcsContract.PMenu.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.PMenu.CONTENT_URI, rowId);
            break;
        case URI_PMENU_LIST:
            rowId = db.insert(RcsContract.PSubMenuList.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.PSubMenuList.CONTENT_URI, rowId);
            break;
        case URI_REMINDER:
            rowId = db.insert("reminder", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Reminder.CONTENT_URI, rowId);
            break;
            
        case URI_APPROVALMESSAGE:
            rowId = db.insert(RcsContract.ApprovalMessage.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.ApprovalMessage.CONTENT_URI, rowId);
            break;
        case URI_APPROVALCONVERSATION:
            rowId = db.insert(RcsContract.ApprovalConversation.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.ApprovalConversation.CONTENT_URI, rowId);
            break;
            
        case URI_TASK:
            rowId = db.insert(RcsContract.Task.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Task.CONTENT_URI, rowId);
            // Task table writes notify Task.CONTENT_URI directly. Task cursors observe that URI,
            // and so, through notifyUri in query, do task message and push message cursors.
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKMESSAGE:
            rowId = db.insert(RcsContract.TaskMessage.TABLE_NAME, null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.TaskMessage.CONTENT_URI, rowId);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKPUSHMESSAGE:
        	// If anything inside the try throws, newUri stays null and the change is still
        	// announced. The insert trigger on this table refreshes the owning task's
        	// _unread_count as part of the same insert.
        	try {
        		rowId = db.insert(RcsContract.TaskPushMessage.TABLE_NAME, null, contentValues);
			    newUri = ContentUris.withAppendedId(
			            RcsContract.TaskPushMessage.CONTENT_URI, rowId);
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
			}
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
            
        case URI_NOTIFICATION:
            rowId = db.insert("notification", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Notification.CONTENT_URI, rowId);
            // Notification and approval writes notify their own content URI. Cursors queried
            // through that URI observe it, because their query branches set needRegisterNotify.
            sContext.getContentResolver().notifyChange(RcsContract.Notification.CONTENT_URI, null);
            break;
            
        case URI_APPROVAL:
            rowId = db.insert("approval", null, contentValues);
            newUri = ContentUris.withAppendedId(
                    RcsContract.Approval.CONTENT_URI, rowId);
            sContext.getContentResolver().notifyChange(RcsContract.Approval.CONTENT_URI, null);
            break;
        default:
            throw new IllegalArgumentException("Insert unknown uri: " + uri);

        }

        // Conversation and message inserts notify both URIs because a message insert fires
        // update_conversation_after_insert_message. That trigger copies the new message's time,
        // content, type, status and direction into its conversation, then recounts _total_count
        // and the unhidden messages with _read = 1 into _unread_count.
        if (needRegisterNotify) {
            sContext.getContentResolver().notifyChange(
                    RcsContract.Conversation.CONTENT_URI, null);
            sContext.getContentResolver().notifyChange(
                    RcsContract.Message.CONTENT_URI, null);
        }

        return newUri;
    }

    /**
     * Deletes rows from the table chosen by the URI and returns the count from
     * SQLiteDatabase.delete. Collection codes pass the caller's selection straight through, so a
     * null selection empties that table. Triggers created in the helper cascade some deletes into
     * other tables, and those rows are not included in the returned count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if (mDbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        StringBuilder sb = new StringBuilder();
        boolean needRegisterNotify = false;
        
        switch (sUriMatcher.match(uri)) {
        case URI_MEDIAARTICLE:
            count = db.delete(RcsContract.MediaArticle.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_MEDIABASIC:
            count = db.delete(RcsContract.MediaBasic.TABLE_NAME, selection,
                    selectionArgs);
            break;
        // Deleting a menu row fires delete_psubmenulist_after_delete_pmenu, which removes every
        // submenu row whose _menu_id equals the deleted menu's _id.
        case URI_PMENU:
            count = db.delete(RcsContract.PMenu.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_PMENU_LIST:
            count = db.delete(RcsContract.PSubMenuList.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_REMINDER:
            count = db.delete("reminder", selection,
                    selectionArgs);
            break;
        case URI_RECIPIENT:
            count = db.delete(RcsContract.Recipient.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_RECIPIENT_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.Recipient.TABLE_NAME, sb.toString(),
                    selectionArgs);
            break;

        // A conversation delete fires delete_messages_after_delete_conversation, which removes
        // that conversation's messages. Each removed message then fires sms_words_delete for its
        // words row.
        case URI_CONVERSATION:
            count = db.delete(RcsContract.Conversation.TABLE_NAME, selection,
                    selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_CONVERSATION_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.Conversation.TABLE_NAME, sb.toString(),
                    selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_MESSAGE:
            count = db.delete(RcsContract.Message.TABLE_NAME, selection,
                    selectionArgs);
            needRegisterNotify = true;
            break;

        // The id from the path comes first, and any caller selection is wrapped in parentheses
        // after AND so an OR inside it cannot widen the match. Example: message/9 with selection
        // "_read=1 OR _hide=1" deletes where _id=9 AND (_read=1 OR _hide=1). The same construction
        // appears in every id branch of delete and update.
        case URI_MESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.Message.TABLE_NAME, sb.toString(),
                    selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_GROUP:
            count = db.delete(RcsContract.Group.TABLE_NAME, selection,
                    selectionArgs);
            break;

        case URI_GROUP_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.Group.TABLE_NAME, sb.toString(),
                    selectionArgs);
            break;

        case URI_CONTACT_LOCAL_LOOKUP:
            count = db.delete("local_lookup", selection,
                    selectionArgs);
            break;
        case URI_CONTACT_COLLECT:
            count = db.delete("contact_collect", selection,
                    selectionArgs);
            break;
            
        case URI_CONTACT_LOOKUP:
            count = db.delete("lookup", selection,
                    selectionArgs);
            break;
        case URI_CONTACT:
            count = db.delete("contact", selection,
                    selectionArgs);
            break;
        case URI_CONTACT_SETTING:
            count = db.delete("setting", selection,
                    selectionArgs);
            break;
        case URI_CONTACT_ORGANIZATION:
            count = db.delete("organiztions", selection,
                    selectionArgs);
            break;
        case URI_CONTACT_VISIBILITY:
        	count = db.delete("visibility", selection,
        			selectionArgs);
        	break;
        case URI_CALL:
            count = db.delete(RcsContract.Call.TABLE_NAME, selection,
                    selectionArgs);
            break;

        case URI_MAIL:
            count = db.delete(RcsContract.Mail.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_MAIL_ACCOUNT:
            count = db.delete(RcsContract.MailAccount.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_MAIL_ATTACH:
            count = db.delete(RcsContract.MailAttach.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_MAIL_CONTACT:
            count = db.delete(RcsContract.MailContact.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_PMESSAGE:
            count = db.delete(RcsContract.PMessage.TABLE_NAME, selection,
                    selectionArgs);
            break;
        // Deleting rows here fires delete_pmessages_after_delete_pconversation, which removes the
        // PMessage rows sharing the deleted row's _pa_uuid. Each removed message in turn clears
        // its media rows.
        case URI_PCONVERSATION:
            count = db.delete(RcsContract.PConversation.TABLE_NAME, selection,
                    selectionArgs);
            break;
        // A PContact delete fires delete_pmessages_after_delete_pcontact. That trigger removes the
        // PConversation, PMenu and ApprovalConversation rows with the same _pa_uuid, and each of
        // those deletes fires its own cascade to messages, submenus and media.
        case URI_PCONTACT:
            count = db.delete(RcsContract.PContact.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_APPROVALMESSAGE:
            count = db.delete(RcsContract.ApprovalMessage.TABLE_NAME, selection,
                    selectionArgs);
            break;
        // Deleting an approval conversation fires the trigger that removes ApprovalMessage rows
        // sharing its _pa_uuid.
        case URI_APPROVALCONVERSATION:
            count = db.delete(RcsContract.ApprovalConversation.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case URI_TASK:
            count = db.delete(RcsContract.Task.TABLE_NAME, selection,
                    selectionArgs);
            // Every task-related delete, bare or by id, notifies Task.CONTENT_URI, the single URI
            // that all task cursors observe.
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASK_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.Task.TABLE_NAME, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKMESSAGE:
            count = db.delete(RcsContract.TaskMessage.TABLE_NAME, selection,
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKMESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.TaskMessage.TABLE_NAME, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKPUSHMESSAGE:
            count = db.delete(RcsContract.TaskPushMessage.TABLE_NAME, selection,
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKPUSHMESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.delete(RcsContract.TaskPushMessage.TABLE_NAME, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_NOTIFICATION:
            count = db.delete("notification", selection,
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Notification.CONTENT_URI, null);
            break;
        case URI_APPROVAL:
            count = db.delete("approval", selection,
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Approval.CONTENT_URI, null);
            break;
        default:
            throw new IllegalArgumentException("Delete unknown uri: " + uri);

        }

        if (needRegisterNotify) {
            sContext.getContentResolver().notifyChange(
                    RcsContract.Conversation.CONTENT_URI, null);
            sContext.getContentResolver().notifyChange(
                    RcsContract.Message.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Updates rows in the table chosen by the URI and returns the count from
     * SQLiteDatabase.update. Coverage differs from delete: the two media tables, the two views and
     * both search codes are not handled here and throw. A null selection on a collection code
     * updates every row of the table.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
    	
        if (mDbHelper == null) {
            return 0;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        StringBuilder sb = new StringBuilder();
        boolean needRegisterNotify = false;
        switch (sUriMatcher.match(uri)) {
        case URI_REMINDER:
            count = db.update("reminder", contentValues, selection, selectionArgs);
            break;
        case URI_PMENU:
            count = db.update(RcsContract.PMenu.TABLE_NAME, contentValues, selection, selectionArgs);
            break;
        case URI_PMENU_LIST:
            count = db.update(RcsContract.PSubMenuList.TABLE_NAME, contentValues, selection, selectionArgs);
            break;
        case URI_RECIPIENT:
            count = db.update(RcsContract.Recipient.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;

        case URI_RECIPIENT_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.Recipient.TABLE_NAME, contentValues,
                    sb.toString(), selectionArgs);
            break;

        // Writing _unread_count fires update_message_after_update_conversation_unread_zero, which
        // sets _read to 0 on every message of that conversation when the new count is 0. Example:
        // setting _unread_count = 0 on conversation 3 gives every message with _conversation_id 3
        // a _read of 0.
        case URI_CONVERSATION:
            count = db.update(RcsContract.Conversation.TABLE_NAME,
                    contentValues, selection, selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_CONVERSATION_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.Conversation.TABLE_NAME,
                    contentValues, sb.toString(), selectionArgs);
            needRegisterNotify = true;
            break;

        // Changing _status fires the trigger that copies the status of the conversation's newest
        // message, ordered by _time, into its _msg_status. No trigger reacts to a message's _read
        // changing, so the conversation counts are recomputed only on message insert.
        case URI_MESSAGE:
            count = db.update(RcsContract.Message.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_MESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.Message.TABLE_NAME, contentValues,
                    sb.toString(), selectionArgs);
            needRegisterNotify = true;
            break;

        case URI_GROUP:
            count = db.update(RcsContract.Group.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;

        case URI_GROUP_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.Group.TABLE_NAME, contentValues,
                    sb.toString(), selectionArgs);
            break;

        case URI_CONTACT_LOCAL_LOOKUP:
            count = db.update("local_lookup", contentValues,
                    selection, selectionArgs);
            break;
        case URI_CONTACT_COLLECT:
            count = db.update("contact_collect", contentValues,
                    selection, selectionArgs);
            break;
            
        case URI_CONTACT_LOOKUP:
            count = db.update("lookup", contentValues,
                    selection, selectionArgs);
            break;
        case URI_CONTACT:
            count = db.update("contact", contentValues,
                    selection, selectionArgs);
            break;
        case URI_CONTACT_SETTING:
            count = db.update("setting", contentValues,
                    selection, selectionArgs);
            break;
        case URI_CONTACT_ORGANIZATION:
            count = db.update("organiztions", contentValues,
                    selection, selectionArgs);
            break;
        case URI_CONTACT_VISIBILITY:
        	count = db.update("visibility", contentValues,
        			selection, selectionArgs);
            break;
        case URI_CALL:
            count = db.update(RcsContract.Call.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;

        case URI_MAIL:
            count = db.update(RcsContract.Mail.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break; 
        case URI_MAIL_ACCOUNT:
            count = db.update(RcsContract.MailAccount.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break; 
        case URI_MAIL_CONTACT:
            count = db.update(RcsContract.MailContact.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_MAIL_ATTACH:
            count = db.update(RcsContract.MailAttach.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_PMESSAGE:
            count = db.update(RcsContract.PMessage.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_PCONVERSATION:
            count = db.update(RcsContract.PConversation.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_PCONTACT:
            count = db.update(RcsContract.PContact.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_APPROVALMESSAGE:
            count = db.update(RcsContract.ApprovalMessage.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_APPROVALCONVERSATION:
            count = db.update(RcsContract.ApprovalConversation.TABLE_NAME, contentValues,
                    selection, selectionArgs);
            break;
        case URI_TASK:
            count = db.update(RcsContract.Task.TABLE_NAME, contentValues, selection, selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASK_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.Task.TABLE_NAME, contentValues, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKMESSAGE:
            count = db.update(RcsContract.TaskMessage.TABLE_NAME, contentValues, selection, selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKMESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.TaskMessage.TABLE_NAME, contentValues, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKPUSHMESSAGE:
            // Updating _read on push messages fires the trigger that recounts _unread_count for
            // each affected task.
            count = db.update(RcsContract.TaskPushMessage.TABLE_NAME, contentValues, selection, selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_TASKPUSHMESSAGE_ITEM:
            sb.append("_id");
            sb.append("=");
            sb.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(selection)) {
                sb.append(" AND (");
                sb.append(selection);
                sb.append(")");
            }
            count = db.update(RcsContract.TaskPushMessage.TABLE_NAME, contentValues, sb.toString(),
                    selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Task.CONTENT_URI, null);
            break;
        case URI_NOTIFICATION:
            count = db.update("notification", contentValues,
                    selection, selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Notification.CONTENT_URI, null);
            break;
        case URI_APPROVAL:
            count = db.update("approval", contentValues,
                    selection, selectionArgs);
            sContext.getContentResolver().notifyChange(RcsContract.Approval.CONTENT_URI, null);
            break;
        default:
            throw new IllegalArgumentException("Update unknown uri: " + uri);

        }

        // The same pair of notifications as in insert and delete, so a conversation list refreshes
        // when a message update changes its summary through a trigger.
        if (needRegisterNotify) {
            sContext.getContentResolver().notifyChange(RcsContract.Conversation.CONTENT_URI, null);
            sContext.getContentResolver().notifyChange(RcsContract.Message.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Rebuilds the words table from scratch. It first deletes every row, then writes one row per
     * message, whatever its content type, with the message id as both _id and source_id and
     * table_to_use set to 1. index_text receives the stored body as it is, without the spacing
     * that insert applies through insertSegmentation.
     */
    private static void populateWordsTable(SQLiteDatabase db) {
        final String TABLE_WORDS = RcsContract.Words.TABLE_NAME;
        db.delete(TABLE_WORDS, null, null);

        // Insert words into the words table from existing messages
        Cursor msgRows = db.query(RcsContract.Message.TABLE_NAME, new String[] { "_id", "_content" }, null, null, null, null, null);
        if (msgRows != null) {
            try {
                // Placing the cursor before the first row lets the moveToNext loop visit the first
                // row as well.
                msgRows.moveToPosition(-1);

                // One ContentValues object is reused and cleared for each message, so no value
                // carries over from the previous row.
                ContentValues cv = new ContentValues();
                while (msgRows.moveToNext()) {
                    cv.clear();
                    long id = msgRows.getLong(0);
                    String body = msgRows.getString(1);

                    cv.put("_id", id);
                    cv.put("index_text", body);
                    cv.put("source_id", id);
                    cv.put("table_to_use", 1);
                    db.insert(TABLE_WORDS, "index_text", cv);
                }
            } finally {
                msgRows.close();
            }
        }
    }
    
    private String insertSegmentation(String sourceText, String segmentation)
    {
    	if(!TextUtils.isEmpty(sourceText))
        {
        	StringBuilder text = new StringBuilder();
        	int length = sourceText.length();
        	String c = null;
        	// A single character has no neighbour to separate from, so it is returned unchanged.
        	if(length == 1)
        	{
        		return sourceText;
        	}
        	// The first character is copied as it is, and the loop starts at index 1. A separator
        	// is therefore never placed before the first character.
        	text.append(sourceText.charAt(0));
        	for(int i = 1; i< length; ++i)
        	{
        		c = ""+sourceText.charAt(i);
        		// Each char is tested on its own as a one-character string. A character outside
        		// the Basic Multilingual Plane arrives as two surrogate chars, and neither falls
        		// in the range.
        		boolean isChinese = c.matches("[\u4e00-\u9fa5]");
        		if(isChinese)
        		{
        			text.append(segmentation);
        			text.append(c);
        		}
        		else
        		{
        			// The previous character decides whether a non-CJK character gets a separator:
        			// only a CJK-to-other boundary gets one. Example: "中a" becomes "中 a" while
        			// "ab" stays "ab".
        			if((""+sourceText.charAt(i-1)).matches("[\u4e00-\u9fa5]"))
        			{
        				text.append(segmentation);
        			}
        			text.append(c);
        		}
        	}
        	logger.d("before:["+sourceText+"]");
        	logger.d("after:["+text+"]");
        	return text.toString();
        }
        else
        {
        	return sourceText;
        }
    }

    /**
     * Runs the whole batch inside one transaction on the shared database. super.applyBatch applies
     * each operation through this provider's insert, update and delete. On the same thread these
     * get the same SQLiteDatabase from the same helper, so their writes join the open transaction.
     * An exception skips setTransactionSuccessful, and endTransaction then rolls back every
     * operation. With no user database, null is returned and nothing runs.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
    	ContentProviderResult[] result = null;
    	if (mDbHelper == null) {
            return result;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }
    
    /**
     * Inserts each value through insert inside one transaction. It returns -1 when no user
     * database is open, and otherwise the array length. A row that db.insert rejects returns -1
     * inside insert without throwing and is still counted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	int numInserted = -1;
    	if (mDbHelper == null) {
            return numInserted;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Example: three message values where the second has no _content_type. The
            // NullPointerException from insert leaves the transaction unmarked, so endTransaction
            // rolls back all three rows and the exception reaches the caller.
            numInserted = values.length;
            for (int i = 0; i < numInserted; i++) {
                insert(uri, values[i]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return numInserted;
    }

    /**
     * Owns the schema of one user's database file. onCreate builds every table, view, index and
     * trigger. onUpgrade drops the listed tables and rebuilds them through onCreate. The private
     * rename and copy methods rebuild tables on the current schema while keeping data in the
     * columns they share.
     */
    private static class RcsDbHelper extends SQLiteOpenHelper {

        public RcsDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * For a new file this runs inside the transaction that SQLiteOpenHelper opens for it.
         * onUpgrade and updateTables also call it, and most statements use IF NOT EXISTS so
         * objects already present are skipped on those calls.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Recipient.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _address TEXT, _address_type INTEGER DEFAULT 0, _address_extra TEXT ,_notify INTEGER1);");

            // 会话表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Conversation.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _recipient_id TEXT NOT NULL, _type INTEGER, _top INTEGER DEFAULT 0, _hide INTEGER DEFAULT 0, _msg_content_type INTEGER, _msg_content TEXT, _msg_status INTEGER, _msg_send_recv INTEGER, _total_count INTEGER DEFAULT 0, _unread_count INTEGER DEFAULT 0, _date INTEGER DEFAULT 0 );");

            // 消息表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Message.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _conversation_id INTEGER NOT NULL, _packet_id TEXT, _content_type INTEGER NOT NULL, _content TEXT, _status INTEGER NOT NULL, _read INTEGER NOT NULL, _hide INTEGER DEFAULT 0, _send_recv INTEGER NOT NULL, _address TEXT, _time INTEGER DEFAULT 0, _sync INTEGER DEFAULT 0, _scale TEXT, _thumb_url TEXT, _emotion BLOB,_trsfId TEXT, _backup1 TEXT, _backup2 TEXT, _backup3 TEXT, _backup4 TEXT, _backup5 TEXT);");

            // 群组表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Group.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _contribution_id TEXT NOT NULL, _uri TEXT NOT NULL, _subject TEXT NOT NULL, _members TEXT NOT NULL, _chairman TEXT, _quit INTEGER DEFAULT 0, _portrait BLOB,  UNIQUE ( _contribution_id ) );");

            // 搜索表
            if(!RcsProvider.tabIsExist(sqLiteDatabase, RcsContract.Words.TABLE_NAME))
            {
	            // CREATE VIRTUAL TABLE is issued without IF NOT EXISTS, so the tabIsExist guard
	            // stops a repeated onCreate from failing on an existing words table. FTS3 gives
	            // index_text full-text matching for the word search.
	            sqLiteDatabase.execSQL("CREATE VIRTUAL TABLE " + RcsContract.Words.TABLE_NAME
	                    + " USING FTS3 (_id INTEGER PRIMARY KEY, index_text TEXT, source_id INTEGER, table_to_use INTEGER);");
            }
            // Removes the words row whose source_id is the deleted message's _id and whose
            // table_to_use is 1, the value insert and populateWordsTable write for message
            // content.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS sms_words_delete AFTER DELETE ON "
                    + RcsContract.Message.TABLE_NAME + " BEGIN DELETE FROM " + RcsContract.Words.TABLE_NAME
                    + " WHERE source_id = OLD._id AND table_to_use = 1; END;");

            // 服务端联系人表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS lookup (_id INTEGER PRIMARY KEY,name TEXT,telephonenum TEXT,imacct TEXT,position TEXT,uid TEXT,organization TEXT,imag_path TEXT,pinyin_name_key TEXT,pinyin_t9_key TEXT,str_index INTEGER NOT NULL DEFAULT -1 ,str_size INTEGER NOT NULL DEFAULT -1 ,weight INTEGER NOT NULL DEFAULT 0 ,key TEXT,name_key TEXT,index_type INTEGER);");
            
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS local_lookup (_id INTEGER PRIMARY KEY,name TEXT,telephonenum TEXT,imacct TEXT,local_contact_id INTEGER,local_contact_version INTEGER,str_index INTEGER NOT NULL DEFAULT -1 ,str_size INTEGER NOT NULL DEFAULT -1 ,pinyin_name_key TEXT,pinyin_t9_key TEXT,key TEXT,name_key TEXT,index_type INTEGER);");
            // 服务端联系人表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS contact (_id INTEGER PRIMARY KEY,name TEXT,emailaddress TEXT,telephonenum TEXT,imacct TEXT,fixedtelephone TEXT,position_name TEXT,short_num TEXT,uid TEXT,visibility INTEGER DEFAULT 1,sort_key TEXT,position TEXT,imag_path TEXT,weight INTEGER NOT NULL DEFAULT 0 ,organization TEXT,organiztion_name TEXT,pinyin TEXT,pinyin_head TEXT,sort_num INTEGER NOT NULL DEFAULT 0);");
            
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS contact_collect (_id INTEGER PRIMARY KEY,name TEXT,emailaddress TEXT,telephonenum TEXT,imacct TEXT,fixedtelephone TEXT,position_name TEXT,short_num TEXT,uid TEXT,sort_key TEXT,position TEXT,imag_path TEXT,weight INTEGER NOT NULL DEFAULT 0 ,organization TEXT,organiztion_name TEXT);");
            
            // A key-value store read and written through the setting path. The five rows seeded
            // below all start at "0".
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS setting (_id INTEGER PRIMARY KEY,param_key  TEXT,param_value TEXT);");
            
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS organiztions (_id INTEGER PRIMARY KEY,organiztion_tag TEXT,organiztion_name TEXT,organiztion_parent_tag TEXT,weight INTEGER NOT NULL DEFAULT 0 ,organiztion_have_child INTEGER,sort_num INTEGER NOT NULL DEFAULT 0);");
            // One row per organization. The search-contact query joins on organization_id with an
            // inner join, so a contact whose organization has no row here is left out of that
            // result entirely.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS visibility (organization_id INTEGER PRIMARY KEY,leader_visibility INTEGER NOT NULL DEFAULT 0,staff_visibility INTEGER NOT NULL DEFAULT 0 );");
            
            // isNeedUpdateContactTable sets updatetime back to this same "0" when it rebuilds the
            // contact table.
            sqLiteDatabase.execSQL("INSERT INTO setting (param_key, param_value) VALUES(\"version\", \"0\");");
            sqLiteDatabase.execSQL("INSERT INTO setting (param_key, param_value) VALUES(\"updatetime\", \"0\");");
            sqLiteDatabase.execSQL("INSERT INTO setting (param_key, param_value) VALUES(\"local_lookup_updatetime\", \"0\");");
            sqLiteDatabase.execSQL("INSERT INTO setting (param_key, param_value) VALUES(\"all_leader_visibility\", \"0\");");
            sqLiteDatabase.execSQL("INSERT INTO setting (param_key, param_value) VALUES(\"all_leader_phone_visibility\", \"0\");");
            
            // Both indexes lead with name_key, so they serve lookups filtered by name_key alone or
            // by name_key together with index_type.
            sqLiteDatabase.execSQL("CREATE INDEX lookup_index_name_key on lookup (name_key , index_type )");
            sqLiteDatabase.execSQL("CREATE INDEX local_lookup_index_id_key on local_lookup (name_key , index_type )");
            // 更新会话
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS update_conversation_after_insert_message AFTER INSERT ON "
                    + RcsContract.Message.TABLE_NAME + " BEGIN    UPDATE " + RcsContract.Conversation.TABLE_NAME
                    + " SET _date = new._time, _msg_content = new._content, _msg_content_type = new._content_type, _msg_status = new._status, _msg_send_recv = new._send_recv   WHERE _id = new._conversation_id ;    UPDATE "
                    + RcsContract.Conversation.TABLE_NAME + " SET _total_count = (SELECT COUNT("
                    + RcsContract.Message.TABLE_NAME + "._id) FROM " + RcsContract.Message.TABLE_NAME + " WHERE "
                    + RcsContract.Message.TABLE_NAME
                    + "._conversation_id = new._conversation_id), _unread_count = (SELECT COUNT("
                    + RcsContract.Message.TABLE_NAME + "._id) FROM " + RcsContract.Message.TABLE_NAME + " WHERE "
                    + RcsContract.Message.TABLE_NAME + "._conversation_id = new._conversation_id AND "
                    + RcsContract.Message.TABLE_NAME + "._read = 1 AND " + RcsContract.Message.TABLE_NAME
                    + "._hide = 0)   WHERE _id = new._conversation_id ;  END;");

            // 更新会话状态
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS update_conversation_after_update_message_status AFTER UPDATE OF _status ON "
                    + RcsContract.Message.TABLE_NAME + " BEGIN    UPDATE " + RcsContract.Conversation.TABLE_NAME
                    + " SET _msg_status = (SELECT _status FROM " + RcsContract.Message.TABLE_NAME
                    + " WHERE _conversation_id = new._conversation_id ORDER BY _time DESC LIMIT 1 )   WHERE "
                    + RcsContract.Conversation.TABLE_NAME + "._id = new._conversation_id;  END;");

            // 删除会话 删除所有信息
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_messages_after_delete_conversation AFTER DELETE ON "
                    + RcsContract.Conversation.TABLE_NAME + " BEGIN    DELETE FROM " + RcsContract.Message.TABLE_NAME
                    + " WHERE " + RcsContract.Message.TABLE_NAME + "._conversation_id = old._id;  END;");

            // Fires whenever a conversation's _unread_count is written, including by the message
            // insert trigger. It clears _read on that conversation's messages only when the new
            // count is 0.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS update_message_after_update_conversation_unread_zero AFTER UPDATE OF _unread_count ON "
                    + RcsContract.Conversation.TABLE_NAME + " BEGIN    UPDATE " + RcsContract.Message.TABLE_NAME
                    + " SET _read = 0 WHERE new._unread_count = 0 AND " + RcsContract.Message.TABLE_NAME
                    + "._conversation_id = new._id;  END;");
            // The call table declares no primary key, so the id that insert appends to the
            // returned URI is SQLite's implicit rowid.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Call.TABLE_NAME
                    + " (contactID INTEGER,number TEXT,type INTEGER,state INTEGER,mediaType INTEGER,beginTime INTEGER,endTime INTEGER,duration INTEGER);");
            
            // updateMailDatabase recreates the mail table from its own copy of this statement, so
            // the two definitions must be changed together.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Mail.TABLE_NAME 
                    +" (mailLocalId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "mailRemoteId TEXT,"
                    + "mailUid TEXT,"
                    + "mailMessageID TEXT,"  
                    + "mailType INTEGER,"
                    + "isRead INTEGER,"
                    + "isStar INTEGER,"
                    + "isReplied INTEGER,"
                    + "isForwarded INTEGER,"//Fwd
                    + "isDelete INTEGER,"
                    + "isLocal INTEGER,"
                    + "isReceived INTEGER," //接收
                    + "mailFrom TEXT,"
                    + "mailTo TEXT,"
                    + "cc TEXT,"
                    + "subject TEXT,"
                    + "textbody TEXT,"
                    + "htmlbody TEXT,"
                    + "attachPath TEXT,"
                    + "attachSize TEXT,"
                    + "attachflag INTEGER,"
                    + "time TEXT, "
                    + "bodySummary TEXT, "
                    + "mailState INTEGER);");     //状态机 
            
            // The key is the text column uuid, but insert still appends the implicit rowid that
            // db.insert returns, not the uuid.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.MailAccount.TABLE_NAME 
                    +" (uuid TEXT PRIMARY KEY,"
                    + "user TEXT,"
                    + "pwd TEXT,"
                    + "by_name TEXT,"  
                    + "receive_and_delete INTEGER,"
                    + "syn_delete INTEGER,"
                    + "signature TEXT,"
                    + "mail_name TEXT,"
                    + "mail_address TEXT,"
                    + "receive_host TEXT,"
                    + "receive_port INTEGER,"
                    + "receive_use_ssl INTEGER,"
                    + "receive_type TEXT,"
                    + "smtp_host TEXT,"
                    + "smtp_port INTEGER,"
                    + "smtp_use_ssl INTEGER,"
                    + "smtp_use_starttls INTEGER,"
                    + "socket_factory_port INTEGER, "
                    + "folder_name TEXT, "
                    + "folder_index TEXT);");
            
            // updateMailDatabase uses this table's presence to decide whether to rebuild mail
            // storage, and it creates the table with the same definition.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.MailAttach.TABLE_NAME 
                    +" (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "mail_id TEXT,"
                    + "name TEXT,"
                    + "path TEXT,"
                    + "size INTEGER);");
            
            // Also created by updateMailDatabase when missing, with the same columns.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.MailContact.TABLE_NAME 
            		+" (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    +"mail_name TEXT,"
                    +"mail_address TEXT"
            		+");");
            
            // 服务端消息表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.PMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _conversation_id INTEGER NOT NULL, _create_time TEXT, _media_type TEXT, _msg_uuid TEXT, _pa_uuid TEXT, _read INTEGER NOT NULL, _send_recv INTEGER NOT NULL, _sms_digest TEXT, _status INTEGER NOT NULL, _text TEXT, _audio_path TEXT, _pic_uri TEXT);");

            // Article rows are tied to a message through _msg_uuid.
            // delete_media_after_delete_pmessage removes them together with their message.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.MediaArticle.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _author TEXT, _main_text TEXT, _media_uuid TEXT, _msg_uuid TEXT, _original_link TEXT, _source_link TEXT, _thumb_link TEXT, _title TEXT, _digest TEXT, _article_source_link TEXT );");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.MediaBasic.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _duration TEXT, _file_size TEXT, _file_type TEXT, _media_uuid TEXT, _msg_uuid TEXT, _original_link TEXT, _thumb_link TEXT, _title TEXT);");

            // _hide and _unread_count are NOT NULL with no default, so every insert into this
            // table must supply both values.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.PConversation.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _date TEXT, _hide INTEGER NOT NULL, _msg_content TEXT, _pa_uuid TEXT, _unread_count INTEGER NOT NULL);");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.PContact.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _company TEXT, _intro TEXT, _logo TEXT, _menu_timestamp TEXT, _menu_type TEXT, _name TEXT, _pa_uuid TEXT, _qrcode TEXT, _recommend_level TEXT, _sip_uri TEXT, _subscribe_status TEXT, _notify TEXT, _type TEXT, _update_time TEXT);");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.PMenu.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _command_id TEXT, _pa_uuid TEXT, _order TEXT, _time_stamp TEXT, _title TEXT, _type TEXT);");

            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.PSubMenuList.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _command_id TEXT, _menu_id TEXT, _order TEXT, _title TEXT, _type TEXT);");

            // Links by _pa_uuid rather than by conversation id: removing one conversation removes
            // every PMessage that carries the same _pa_uuid.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_pmessages_after_delete_pconversation AFTER DELETE ON "
                    + RcsContract.PConversation.TABLE_NAME + " BEGIN    DELETE FROM " + RcsContract.PMessage.TABLE_NAME
                    + " WHERE " + RcsContract.PMessage.TABLE_NAME + "._pa_uuid = old._pa_uuid;  END;");

            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_psubmenulist_after_delete_pmenu AFTER DELETE ON "
                    + RcsContract.PMenu.TABLE_NAME + " BEGIN    DELETE FROM " + RcsContract.PSubMenuList.TABLE_NAME
                    + " WHERE " + RcsContract.PSubMenuList.TABLE_NAME + "._menu_id = old._id;  END;");

            // A chain of cascades. The conversations removed here fire the PMessage trigger, the
            // menus fire the submenu trigger, and the approval conversations fire the approval
            // message trigger.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_pmessages_after_delete_pcontact AFTER DELETE ON "
                    + RcsContract.PContact.TABLE_NAME + " BEGIN    DELETE FROM " + RcsContract.PConversation.TABLE_NAME
                    + " WHERE " + RcsContract.PConversation.TABLE_NAME + "._pa_uuid = old._pa_uuid;    DELETE FROM "
                    + RcsContract.PMenu.TABLE_NAME + " WHERE " + RcsContract.PMenu.TABLE_NAME
                    + "._pa_uuid = old._pa_uuid;    DELETE FROM " + RcsContract.ApprovalConversation.TABLE_NAME
                    + " WHERE " + RcsContract.ApprovalConversation.TABLE_NAME + "._pa_uuid = old._pa_uuid;  END;");

            // Each removed PMessage takes its MediaArticle and MediaBasic rows with the same
            // _msg_uuid with it.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_media_after_delete_pmessage AFTER DELETE ON "
                    + RcsContract.PMessage.TABLE_NAME + " BEGIN  DELETE FROM " + RcsContract.MediaArticle.TABLE_NAME
                    + " WHERE " + RcsContract.MediaArticle.TABLE_NAME + "._msg_uuid = old._msg_uuid;  DELETE FROM "
                    + RcsContract.MediaBasic.TABLE_NAME + " WHERE " + RcsContract.MediaBasic.TABLE_NAME
                    + "._msg_uuid =old._msg_uuid;  END;");

            // A read-only join that returns every PConversation column plus the matching PContact
            // _logo and _name. The LEFT OUTER JOIN gives nulls for those two columns when no
            // contact shares the _pa_uuid.
            sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS " + RcsContract.PConversationContact.TABLE_NAME
                    + " AS SELECT " + RcsContract.PConversation.TABLE_NAME + ".*, " + RcsContract.PContact.TABLE_NAME
                    + "._logo," + RcsContract.PContact.TABLE_NAME + "._name FROM "
                    + RcsContract.PConversation.TABLE_NAME + " LEFT OUTER JOIN " + RcsContract.PContact.TABLE_NAME
                    + " ON " + RcsContract.PConversation.TABLE_NAME + "._pa_uuid=" + RcsContract.PContact.TABLE_NAME
                    + "._pa_uuid");
            // updateDatabase4 creates this table with the same definition when it is missing, so
            // the two statements must stay identical.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS reminder(_id INTEGER PRIMARY KEY, _pa_uuid TEXT, _text TEXT, _type TEXT, alarm_uuid TEXT, _alarm_date TEXT, _alarm_time TEXT, _ahead_time INTEGER, _read INTEGER, _hasnotice INTEGER NOT NULL );");
         
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.ApprovalConversation.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _date TEXT, _hide INTEGER NOT NULL, _msg_content TEXT, _pa_uuid TEXT, _unread_count INTEGER NOT NULL);");
            
            // 服务端消息表
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.ApprovalMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _conversation_id INTEGER NOT NULL, _create_time TEXT, _media_type TEXT, _msg_uuid TEXT, _pa_uuid TEXT, _read INTEGER NOT NULL, _send_recv INTEGER NOT NULL, _sms_digest TEXT, _status INTEGER NOT NULL, _text TEXT, _audio_path TEXT, _pic_uri TEXT);");
            
            // Same shape as the PConversation view, over approval conversations. It is reached
            // only through query.
            sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS " + RcsContract.ApprovalConversationContact.TABLE_NAME
                    + " AS SELECT " + RcsContract.ApprovalConversation.TABLE_NAME + ".*, "
                    + RcsContract.PContact.TABLE_NAME + "._logo," + RcsContract.PContact.TABLE_NAME + "._name FROM "
                    + RcsContract.ApprovalConversation.TABLE_NAME + " LEFT OUTER JOIN "
                    + RcsContract.PContact.TABLE_NAME + " ON " + RcsContract.ApprovalConversation.TABLE_NAME
                    + "._pa_uuid=" + RcsContract.PContact.TABLE_NAME + "._pa_uuid");
            
            // Removes the approval messages that share the deleted approval conversation's
            // _pa_uuid.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS delete_approvalmessage_after_delete_approvalconversation AFTER DELETE ON "
                    + RcsContract.ApprovalConversation.TABLE_NAME + " BEGIN    DELETE FROM "
                    + RcsContract.ApprovalMessage.TABLE_NAME + " WHERE " + RcsContract.ApprovalMessage.TABLE_NAME
                    + "._pa_uuid = old._pa_uuid;  END;");
            
            // Same definition as in updateDatabase2, which creates this table for databases that
            // lack it.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _author TEXT, _conversation_id INTEGER, _packet_id TEXT, _message_id LONG, _read INTEGER DEFAULT 0, _status INTEGER, _hide INTEGER, _time LONG DEFAULT 0, _sync INTEGER DEFAULT 0, _content TEXT, _content_type INTEGER DEFAULT 0, _executor TEXT, _emotion BLOB);");
                    
            // UNIQUE(_task_id) means a second task with the same _task_id is rejected, and
            // db.insert returns -1 for it. This statement already contains the columns
            // updateDatabase3 adds, so its _description check skips a fresh database.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.Task.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _name TEXT, _members TEXT, _chairman TEXT NOT NULL, _news_content TEXT, _news_type INTEGER, _latest_news_author TEXT, _deadline LONG, _complete_time LONG DEFAULT 0, _complete INTEGER DEFAULT 0, _total_count INTEGER DEFAULT 0, _unread_count INTEGER DEFAULT 0, _create_time LONG DEFAULT 0, _modify_time LONG DEFAULT 0, _description TEXT, _type INTEGER DEFAULT 0, _top INTEGER DEFAULT 0, _hide INTEGER DEFAULT 0, _news_status INTEGER, _extra TEXT, _extra1 TEXT, _extra2 TEXT, _extra3 TEXT, _extra4 TEXT, _extra5 TEXT, _portrait BLOB,  UNIQUE ( _task_id ) );");
            
            // Same definition as the one updateDatabase2 creates for older databases.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + RcsContract.TaskMessage.TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, _task_id LONG NOT NULL, _message_id LONG DEFAULT 0, _author TEXT, _packet_id TEXT, _content_type INTEGER NOT NULL, _content TEXT, _read INTEGER NOT NULL, _status INTEGER NOT NULL, _hide INTEGER DEFAULT 0, _send_recv INTEGER, _address TEXT, _time LONG NOT NULL, _sync INTEGER DEFAULT 0, _emotion BLOB,_original_pic TEXT, _thumbnail_pic TEXT, _audio_url TEXT, _audio_duration INTEGER, _pic_width INTEGER, _pic_height INTEGER, _trsfid TEXT);");
            
            // These are the same two triggers that updateDatabase2 creates. IF NOT EXISTS keeps
            // the existing ones when onCreate runs again.
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS update_task_unreadcount_after_update_taskpushmessage_read AFTER UPDATE OF _read ON "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " BEGIN    UPDATE " + RcsContract.Task.TABLE_NAME
                    + " SET _unread_count = (SELECT COUNT(" + RcsContract.TaskPushMessage.TABLE_NAME + "._id) FROM "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " WHERE " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._task_id = new._task_id AND " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._read = 1)  WHERE _task_id = new._task_id ;  END;");
            sqLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS update_task_unreadcount_after_insert_taskpushmessage AFTER INSERT ON "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " BEGIN  UPDATE " + RcsContract.Task.TABLE_NAME
                    + " SET _unread_count = (SELECT COUNT(" + RcsContract.TaskPushMessage.TABLE_NAME + "._id) FROM "
                    + RcsContract.TaskPushMessage.TABLE_NAME + " WHERE " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._task_id = new._task_id AND " + RcsContract.TaskPushMessage.TABLE_NAME
                    + "._read = 1)  WHERE _task_id = new._task_id ;  END;");
            
            // updateDatabase4 decides whether to drop and rebuild this table by looking for
            // _receive and _msg_id, so both columns must stay in this definition.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS notification(_id INTEGER PRIMARY KEY, _creat_time TEXT, _title TEXT, _pic_url TEXT, _msg_id TEXT, _read INTEGER DEFAULT 0, _receive INTEGER DEFAULT 0, _content TEXT);");
            
            // Same definition as in updateDatabase6, which adds this table to databases that lack
            // it.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS approval(_leave_id TEXT PRIMARY KEY, _leave_type TEXT, _leave_reason TEXT, _apply_id TEXT, _apply_name TEXT, _approve_id TEXT, _approve_name TEXT, _approve_status TEXT, _approve_type TEXT, _duration TEXT, _start_time TEXT, _apply_time TEXT, _approve_advice TEXT, _content TEXT, _title TEXT, _creat_time TEXT, _read INTEGER DEFAULT 0, _receive INTEGER DEFAULT 0, _end_time TEXT);");
        }

        /**
         * Copies rows through one INSERT ... SELECT over the columns both tables share, listed in
         * the source table's column order. Each "limit 1" query is read only for its column names,
         * which a cursor reports even for an empty table. Example: source (a, b, c) and target (a,
         * c, d) give insert into T (a,c) select a,c from S, and d takes its default. Failures are
         * logged, and the target keeps whatever it held.
         */
        private void copyTable(SQLiteDatabase db, String strFromTable, String strToTable)
        {
        	Cursor curFrom = null;
        	Cursor curTo = null;
        	try
        	{
        		curFrom = db.rawQuery("select * from "+strFromTable+" limit 1", null);
        		curTo = db.rawQuery("select * from "+strToTable+" limit 1", null);
        		String[] strFromColumnNames = curFrom.getColumnNames();
        		String[] strToColumnNames = curTo.getColumnNames();
        		List<String> listColumns = new ArrayList<String>();
        		int i = 0;
        		for(i=0;i<strToColumnNames.length; i++)
        		{
        			listColumns.add(strToColumnNames[i]);
        		}

        		List<String> listNewColumns = new ArrayList<String>();

        		for(i=0;i<strFromColumnNames.length; i++)
        		{
        			if(listColumns.contains(strFromColumnNames[i]))
        			{
        				listNewColumns.add(strFromColumnNames[i]);
        			}
        		}
        		String strSql = "insert into "+strToTable+" (";
        		String strPara = "";

        		for(i=0;i< listNewColumns.size();i++)
        		{
        			if(i!=0)
        			{
        				strPara+=",";
        			}
        			strPara+=listNewColumns.get(i);

        		}	
        		strSql += (strPara+") select "+strPara+" from "+strFromTable);
        		MyLogger.getLogger().d("sql:"+strSql);
        		db.execSQL(strSql);
        	}
        	catch(Exception e)
        	{
        		MyLogger.getLogger().e(e);
        	}
        	finally
    		{
    			if(curFrom!=null)
    			{
    				curFrom.close();
    			}
    			if(curTo!=null)
    			{
    				curTo.close();
    			}
    		}
        }
        /**
         * Copies each name_tmp table back into the freshly created table of the same name.
         */
        private void copyTables(SQLiteDatabase db, List<String> lFrom)
        {
        	for(int i=0; i< lFrom.size(); i++)
    		{
        		copyTable(db, lFrom.get(i)+"_tmp", lFrom.get(i));    		
        	}
        }
       /**
        * Any leftover name_tmp is dropped first so the rename cannot collide with it. The live
        * table is then renamed to name_tmp, which frees its name for onCreate.
        */
       private void renameTables(SQLiteDatabase db, List<String> lFrom)
       {
    	   for(int i=0; i< lFrom.size(); i++)
    	   {
    		   String strFrom = lFrom.get(i);
    		   db.execSQL("DROP TABLE IF EXISTS "+strFrom+"_tmp;");
    	       db.execSQL("ALTER TABLE "+strFrom+" RENAME TO "+strFrom+"_tmp;");    		
    	   }
       }
       /**
        * Drops the name_tmp copies once their rows have been copied back.
        */
       private void dropTables(SQLiteDatabase db, List<String> lFrom)
       {
    	   for(int i=0; i< lFrom.size(); i++)
    	   {
    		   String strTab = lFrom.get(i);
    		   db.execSQL("DROP TABLE IF EXISTS "+strTab+"_tmp;");
    	   }
       }        
       /**
        * Rebuilds the listed tables on the current schema while keeping their data. Only names
        * that exist are processed. The order matters: renaming first frees the names so the IF NOT
        * EXISTS statements in onCreate really create the new definitions, and dropping last keeps
        * the source rows until the copy has run.
        */
       private void updateTables(SQLiteDatabase db, List<String> lFrom)
       {
    	   MyLogger.getLogger().d("updateTables");
    	   List<String> lFromT = new ArrayList<String>();
    	   for(int i=0; i< lFrom.size(); i++)
    	   {
    		   String strTab = lFrom.get(i);
    		   if(RcsProvider.tabIsExist( db, strTab))
    		   {
    			   lFromT.add(strTab);
    		   }
    	   }
    	   MyLogger.getLogger().d("renameTables");
    	   renameTables(db, lFromT);
    	   MyLogger.getLogger().d("createTables");
    	   onCreate(db); 
    	   MyLogger.getLogger().d("copyTables");
    	   copyTables(db, lFromT);
    	   MyLogger.getLogger().d("dropTables");
    	   dropTables(db, lFromT);
       }         
       /**
        * oldVersion and newVersion are not read. Any upgrade drops the listed tables, views and
        * triggers and then calls onCreate, so every row in those tables is lost. Triggers attached
        * to a dropped table are removed with it.
        */
       @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
                int newVersion) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Recipient.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Conversation.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Message.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Group.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Call.TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Mail.TABLE_NAME);  
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.MailAccount.TABLE_NAME); 
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.MailAttach.TABLE_NAME);  
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.MailContact.TABLE_NAME);  
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.Words.TABLE_NAME + ";");
            
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS lookup;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS local_lookup;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS setting;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contact;");           
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contact_collect;");             
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS organiztions;");  
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS visibility;");  
            
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.PMessage.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.MediaArticle.TABLE_NAME + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.MediaBasic.TABLE_NAME + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.PConversation.TABLE_NAME + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.PContact.TABLE_NAME + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.PMenu.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "
                    + RcsContract.PSubMenuList.TABLE_NAME + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS reminder;");
            sqLiteDatabase.execSQL("DROP VIEW IF EXISTS " + RcsContract.PConversationContact.TABLE_NAME
                    + ";");

            sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS delete_pmessages_after_delete_pconversation");
            sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS delete_pmessages_after_delete_pcontact");
            sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS delete_media_after_delete_pmessage");
            sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS delete_psubmenulist_after_delete_pmenu");
            
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.ApprovalConversation.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.ApprovalMessage.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS approval;");
            sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS delete_approvalmessage_after_delete_approvalconversation");

            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.TaskPushMessage.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.Task.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + RcsContract.TaskMessage.TABLE_NAME
                    + ";");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notification;");
            onCreate(sqLiteDatabase);
        }
    }
	
	/**
	 * Returns an empty string for null. '/' is doubled first, so the '/' prefixes added by the
	 * later replacements are not doubled again. Each single quote becomes two, and [, ], %, &, _,
	 * ( and ) each get a '/' prefix. Example: "50%_a'b" becomes "50/%/_a''b".
	 */
	public static String escapeSqliteContent(String content){
    	if(content==null) return "";
    	return content.replace("/", "//")
    			.replace("'", "''")
    			.replace("[", "/[")
    			.replace("]", "/]")
    			.replace("%", "/%")
    			.replace("&", "/&")
    			.replace("_", "/_")
    			.replace("(", "/(")
    			.replace(")", "/)");
    }

}
