/*
 * Caches and serves the organization tree and contact records stored behind the app's content
 * provider, and starts the server downloads that refill it. loadAllContacts clears the caches
 * under the instance lock, rebuilds the id-to-Organization map and the root node, then tells
 * IContactObserver observers that loading finished; getOrganizationPath depends on both structures
 * being built. Most single-contact lookups query the provider on each call and turn rows into
 * ContactInfo through getContactInfoFromCursor, while startQuery runs a LIKE search off the
 * caller's thread and ranks each hit with setContactLookupInfo. A LoadTrigger fed by notifySuccess
 * and notifyFailed starts the background reload from the profile's department ids. One instance is
 * shared through getInstance until clean drops it.
 */
package com.evrerel.ercs.contact;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.asyncTask.DownloadContactVisibilityTask;
import com.evrerel.ercs.contact.asyncTask.DownloadContactsTask;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.contact.bean.LoadContactProgress;
import com.evrerel.ercs.contact.bean.Organization;
import com.evrerel.ercs.contact.bean.Visibility;
import com.evrerel.ercs.contact.updateTimer.ContactUpdateTimer;
import com.evrerel.ercs.core.messagemgr.MessageID;
import com.evrerel.ercs.core.messagemgr.MessageManager;
import com.evrerel.ercs.core.observers.IContactObserver;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PinYinUtility;
import com.evrerel.smackx.XMPPLoginConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsUtil {

    /**
     * Static, so the context stored by the constructor outlives clean() and is replaced only when
     * a new instance is built.
     */
    private static Context mContext = null;
    private static ContactsUtil instance = null;
    /**
     * Default timer period of one hour in milliseconds (60 * 60 * 1000 = 3,600,000), passed to the
     * timer on every startUpdateTimer call; setUpdateTimerPeriod does not change this field.
     */
    private static long period = 60 * 60 * 1000;
    /**
     * Start delay handed to the timer together with period.
     */
    private static long delay = 0;
    /**
     * Cached current-user record, filled on demand by getContactCurrentUser and reset to null by
     * cleanCache.
     */
    private ContactInfo me = null;
    private boolean hasUpdateFromServer = false;
    /**
     * True until the load trigger's interceptor runs; clean sets it back to true.
     */
    private boolean isFirstLoad = true;
    /**
     * Set by updateContactAvatarUrlByPhone and cleared by loadMyDepartment.
     */
    private boolean isRefreshMyDepartment = false;
    private LoadTrigger loadTrigger = null;
    private List<ContactsListener> contactsLoadListenerList = null;
    /**
     * Cached root node built by getRootOrganization; null both before the first build and when no
     * top-level organization row exists.
     */
    private ContactOrganization root = null;
    /**
     * Volatile because loadMyDepartment replaces these from whichever thread calls it while other
     * threads read them; each field is swapped to a collection that was built in full beforehand.
     */
    private volatile List<ContactOrganization> myDepartmentList = null;
    private volatile HashMap<String, ContactOrganization> myDepartmentMap = null;
    /**
     * Organization id to visibility settings, built lazily by loadVisibilityData and dropped by
     * cleanCache.
     */
    private HashMap<String, Visibility> visibilityData = null;
    /**
     * The default of 1 reads as visible in getAllLeaderVisibility until loadAllLeaderVisibility
     * overwrites it.
     */
    private int allLeaderVisibility = 1;
    private int allLeaderPhoneVisibility = 1;
    /**
     * Replaced by updateContactsFromServer for every download, so getLoadContactProgress reports
     * the latest download only.
     */
    private LoadContactProgress loadContactProgress = null;
    private ContactUpdateTimer mContactUpdateTimer = null;

    /**
     * Flat map from organization tag to a light Organization (id, name, parent id), which
     * getOrganizationPath walks upward toward the root.
     */
    private HashMap<String, Organization> organizationMap;
    public static final int INSERT_SIZE = 1000;
    /**
     * Token that identifies search queries on ContactAsyncQueryHandler, used both to cancel and to
     * start them.
     */
    public static final int TOKEN = 1111;
    /**
     * Count handed to LoadTrigger together with the interceptor built in the constructor.
     */
    public static final int TRIGGER_AMOUNT = 1;
    /**
     * Row cap appended to the search sort order as a LIMIT clause.
     */
    public static final int SEARCH_SIZE = 200;
    public static final String COUNTRY_CODE = "+86";

    /**
     * Stores the context in the static field and builds the empty caches and listener list. The
     * trigger's interceptor records that a server update happened, ends the first-load state, then
     * reloads every cache on a new thread from the profile's department ids and clears the trigger
     * afterwards, so the reload does not run on the thread that reported the outcome.
     */
    private ContactsUtil(Context context) {
        mContext = context;
        organizationMap = new HashMap<String, Organization>();
        contactsLoadListenerList = new ArrayList<ContactsListener>();
        loadContactProgress = new LoadContactProgress();
        loadTrigger = new LoadTrigger(TRIGGER_AMOUNT, new LoadTrigger.Interceptor() {
            @Override
            public void call() {
                hasUpdateFromServer = true;
                isFirstLoad = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadAllContacts(ProfileDO.getInstance().departmentIds);
                        loadTrigger.clear();
                    }
                }).start();
            }
        });
    }

    /**
     * Lazily builds the shared instance; the context from the first call is kept and later context
     * arguments are ignored until clean resets the instance.
     */
    public static ContactsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsUtil(context);
        }
        return instance;
    }

    /**
     * Resets the caches, load trigger and progress, then drops the singleton, so the next
     * getInstance call builds a fresh object with a new trigger and listener list. Unlike
     * cleanCache it runs without the instance lock and leaves me and visibilityData as they were
     * on the dropped object.
     */
    public void clean() {
        if (organizationMap != null) organizationMap.clear();
        myDepartmentList = null;
        myDepartmentMap = null;
        root = null;
        isFirstLoad = true;
        loadTrigger.reset();
        loadContactProgress.clean();
        instance = null;
    }

    /**
     * Clears every cached structure under the instance lock; the map is emptied in place rather
     * than replaced, so a reader holding the same map sees it empty until loadAllOrganizationMap
     * refills it.
     */
    private synchronized void cleanCache() {
        if (organizationMap != null) organizationMap.clear();
        myDepartmentList = null;
        myDepartmentMap = null;
        root = null;
        me = null;
        visibilityData = null;
    }

    /**
     * Creates the timer once, then starts it with the static period and delay on each call.
     */
    public void startUpdateTimer() {
        if (mContactUpdateTimer == null) {
            mContactUpdateTimer = new ContactUpdateTimer();
        }
        mContactUpdateTimer.start(period, delay);
    }

    public void stopUpdateTimer() {
        if (mContactUpdateTimer != null) {
            mContactUpdateTimer.stop();
        }
    }

    /**
     * Reaches only a timer that already exists; before the first startUpdateTimer call the new
     * period is dropped.
     */
    public void setUpdateTimerPeriod(long period) {
        if (mContactUpdateTimer != null) {
            mContactUpdateTimer.setPeriod(period);
        }
    }

    /**
     * Rebuilds the organization caches from the provider and then notifies observers. A null array
     * returns at once, so observers receive no finish notification for that call.
     */
    public void loadAllContacts(final String[] myOrgIdArray) {
        if (myOrgIdArray == null) {
            return;
        }
        // One lock for the whole reload, so a reader never sees the cleared map or root.
        synchronized (this) {
            cleanCache();
            loadAllOrganizationMap();
            getRootOrganization();
        }
        MyLogger.getLogger("ContactsUtil").i("Load Finished");
        // Observers are told only after the lock is released, so a handler that reads the caches
        // finds them already rebuilt.
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_CONTACT, new MessageManager.Caller<IContactObserver>() {
            @Override
            public void call() {
                ob.IContactObserver_LoadFinish();
            }
        });
    }

    /**
     * Reads every organization row into organizationMap keyed by tag; a repeated tag keeps the
     * last row read. The column names, including the spelling organiztion_, must match the
     * provider's table.
     */
    private synchronized void loadAllOrganizationMap() {
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.ORGANIZATION_URI, null, null, null, null);
        // A null or empty cursor leaves the map empty, and getOrganizationPath then returns an
        // empty string for every contact.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String organiztion_tag;
            String organiztion_name;
            String organiztion_parent_tag;
            while (!cursor.isAfterLast()) {
                organiztion_tag = cursor.getString(cursor.getColumnIndex("organiztion_tag"));
                organiztion_name = cursor.getString(cursor.getColumnIndex("organiztion_name"));
                organiztion_parent_tag = cursor.getString(cursor.getColumnIndex("organiztion_parent_tag"));
                Organization organization = new Organization();
                organization.id = organiztion_tag;
                organization.name = organiztion_name;
                organization.parentId = organiztion_parent_tag;
                organizationMap.put(organization.id, organization);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Forwards a successful download to the trigger, whose interceptor runs the background reload
     * set up in the constructor.
     */
    public void notifySuccess() {
        loadTrigger.success();
    }

    /**
     * Forwards a failed download to the same trigger.
     */
    public void notifyFailed() {
        loadTrigger.fail();
    }

    public boolean isFirstLoad() {
        return isFirstLoad;
    }

    /**
     * Reads the all_leader_visibility setting into allLeaderVisibility. On a fresh cursor
     * isAfterLast is true only when there are no rows, so an empty result stores 0 (not visible)
     * while a null cursor leaves the previous value untouched.
     */
    private void loadAllLeaderVisibility() {
        int result = 0;
        String selection = "(param_key='all_leader_visibility')";
        Cursor organCursor = mContext.getContentResolver().query(RcsContract.Contact2.SETTING_URI, null, selection, null, null);
        if (organCursor != null) {
            if (!organCursor.isAfterLast()) {
                organCursor.moveToFirst();
                result = organCursor.getInt(organCursor.getColumnIndex("param_value"));
            }
            if (organCursor != null) {
                organCursor.close();
            }
            allLeaderVisibility = result;
        }
    }

    /**
     * Same flow for all_leader_phone_visibility; getAllLeaderPhoneVisibility returns true without
     * reading the stored value.
     */
    private void loadAllLeaderPhoneVisibility() {
        int result = 0;
        String selection = "(param_key='all_leader_phone_visibility')";
        Cursor organCursor = mContext.getContentResolver().query(RcsContract.Contact2.SETTING_URI, null, selection, null, null);
        if (organCursor != null) {
            if (!organCursor.isAfterLast()) {
                organCursor.moveToFirst();
                result = organCursor.getInt(organCursor.getColumnIndex("param_value"));
            }
            if (organCursor != null) {
                organCursor.close();
            }
            allLeaderPhoneVisibility = result;
        }
    }

    /**
     * Adds one Visibility per row keyed by organization_id, so a repeated id keeps the last row.
     * The map is created only when null and otherwise grows across calls until cleanCache drops
     * it.
     */
    private void loadVisibilityData() {
        if (visibilityData == null)
            visibilityData = new HashMap<String, Visibility>();
        Cursor visiCursor = mContext.getContentResolver().query(RcsContract.Contact2.VISIBILITY_URI, null, null, null, null);
        // As in loadAllLeaderVisibility, isAfterLast on a fresh cursor guards the empty case, so
        // no rows leaves the map as it was.
        if (visiCursor != null && !visiCursor.isAfterLast()) {
            visiCursor.moveToFirst();
            while (!visiCursor.isAfterLast()) {
                String orgId = visiCursor.getString(visiCursor.getColumnIndex("organization_id"));
                String leaderView = visiCursor.getString(visiCursor.getColumnIndex("leader_visibility"));
                String staffView = visiCursor.getString(visiCursor.getColumnIndex("staff_visibility"));
                Visibility visibility = new Visibility(leaderView, staffView);
                visibilityData.put(orgId, visibility);
                visiCursor.moveToNext();
            }
        }
        if (visiCursor != null) visiCursor.close();
    }

    // Visibility filtering is disabled: every contact is visible.
    public boolean getContactVisibility(String position, String orgId) {
        return true;
    }

    /**
     * Only a stored value of exactly 1 counts as visible; 0 or any other number gives false.
     */
    public boolean getAllLeaderVisibility() {
        return allLeaderVisibility == 1 ? true : false;
    }

    public boolean getAllLeaderPhoneVisibility() {
        return true;
    }

    /**
     * Finds the signed-in user by matching the telephonenum column against the profile uid; when
     * several rows match, the last one read wins. A found record is cached in me, while no match
     * leaves me null so each call queries again.
     */
    public ContactInfo getContactCurrentUser() {
        if (me == null) {
            ContactInfo contactInfo = null;
            Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "telephonenum = ?", new String[]{"" + ProfileDO.getInstance().uid}, null);
            if (contactCursor != null && contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                while (!contactCursor.isAfterLast()) {
                    contactInfo = getContactInfoFromCursor(contactCursor);
                    contactCursor.moveToNext();
                }
            }
            if (contactCursor != null) {
                contactCursor.close();
            }
            me = contactInfo;
        }
        return me;
    }

    /**
     * Not cached: queries by uid on every call and returns the last matching row, or null when
     * none match.
     */
    public ContactInfo getContactInfoData(String uid) {
        ContactInfo contactInfo = null;
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "uid = ?", new String[]{"" + uid}, null);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()) {
                contactInfo = getContactInfoFromCursor(contactCursor);
                contactCursor.moveToNext();
            }
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactInfo;
    }

    /**
     * Maps the row at the cursor's current position to a ContactInfo without moving the cursor.
     * Only pinyin and pinyin_head may be missing from the projection; every other column is read
     * without a presence check and must be present.
     */
    public ContactInfo getContactInfoFromCursor(Cursor contactCursor) {
        String name, emailaddress, telephonenum, fixed_tele, short_num, uid, position, position_name, imag_path, organization, organizationName, imacct, pinyin, pinyin_head;
        int visibility;
        name = contactCursor.getString(contactCursor.getColumnIndex("name"));
        emailaddress = contactCursor.getString(contactCursor.getColumnIndex("emailaddress"));
        telephonenum = contactCursor.getString(contactCursor.getColumnIndex("telephonenum"));
        fixed_tele = contactCursor.getString(contactCursor.getColumnIndex("fixedtelephone"));
        short_num = contactCursor.getString(contactCursor.getColumnIndex("short_num"));
        uid = contactCursor.getString(contactCursor.getColumnIndex("uid"));
        position = contactCursor.getString(contactCursor.getColumnIndex("position"));
        position_name = contactCursor.getString(contactCursor.getColumnIndex("position_name"));
        imag_path = contactCursor.getString(contactCursor.getColumnIndex("imag_path"));
        organization = contactCursor.getString(contactCursor.getColumnIndex("organization"));
        organizationName = contactCursor.getString(contactCursor.getColumnIndex("organiztion_name"));
        visibility = contactCursor.getInt(contactCursor.getColumnIndex("visibility"));
        pinyin = "";
        // When the projection lacks the pinyin column the value is computed from the name, and a
        // null or empty name leaves it as "".
        if (contactCursor.getColumnIndex("pinyin") == -1) {
            if (!TextUtils.isEmpty(name)) {
                pinyin = PinYinUtility.converterToPinYin(name);
            }
        } else {
            pinyin = contactCursor.getString(contactCursor.getColumnIndex("pinyin"));
        }
        pinyin_head = "";
        // Same fallback for the sort key, computed with PinYinUtility.getSortKey.
        if (contactCursor.getColumnIndex("pinyin_head") == -1) {
            if (!TextUtils.isEmpty(name)) {
                pinyin_head = PinYinUtility.getSortKey(name);
            }
        } else {
            pinyin_head = contactCursor.getString(contactCursor.getColumnIndex("pinyin_head"));
        }
        imacct = contactCursor.getString(contactCursor.getColumnIndex("imacct"));
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.name = name;
        contactInfo.email = emailaddress;
        contactInfo.tele = telephonenum;
        contactInfo.fixed_tele = fixed_tele;
        contactInfo.shortnum = short_num;
        contactInfo.uid = uid;
        contactInfo.position = position;
        contactInfo.position_name = position_name;
        contactInfo.imag = imag_path;
        contactInfo.organization_path = organization;
        contactInfo.organizationName = organizationName;
        contactInfo.imacct = imacct;
        contactInfo.pinyin = pinyin;
        contactInfo.pinyin_head = pinyin_head;
        contactInfo.visibility = visibility;
        return contactInfo;
    }

    /**
     * Variant for rows of the collect table: fills the same identity and number fields but leaves
     * pinyin, pinyin_head and visibility at their ContactInfo defaults.
     */
    public ContactInfo getCollectInfoFromCursor(Cursor contactCursor) {
        String name, emailaddress, telephonenum, fixed_tele, short_num, uid, position, position_name, imag_path, organization, organizationName, imacct;
        name = contactCursor.getString(contactCursor.getColumnIndex("name"));
        emailaddress = contactCursor.getString(contactCursor.getColumnIndex("emailaddress"));
        telephonenum = contactCursor.getString(contactCursor.getColumnIndex("telephonenum"));
        fixed_tele = contactCursor.getString(contactCursor.getColumnIndex("fixedtelephone"));
        short_num = contactCursor.getString(contactCursor.getColumnIndex("short_num"));
        uid = contactCursor.getString(contactCursor.getColumnIndex("uid"));
        position = contactCursor.getString(contactCursor.getColumnIndex("position"));
        position_name = contactCursor.getString(contactCursor.getColumnIndex("position_name"));
        imag_path = contactCursor.getString(contactCursor.getColumnIndex("imag_path"));
        organization = contactCursor.getString(contactCursor.getColumnIndex("organization"));
        organizationName = contactCursor.getString(contactCursor.getColumnIndex("organiztion_name"));
        imacct = contactCursor.getString(contactCursor.getColumnIndex("imacct"));
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.name = name;
        contactInfo.email = emailaddress;
        contactInfo.tele = telephonenum;
        contactInfo.fixed_tele = fixed_tele;
        contactInfo.shortnum = short_num;
        contactInfo.uid = uid;
        contactInfo.position = position;
        contactInfo.position_name = position_name;
        contactInfo.imag = imag_path;
        contactInfo.organization_path = organization;
        contactInfo.organizationName = organizationName;
        contactInfo.imacct = imacct;
        return contactInfo;
    }

    /**
     * Returns the first row in provider order when several share the number, or null when none
     * match.
     */
    public ContactInfo getContactByPhone(String phoneNum) {
        ContactInfo contactInfo = null;
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "telephonenum = ?", new String[]{"" + phoneNum}, null);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            contactInfo = getContactInfoFromCursor(contactCursor);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactInfo;
    }

    /**
     * Projects only telephonenum and walks every row with moveToNext from the starting position,
     * so duplicates and null numbers are kept; a null cursor gives an empty list.
     */
    public ArrayList<String> getContactNumber() {
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, new String[]{"telephonenum"}, null, null, null);
        ArrayList<String> contactList = new ArrayList<String>();
        while (contactCursor != null && contactCursor.moveToNext()) {
            String telephonenum = contactCursor.getString(0);
            contactList.add(telephonenum);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactList;
    }

    /**
     * First match on email address in provider order, or null.
     */
    public ContactInfo getContactByEmail(String email) {
        ContactInfo contactInfo = null;
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "emailaddress = ?", new String[]{"" + email}, null);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            contactInfo = getContactInfoFromCursor(contactCursor);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactInfo;
    }

    /**
     * Always returns a non-null ContactInfo; when the collect table has no row whose name equals
     * the localized R.string.yiqisecretar text, every field keeps its default. Only five columns
     * are copied.
     */
    public ContactInfo getSecretaryInfo() {
        ContactInfo contactInfo = new ContactInfo();
        String name = mContext.getResources().getString(R.string.yiqisecretar);
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, "name = ?", new String[]{name}, null);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            contactInfo.name = contactCursor.getString(contactCursor.getColumnIndex("name"));
            contactInfo.email = contactCursor.getString(contactCursor.getColumnIndex("emailaddress"));
            contactInfo.tele = contactCursor.getString(contactCursor.getColumnIndex("telephonenum"));
            contactInfo.imacct = contactCursor.getString(contactCursor.getColumnIndex("imacct"));
            contactInfo.imag = contactCursor.getString(contactCursor.getColumnIndex("imag_path"));
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactInfo;
    }

    /**
     * Unlike getContactByPhone, returns every row sharing the number, in provider order, as a list
     * that is empty rather than null when none match.
     */
    public List<ContactInfo> getContactExtraByPhone(String phone) {
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "telephonenum = ?", new String[]{"" + phone}, null);
        List<ContactInfo> list = new ArrayList<ContactInfo>();
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()) {
                ContactInfo contactInfo = getContactInfoFromCursor(contactCursor);
                list.add(contactInfo);
                contactCursor.moveToNext();
            }
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return list;
    }

    /**
     * Matches the value against mobile, short and fixed numbers at once and keeps only the first
     * row, so the caller cannot tell which column matched.
     */
    public ContactInfo getContactByNumber(String phoneNum) {
        ContactInfo contactInfo = null;
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "telephonenum = ? or short_num = ? or fixedtelephone = ? ", new String[]{phoneNum, phoneNum, phoneNum}, null);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            contactInfo = getContactInfoFromCursor(contactCursor);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactInfo;
    }

    /**
     * Looks a contact up by IM account after stripping an embedded segment; a null account returns
     * null without querying.
     */
    public ContactInfo getContactByImacct(String imacct) {
        ContactInfo contactInfo = null;

        if (imacct != null) {
            // When the account holds both a space and an underscore, the text from the first space
            // up to but not including the first underscore is removed everywhere it occurs.
            // Example: "ab cd_ef" gives start 2 and end 5, temp " cd", and the query uses "ab_ef".
            if (imacct.contains(" ") && imacct.contains("_")) {
                int start = imacct.indexOf(" ");
                int end = imacct.indexOf("_");
                String temp = imacct.substring(start, end);
                imacct = imacct.replace(temp, "");
            }
            Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "imacct = ?", new String[]{"" + imacct}, null);
            if (contactCursor != null && contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                contactInfo = getContactInfoFromCursor(contactCursor);
            }
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return contactInfo;
    }

    /**
     * Builds one ContactOrganization node from the current row without contacts or children;
     * organiztion_have_child equal to 1 sets haveChilds, and any other value clears it.
     */
    public ContactOrganization getOrganizationFromCursor(Cursor cursor) {
        String organiztion_tag, organiztion_name, organiztion_parent_tag;
        int organiztion_sort_num, organiztion_have_child;
        organiztion_tag = cursor.getString(cursor.getColumnIndex("organiztion_tag"));
        organiztion_name = cursor.getString(cursor.getColumnIndex("organiztion_name"));
        organiztion_parent_tag = cursor.getString(cursor.getColumnIndex("organiztion_parent_tag"));
        organiztion_sort_num = cursor.getInt(cursor.getColumnIndex("sort_num"));
        organiztion_have_child = cursor.getInt(cursor.getColumnIndex("organiztion_have_child"));
        ContactOrganization organization = new ContactOrganization();
        organization.setTag(organiztion_tag);
        organization.setName(organiztion_name);
        organization.setParentTag(organiztion_parent_tag);
        organization.setSortnum(organiztion_sort_num);
        if (organiztion_have_child == 1) {
            organization.setHaveChilds(true);
        } else {
            organization.setHaveChilds(false);
        }
        return organization;
    }

    /**
     * Top-level organizations carry parent tag 0; only the first of them by ascending sort_num
     * becomes the root, filled with its own contacts and its direct children. The children get no
     * contacts or sub-lists of their own. The result is cached until cleanCache, and a missing
     * root is queried again on each call.
     */
    public synchronized ContactOrganization getRootOrganization() {
        if (root == null) {
            ContactOrganization org = null;
            Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.ORGANIZATION_URI, null, "organiztion_parent_tag = 0", null, "sort_num ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                org = getOrganizationFromCursor(cursor);
                org.setContactList(getContactListByOrgId(org.getTag(), org.getName()));
                org.setOrganizationList(getSubOrganizationListByID(org.getTag()));
            }
            if (cursor != null) {
                cursor.close();
            }
            root = org;
        }
        return root;
    }

    /**
     * Builds a fresh node on each call with the same shape as the root, its own contacts plus
     * direct children, or returns null for an unknown tag.
     */
    public ContactOrganization getOrganizationByID(String id) {
        ContactOrganization org = null;
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.ORGANIZATION_URI, null, "organiztion_tag = ?", new String[]{"" + id}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            org = getOrganizationFromCursor(cursor);
            org.setContactList(getContactListByOrgId(org.getTag(), org.getName()));
            org.setOrganizationList(getSubOrganizationListByID(org.getTag()));
        }
        if (cursor != null) {
            cursor.close();
        }
        return org;
    }

    /**
     * Concatenates three position groups in a fixed order, each sorted by sort_num then uid;
     * contacts whose position holds any other value are left out.
     */
    private List<ContactInfo> getContactListByOrgId(String id, String orgName) {
        List<ContactInfo> contactList = new ArrayList<ContactInfo>();
        List<ContactInfo> temp;
        temp = getContactList(id, orgName, "公司领导");
        if (temp != null) {
            contactList.addAll(temp);
        }
        temp = getContactList(id, orgName, "部门领导");
        if (temp != null) {
            contactList.addAll(temp);
        }
        temp = getContactList(id, orgName, "员工");
        if (temp != null) {
            contactList.addAll(temp);
        }
        return contactList;
    }

    /**
     * The organization name comes from the caller rather than the row, and sort_num is copied
     * while the pinyin fields stay unset. The result is never null: no matching rows gives an
     * empty list.
     */
    private List<ContactInfo> getContactList(String id, String orgName, String positionName) {
        ContactInfo contactInfo;
        Cursor contactCursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, "organization = ? AND position = ?", new String[]{"" + id, positionName}, "sort_num ASC,uid ASC");
        List<ContactInfo> contactList = new ArrayList<ContactInfo>();
        String name, emailaddress, telephonenum, fixed_tele, short_num, uid, position, position_name, imag_path, organization, imacct;
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            contactList = new ArrayList<ContactInfo>();
            int sort_num;
            while (!contactCursor.isAfterLast()) {
                name = contactCursor.getString(contactCursor.getColumnIndex("name"));
                emailaddress = contactCursor.getString(contactCursor.getColumnIndex("emailaddress"));
                telephonenum = contactCursor.getString(contactCursor.getColumnIndex("telephonenum"));
                fixed_tele = contactCursor.getString(contactCursor.getColumnIndex("fixedtelephone"));
                short_num = contactCursor.getString(contactCursor.getColumnIndex("short_num"));
                uid = contactCursor.getString(contactCursor.getColumnIndex("uid"));
                position = contactCursor.getString(contactCursor.getColumnIndex("position"));
                position_name = contactCursor.getString(contactCursor.getColumnIndex("position_name"));
                imag_path = contactCursor.getString(contactCursor.getColumnIndex("imag_path"));
                organization = contactCursor.getString(contactCursor.getColumnIndex("organization"));
                sort_num = contactCursor.getInt(contactCursor.getColumnIndex("sort_num"));
                imacct = contactCursor.getString(contactCursor.getColumnIndex("imacct"));
                if (getContactVisibility(position, organization)) {
                    contactInfo = new ContactInfo();
                    contactInfo.name = name;
                    contactInfo.email = emailaddress;
                    contactInfo.tele = telephonenum;
                    contactInfo.fixed_tele = fixed_tele;
                    contactInfo.shortnum = short_num;
                    contactInfo.uid = uid;
                    contactInfo.position = position;
                    contactInfo.position_name = position_name;
                    contactInfo.imag = imag_path;
                    contactInfo.organization_path = organization;
                    contactInfo.organizationName = orgName;
                    contactInfo.sort_num = sort_num;
                    contactInfo.imacct = imacct;
                    contactList.add(contactInfo);
                }
                contactCursor.moveToNext();
            }
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactList;
    }

    /**
     * Returns direct children ordered by sort_num as bare nodes, or null rather than an empty list
     * when the organization has none, so callers must handle null.
     */
    private List<ContactOrganization> getSubOrganizationListByID(String id) {
        Cursor subOrganCursor = mContext.getContentResolver().query(RcsContract.Contact2.ORGANIZATION_URI, null, "organiztion_parent_tag = ?", new String[]{"" + id}, "sort_num ASC");
        List<ContactOrganization> organizationList = null;
        if (subOrganCursor != null && subOrganCursor.getCount() > 0) {
            organizationList = new ArrayList<ContactOrganization>();
            subOrganCursor.moveToFirst();
            String organiztion_tag, organiztion_name, organiztion_parent_tag;
            int organiztion_sort_num, organiztion_have_child;
            while (!subOrganCursor.isAfterLast()) {
                organiztion_tag = subOrganCursor.getString(subOrganCursor.getColumnIndex("organiztion_tag"));
                organiztion_name = subOrganCursor.getString(subOrganCursor.getColumnIndex("organiztion_name"));
                organiztion_parent_tag = subOrganCursor.getString(subOrganCursor.getColumnIndex("organiztion_parent_tag"));
                organiztion_sort_num = subOrganCursor.getInt(subOrganCursor.getColumnIndex("sort_num"));
                organiztion_have_child = subOrganCursor.getInt(subOrganCursor.getColumnIndex("organiztion_have_child"));
                ContactOrganization organization = new ContactOrganization();
                organization.setTag(organiztion_tag);
                organization.setName(organiztion_name);
                organization.setParentTag(organiztion_parent_tag);
                organization.setSortnum(organiztion_sort_num);
                if (organiztion_have_child == 1) {
                    organization.setHaveChilds(true);
                } else {
                    organization.setHaveChilds(false);
                }
                organizationList.add(organization);
                subOrganCursor.moveToNext();
            }
        }
        if (subOrganCursor != null) {
            subOrganCursor.close();
        }
        return organizationList;
    }

    /**
     * Counts contact rows through a count projection; a null cursor or a cursor with no row gives
     * 0.
     */
    public int getAllContactNum() {
        int num = 0;
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, new String[]{"count('*')"}, null, null, null);
        if (cursor != null && cursor.moveToNext() == true) {
            num = cursor.getInt(0);
            cursor.close();
        }
        return num;
    }

    /**
     * True exactly when the count above is 0.
     */
    public boolean isContactDataEmpty() {
        return getAllContactNum() > 0 ? false : true;
    }

    /**
     * Counts every contact in the organization regardless of position, so the number can exceed
     * the size of the list that getContactListByOrgId builds for the same id.
     */
    public int getContactCountByOrgId(String id) {
        int count = 0;
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI, new String[]{"count('*')"}, "organization = ?", new String[]{id}, null);
        if (cursor != null && cursor.moveToNext() == true) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Builds a breadcrumb of organization names from just below the root down to the contact's own
     * organization, using organizationMap and root from loadAllContacts. Returns "" when either of
     * those or the contact is missing, when the contact's organization is unknown, or when a
     * parent link breaks before the root is reached.
     */
    public synchronized String getOrganizationPath(ContactInfo contact) {
        String path = "";
        if (root == null || contact == null)
            return path;
        ArrayList<String> orgList = new ArrayList<>();
        Organization org = organizationMap.get(contact.organization_path);
        if (org == null || org.id == null) return path;
        // Collects names leaf first; the loop ends on reaching the root tag or on a parent id that
        // is absent from the map.
        while (!org.id.equals(root.getTag())) {
            orgList.add(org.name);
            org = organizationMap.get(org.parentId);
            if (org == null) return path;
        }
        orgList.add(root.getName());

        // Example: a contact in C, whose parent is B, whose parent is the root A, gives orgList
        // [C, B, A]. A contact directly in A gives [A] and the path "A".
        if (orgList.size() == 0) {
            path = "";
        } else if (orgList.size() == 1) {
            path = orgList.get(0);
        } else {
            // Reads backwards from the entry just below the root, so the root name is dropped
            // whenever there are two or more entries: for [C, B, A], size 3, i=1 adds "B > " and
            // i=0 adds "C", giving "B > C".
            int size = orgList.size();
            for (int i = size - 2; i >= 0; i--) {
                path += orgList.get(i);
                if (i > 0)
                    path += " > ";
            }
        }

        return path;
    }


    /**
     * Updates every contact row with that number and marks the department cache stale; ContactInfo
     * objects already built keep the old image path.
     */
    public void updateContactAvatarUrlByPhone(String phone, String url) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("imag_path", url);
        mContext.getContentResolver().update(RcsContract.Contact2.CONTACT_URI, updateValues, "telephonenum = ?", new String[]{phone});
        isRefreshMyDepartment = true;
    }

    /**
     * Rebuilds the department list on every call, so each call queries the provider again for each
     * department.
     */
    public List<ContactOrganization> getMyDepartment() {
        loadMyDepartment();
        return myDepartmentList;
    }

    /**
     * loadMyDepartment always leaves a non-null map, so an id outside the profile's departments
     * yields null.
     */
    public ContactOrganization getMyDepartmentById(String id) {
        loadMyDepartment();
        return myDepartmentMap.get(id);
    }

    /**
     * Builds one node per profile department id, with its contacts and direct children, into local
     * collections and assigns the fields only at the end. Ids without an organization row are
     * skipped, and a null id array leaves both collections empty.
     */
    private synchronized void loadMyDepartment() {
        MyLogger.getLogger("ContactsUtil").i("ContactsUtil loadMyDepartment.");
        isRefreshMyDepartment = false;
        ArrayList<ContactOrganization> tempDepartmentList = new ArrayList<>();
        HashMap<String, ContactOrganization> tempDepartmentMap = new HashMap<>();
        if (ProfileDO.getInstance().departmentIds != null) {
            for (String id : ProfileDO.getInstance().departmentIds) {
                ContactOrganization org = null;
                Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.ORGANIZATION_URI, null, "organiztion_tag = ?", new String[]{"" + id}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    org = getOrganizationFromCursor(cursor);
                    org.setContactList(getContactListByOrgId(org.getTag(), org.getName()));
                    org.setOrganizationList(getSubOrganizationListByID(org.getTag()));
                    tempDepartmentList.add(org);
                    tempDepartmentMap.put(org.getTag(), org);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        myDepartmentList = tempDepartmentList;
        myDepartmentMap = tempDepartmentMap;
    }

    /**
     * Ignores null; the same listener can be added more than once and is then called once per
     * registration.
     */
    public void registerListener(ContactsListener listener) {
        if (contactsLoadListenerList == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        contactsLoadListenerList.add(listener);
    }

    /**
     * Removes one registration of the listener per call.
     */
    public void unRegisterListener(ContactsListener listener) {
        if (contactsLoadListenerList == null || contactsLoadListenerList.size() <= 0) {
            return;
        }
        contactsLoadListenerList.remove(listener);
    }

    /**
     * REFRESH maps to contactsChange and every other result to loadFinished with that result,
     * delivered on the calling thread to listeners in registration order.
     */
    private void notifyAllHandlers(ContactsListener.LoadResult result) {
        MyLogger.getLogger("ContactsUtil").e("Notify datachange");
        if ((contactsLoadListenerList != null && contactsLoadListenerList.size() > 0)) {
            ContactsListener temp;
            for (int i = 0; i < contactsLoadListenerList.size(); i++) {
                temp = contactsLoadListenerList.get(i);
                if (result == ContactsListener.LoadResult.REFRESH) {
                    temp.contactsChange();
                } else {
                    temp.loadFinished(result);
                }
            }
        }
    }

    /**
     * Resets the trigger first, clearing any earlier outcome state before the new download reports
     * back.
     */
    public void loadDataForFirstTime() {
        loadTrigger.reset();
        loadDataFromServer();
    }

    /**
     * Reads the stored updatetime setting, falling back to "0" when the row is missing or its
     * value is null or empty, and passes it to updateContactsFromServer. A null cursor starts no
     * download at all.
     */
    public void loadDataFromServer() {
        String updateTime = "0";
        String selection = "(param_key='updatetime')";
        Cursor organCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Contact2.SETTING_URI, null, selection, null, null);
        if (organCursor != null) {
            if (!organCursor.isAfterLast()) {
                organCursor.moveToFirst();
                String temp = organCursor.getString(organCursor.getColumnIndex("param_value"));
                if (!(temp == null || temp.equals(""))) {
                    updateTime = temp;
                }
            }
            if (organCursor != null) {
                organCursor.close();
            }
            updateContactsFromServer(updateTime);
        }
    }

    /**
     * Same read as loadDataFromServer without starting a download; a null cursor also yields "0".
     */
    public String getLastUpdateTime() {
        String updateTime = "0";
        String selection = "(param_key='updatetime')";
        Cursor organCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Contact2.SETTING_URI, null, selection, null, null);
        if (organCursor != null) {
            if (!organCursor.isAfterLast()) {
                organCursor.moveToFirst();
                String temp = organCursor.getString(organCursor.getColumnIndex("param_value"));
                if (!(temp == null || temp.equals(""))) {
                    updateTime = temp;
                }
            }
            if (organCursor != null) {
                organCursor.close();
            }
        }
        return updateTime;
    }

    /**
     * Each call replaces loadContactProgress, so callers holding the earlier object keep watching
     * the earlier download. The URL is the configured address followed by contact?lastupdatetime=
     * and the time, for example lastupdatetime=0 when no time was stored, and SERIAL_EXECUTOR runs
     * the task after any task already queued there.
     */
    public void updateContactsFromServer(String updateTime) {
        loadContactProgress = new LoadContactProgress();
        DownloadContactsTask downloadTask = new DownloadContactsTask(false, mContext, loadContactProgress);
        downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{XMPPLoginConfig.getInstance().getEasAddress() + "contact?lastupdatetime=" + updateTime});
    }

    /**
     * Queues the visibility download on the same serial executor, so it runs one at a time with
     * contact downloads queued there.
     */
    public void updateContactVisibilityFromServer() {
        DownloadContactVisibilityTask downloadTask = new DownloadContactVisibilityTask(false, mContext);
        downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{XMPPLoginConfig.getInstance().getEasAddress() + "visibility"});
    }

    public void setHasUpdateFromServer(boolean hasLoad) {
        hasUpdateFromServer = hasLoad;
    }

    /**
     * Starts a provider search off the calling thread and hands the ranked matches to the
     * listener. The text is escaped by RcsProvider.escapeSqliteContent and matched with LIKE
     * against seven columns; a null or empty filter starts no query and the listener is never
     * called. Results are ordered by localized name and capped at SEARCH_SIZE rows by the LIMIT
     * appended to the sort order.
     */
    public void startQuery(String text,
                           ContactsQueryListener listener) {
        String mFilterString = RcsProvider.escapeSqliteContent(text);

        // A new handler is built for each search; AsyncQueryHandler posts its result to the Looper
        // of the thread that creates it, so this method must run on a thread with a Looper.
        ContactAsyncQueryHandler mQueryHandler =
                new ContactAsyncQueryHandler(mContext.getContentResolver(), listener, mFilterString);

        try {
            StringBuffer whereClause = new StringBuffer();
            if (mFilterString != null && mFilterString.length() > 0) {
                whereClause.append("(( name like '%" + mFilterString + "%')").append(" OR ")
                        .append("( telephonenum like '%" + mFilterString + "%')").append(" OR ")
                        .append("( pinyin like '%" + mFilterString + "%')").append(" OR ")
                        .append("( pinyin_head like '%" + mFilterString + "%')").append(" OR ")
                        .append("( short_num like '%" + mFilterString + "%')").append(" OR ")
                        .append("( organiztion_name like '%" + mFilterString + "%')").append(" OR ")
                        .append("( fixedtelephone like '%" + mFilterString + "%'))");
                mQueryHandler.cancelOperation(TOKEN);
                mQueryHandler.startQuery(TOKEN, null,
                        RcsContract.Contact2.CONTACT_URI,
                        null,
                        whereClause.toString(), null,
                        "name COLLATE LOCALIZED limit " + SEARCH_SIZE);
            }
        } catch (Exception e) {
            // Any failure while building or starting the query is logged and swallowed, and the
            // listener is then not called.
            MyLogger.getLogger(ContactsUtil.class.getName()).e("", e);
        }
    }

    /**
     * Per-search handler holding the listener and the escaped filter text used to rank each hit.
     */
    private class ContactAsyncQueryHandler extends AsyncQueryHandler {

        private String content = "";
        private ContactsQueryListener callbackListener;

        private ContactAsyncQueryHandler(
                ContentResolver cr,
                ContactsQueryListener listener, String filterString) {
            super(cr);
            callbackListener = listener;
            content = filterString;
        }

        /**
         * Turns every row into a ContactInfo, sets its lookup key and type, closes the cursor and
         * always calls queryFinished, with an empty list when the cursor is null or has no rows.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            List<ContactInfo> list = new ArrayList<ContactInfo>();

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String position = cursor.getString(cursor.getColumnIndex("position"));
                    String organization = cursor.getString(cursor.getColumnIndex("organization"));
                    if (getContactVisibility(position, organization)) {
                        ContactInfo contact = getContactInfoFromCursor(cursor);
                        setContactLookupInfo(contact, content);
                        list.add(contact);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            callbackListener.queryFinished(list);
        }
    }

    /**
     * In-memory search over a given list: the first field, in the order name, tele, pinyin_head,
     * pinyin, shortnum, organizationName, fixed_tele, that contains the text becomes lookupKey,
     * with lookupType 1 for a name match and 0 for the rest. Example: text "13" absent from the
     * name but present in tele sets lookupKey to tele and type 0. The contacts are modified in
     * place, and every field checked before a match must be non-null.
     */
    public List<ContactInfo> searchContact(List<ContactInfo> list, String text) {
        ArrayList<ContactInfo> result = new ArrayList<>();
        if (list != null) {
            for (ContactInfo contact : list) {
                if (contact.name.contains(text)) {
                    contact.lookupKey = contact.name;
                    contact.lookupType = 1;
                    result.add(contact);
                    continue;
                }
                if (contact.tele.contains(text)) {
                    contact.lookupKey = contact.tele;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }
                if (contact.pinyin_head.contains(text)) {
                    contact.lookupKey = contact.pinyin_head;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }

                if (contact.pinyin.contains(text)) {
                    contact.lookupKey = contact.pinyin;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }
                if (contact.shortnum.contains(text)) {
                    contact.lookupKey = contact.shortnum;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }
                if (contact.organizationName.contains(text)) {
                    contact.lookupKey = contact.organizationName;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }
                if (contact.fixed_tele.contains(text)) {
                    contact.lookupKey = contact.fixed_tele;
                    contact.lookupType = 0;
                    result.add(contact);
                    continue;
                }
            }
        }
        return result;
    }

    /**
     * Same field order as searchContact but with a distinct type per field: name 1,
     * organizationName 2, tele and shortnum 3, pinyin_head and pinyin 4, fixed_tele 5. No match
     * sets an empty key and type 0.
     */
    private void setContactLookupInfo(ContactInfo contact, String content) {
        if (contact.name.contains(content)) {
            contact.lookupKey = contact.name;
            contact.lookupType = 1;
        } else if (contact.tele.contains(content)) {
            contact.lookupKey = contact.tele;
            contact.lookupType = 3;
        } else if (contact.pinyin_head.contains(content)) {
            contact.lookupKey = contact.pinyin_head;
            contact.lookupType = 4;
        } else if (contact.pinyin.contains(content)) {
            contact.lookupKey = contact.pinyin;
            contact.lookupType = 4;
        } else if (contact.shortnum.contains(content)) {
            contact.lookupKey = contact.shortnum;
            contact.lookupType = 3;
        } else if (contact.organizationName.contains(content)) {
            contact.lookupKey = contact.organizationName;
            contact.lookupType = 2;
        } else if (contact.fixed_tele.contains(content)) {
            contact.lookupKey = contact.fixed_tele;
            contact.lookupType = 5;
        } else {
            contact.lookupKey = "";
            contact.lookupType = 0;
        }
    }

    /**
     * Returns the progress object of the most recent updateContactsFromServer call, or the one
     * built in the constructor before any download.
     */
    public LoadContactProgress getLoadContactProgress() {
        return loadContactProgress;
    }

    // Strips everything but digits and parentheses; returns null unless 11 characters remain.
    private static String delSpecialStr(String phoneNum) {
        String strDelSpace = phoneNum.replaceAll("[^(0-9)]", "");
        if (strDelSpace.length() != 11) {
            strDelSpace = null;
        }
        return strDelSpace;
    }

    /**
     * Prefixes COUNTRY_CODE only when delSpecialStr leaves exactly 11 characters; otherwise the
     * input is returned unchanged. Example: "123-4567-8901" becomes "12345678901", matches none of
     * the prefixes, and returns "+8612345678901".
     */
    public static String formatPhoneNumber(String num) {
        String number = delSpecialStr(num);

        if (number != null && number.length() != 0) {
            if (!number.startsWith(COUNTRY_CODE)) {
                // Example: "00861234567" drops its first four characters and becomes "+861234567";
                // "08612345678" drops three and becomes "+8612345678".
                if (number.startsWith("0086")) {
                    number = COUNTRY_CODE + number.substring(4);
                } else if (number.startsWith("086")) {
                    number = COUNTRY_CODE + number.substring(3);
                } else if (number.startsWith("86")) {
                    // already carries the country code
                } else {
                    number = COUNTRY_CODE + number;
                }
            }
        } else {
            number = num;
        }
        return number;
    }

    /**
     * Inserts the contact's name, number, IM account, email and image into the collect table when
     * the query finds no row with the literal name checked here, including when it returns a null
     * cursor; a null contact does nothing.
     */
    public void insertCollectTable(ContactInfo contactInfo) {
        if (contactInfo != null) {
            Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, "name = ?", new String[]{"一起小秘书"}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", contactInfo.name);
                values.put("telephonenum", contactInfo.tele);
                values.put("imacct", contactInfo.imacct);
                values.put("emailaddress", contactInfo.email);
                values.put("imag_path", contactInfo.imag);
                Uri uri = mContext.getContentResolver().insert(RcsContract.Contact2.CONTACT_URI_COLLECT, values);
                MyLogger.getLogger().e("uri=" + uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
