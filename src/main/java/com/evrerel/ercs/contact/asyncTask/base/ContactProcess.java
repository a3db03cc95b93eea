/*
 * Applies a batch of contact changes to a content provider that holds a contact table, a favorites
 * table and a lookup (search) table. doOptAnalyse routes each record by action type: inserts are
 * queued in a shared static list, while deletes and updates are applied at once, per contact.
 * executeContactOperations then sends the queued contact inserts as one batch. doUpdateLookUp
 * separately builds search rows for each contact (phone, name, pinyin initials, full pinyin, short
 * number, organization name) and flushes them every 1000 contacts. The queues and the pinyin cache
 * are static, so every caller of this class shares them.
 */
package com.evrerel.ercs.contact.asyncTask.base;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactProcess {

    /**
     * These values tag which kind of search key a lookup row holds; they are written to the
     * index_type column and used as keys of the array built by getSearchKeys.
     */
    public static final int CAPITAL = 1;

    public static final int FULLNAME = 2;

    public static final int SEGMENTEDNAME = 3;

    public static final int NUMBER = 4;

    public static final int NAME = 5;

    public static final int SHORTNUMBER = 6;

    public static final int ORGANIZATIONNAME = 7;

    /**
     * Built lazily on the first pinyin conversion: lowercase, no tone marks, and ü written as v.
     */
    private static HanyuPinyinOutputFormat outputFormat;

    /**
     * Maps a Chinese character to its first pinyin reading. It is filled only when a lookup
     * returns a result and is never cleared, so it grows with each distinct character seen.
     */
    private static HashMap<Character, String> pinyinMap = new HashMap<Character, String>();

    /**
     * Read once when the class is initialized; every provider call in this class goes through its
     * content resolver.
     */
    private static Context mContext = RCSApp.getInstance();

    /**
     * Pending contact-table inserts, filled by insertOptAnalyse and emptied only by
     * executeContactOperations.
     */
    private static ArrayList<ContentProviderOperation> insertContactOpts = new ArrayList<ContentProviderOperation>();

    /**
     * Pending lookup-table inserts, filled by insertLookupContact and emptied only by
     * executeLookupOperations.
     */
    private static ArrayList<ContentProviderOperation> insertLookupOpts = new ArrayList<ContentProviderOperation>();

    /**
     * Holds the last list passed to doOptAnalyse, and keeps it after that call returns.
     */
    private static ArrayList<ContactInfo> mContact;

    private static HashMap<String, String> mOrgMap;

    /**
     * Only inserts are queued here and reach the provider when executeContactOperations runs.
     * Deletes and updates are applied at once, per contact. So a delete for a uid runs before an
     * insert for that uid queued earlier in the same list. Unknown action types are treated as
     * inserts.
     */
    public static void doOptAnalyse(ArrayList<ContactInfo> _contact, HashMap<String, String> orgMap) {
        mContact = _contact;
        mOrgMap = orgMap;
        for (int i = 0; i < mContact.size(); i++) {
            ContactInfo contactInfo = mContact.get(i);
            switch (contactInfo.actionType) {
                case 1:
                    insertOptAnalyse(contactInfo);
                    break;
                case 2:
                    deleteOptAnalyse(contactInfo);
                    break;
                case 3:
                    updateOptAnalyse(contactInfo);
                    break;
                default:
                    insertOptAnalyse(contactInfo);
                    break;
            }
        }
    }

    /**
     * Delete records (type 2) add nothing here, because deleteOptAnalyse already removed their
     * lookup rows. Each other record queues six rows. The flush counts contacts, not rows, so one
     * batch can hold up to 6000 operations. An empty vector never enters the loop and flushes
     * nothing.
     */
    public static void doUpdateLookUp(Vector<ContactInfo> contactArray) {
        int contactSize = contactArray.size();
        try {
            for (int i = 0; i < contactSize; i++) {
                ContactInfo info = contactArray.get(i);
                switch (info.actionType) {
                    case 1:
                        insertLookupContact(info);
                        break;
                    case 2:
                        break;
                    case 3:
                        updateLookupContact(info);
                        break;
                    default:
                        insertLookupContact(info);
                        break;
                }
                // Flushes after every 1000th contact and after the last one. With 2500 contacts it
                // flushes at i = 999, 1999 and 2499.
                if ((i + 1) % 1000 == 0 || i == contactSize - 1) {
                    executeLookupOperations();
                }
            }
        } catch (Exception e) {
            // Any exception stops the rest of the list. Rows queued but not yet flushed stay in
            // insertLookupOpts until the next executeLookupOperations.
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        }
    }

    /**
     * Applies every queued contact insert in a single batch. Call it after doOptAnalyse, or the
     * queued inserts never reach the provider.
     */
    public static void executeContactOperations() {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            resolver.applyBatch(RcsContract.AUTHORITY, insertContactOpts);
        } catch (Exception e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        }
        // The queue is cleared even when applyBatch failed, so a failed batch is dropped rather
        // than retried.
        insertContactOpts.clear();
    }

    public static void executeLookupOperations() {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            resolver.applyBatch(RcsContract.AUTHORITY, insertLookupOpts);
        } catch (Exception e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        }
        // Cleared even after a failure, so a failed lookup batch is discarded.
        insertLookupOpts.clear();
    }

    /**
     * Queues one insert that carries every contact column. Nothing touches the provider until
     * executeContactOperations runs.
     */
    private static void insertOptAnalyse(ContactInfo contact) {
        ContentValues values = new ContentValues();
        values.put("uid", contact.uid);
        values.put("name", contact.name);
        values.put("telephonenum", contact.tele);
        values.put("fixedtelephone", contact.fixed_tele);
        values.put("position", contact.position);
        values.put("position_name", contact.position_name);
        values.put("imag_path", contact.imag);
        values.put("short_num", contact.shortnum);
        // sort_key is always stored as an empty string, in inserts and in both kinds of update.
        values.put("sort_key", "");
        values.put("sort_num", contact.sort_num);
        values.put("organization", contact.organization_path);
        values.put("emailaddress", contact.email);
        values.put("organiztion_name", contact.organizationName);
        values.put("pinyin", contact.pinyin);
        values.put("pinyin_head", contact.pinyin_head);
        values.put("imacct", contact.imacct);
        values.put("visibility", contact.visibility);
        insertContactOpts.add(ContentProviderOperation.newInsert(RcsContract.Contact2.CONTACT_URI)
                .withValues(values).build());
    }

    /**
     * Removes the uid from the contact, favorites and lookup tables in one batch. Inserts for the
     * same uid already sitting in insertContactOpts are not affected and will still be applied
     * later.
     */
    private static void deleteOptAnalyse(ContactInfo contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newDelete(RcsContract.Contact2.CONTACT_URI)
                .withSelection("uid=?", new String[] {contact.uid}).build());
        operations.add(ContentProviderOperation.newDelete(RcsContract.Contact2.CONTACT_URI_COLLECT)
                .withSelection("uid=?", new String[] {contact.uid}).build());
        operations.add(ContentProviderOperation.newDelete(RcsContract.Contact2.LOOKUP_URI)
                .withSelection("uid=?", new String[] {contact.uid}).build());
        try {
            mContext.getContentResolver().applyBatch(RcsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        } catch (OperationApplicationException e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        }
    }

    /**
     * Updates the contact table first, then the favorites table. A favorites row is only updated,
     * never created.
     */
    private static void updateOptAnalyse(ContactInfo contact) {
        // 更新通讯录表
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI,
                null, "uid=?", new String[] {contact.uid},
                null);
        // No existing row means the update falls back to a queued insert. That insert is not
        // applied until the next executeContactOperations.
        if (cursor == null || cursor.getCount() <= 0) {
            insertOptAnalyse(contact);
        } else {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Writes the same columns as insertOptAnalyse except uid, which is used only in the
            // selection.
            operations.add(ContentProviderOperation.newUpdate(RcsContract.Contact2.CONTACT_URI)
                            .withSelection("uid=?", new String[] {contact.uid})
                            .withValue("name", contact.name)
                            .withValue("telephonenum", contact.tele)
                            .withValue("fixedtelephone", contact.fixed_tele)
                            .withValue("position", contact.position)
                            .withValue("position_name", contact.position_name)
                            .withValue("imag_path", contact.imag)
                            .withValue("short_num", contact.shortnum)
                            .withValue("sort_key", "")
                            .withValue("sort_num", contact.sort_num)
                            .withValue("organization", contact.organization_path)
                            .withValue("organiztion_name", contact.organizationName)
                            .withValue("pinyin", contact.pinyin)
                            .withValue("pinyin_head", contact.pinyin_head)
                            .withValue("emailaddress", contact.email)
                            .withValue("imacct", contact.imacct)
                            .withValue("visibility", contact.visibility)
                            .build());
            try {
                mContext.getContentResolver().applyBatch(RcsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
            } catch (OperationApplicationException e) {
                MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
            }
        }
        // Closed here because the variable is reused for the favorites query below.
        if (cursor != null) {
            cursor.close();
        }

        // 更新收藏表
        cursor = mContext.getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT,
                null, "uid=?", new String[] {contact.uid},
                null);
        // The favorites update writes fewer columns than the contact update: fixedtelephone,
        // sort_num, pinyin, pinyin_head, imacct and visibility are left as they were.
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newUpdate(RcsContract.Contact2.CONTACT_URI_COLLECT)
                            .withSelection("uid=?", new String[] {contact.uid})
                            .withValue("name", contact.name)
                            .withValue("telephonenum", contact.tele)
                            .withValue("position", contact.position)
                            .withValue("position_name", contact.position_name)
                            .withValue("imag_path", contact.imag)
                            .withValue("short_num", contact.shortnum)
                            .withValue("sort_key", "")
                            .withValue("organization", contact.organization_path)
                            .withValue("organiztion_name", contact.organizationName)
                            .withValue("emailaddress", contact.email)
                            .build());
            try {
                mContext.getContentResolver().applyBatch(RcsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
            } catch (OperationApplicationException e) {
                MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Queues one lookup row per search key. Each row repeats the contact's shared fields; key
     * holds that key's text and index_type holds its kind.
     */
    private static void insertLookupContact(ContactInfo info) {
        SparseArray<String> searchKeys = getSearchKeys(info);
        int size = searchKeys.size();
        for (int i = 0; i < size; i++) {
            int indexType = searchKeys.keyAt(i);
            ContentValues values = new ContentValues();
            values.put("uid", info.uid);
            values.put("name", info.name);
            values.put("telephonenum", info.tele);
            values.put("imag_path", info.imag);
            // Every row carries the pinyin initials in pinyin_name_key, whatever its own
            // index_type is.
            values.put("pinyin_name_key", searchKeys.get(ContactProcess.CAPITAL));
            // str_index and str_size are always written as -1 in these rows.
            values.put("str_index", -1);
            values.put("str_size", -1);
            values.put("position", info.position);
            values.put("organization", info.organization_path);
            values.put("key", searchKeys.get(indexType));
            // name_key holds the formatted phone number, not a name.
            values.put("name_key",
                    ContactsUtil.formatPhoneNumber(info.tele));
            values.put("weight", info.weight);
            values.put("index_type", indexType);
            values.put("imacct", info.imacct);
            insertLookupOpts.add(ContentProviderOperation.newInsert(RcsContract.Contact2.LOOKUP_URI)
                    .withValues(values).build());
        }
    }

    /**
     * The delete is applied at once, but the new rows are only queued. Until the next flush, this
     * uid has no lookup rows at all.
     */
    private static void updateLookupContact(ContactInfo info) {
        deleteLookupContact(info);
        insertLookupContact(info);
    }

    private static void deleteLookupContact(ContactInfo info) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newDelete(RcsContract.Contact2.LOOKUP_URI)
                .withSelection("uid=?", new String[] {info.uid}).build());
        try {
            mContext.getContentResolver().applyBatch(RcsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        } catch (OperationApplicationException e) {
            MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
        }
    }

    /**
     * Returns six entries; the initial capacity of 2 simply grows. For the name 张三, CAPITAL is
     * "zs" and FULLNAME is "zhangsan". A null name throws NullPointerException inside
     * getPinYinStringArray.
     */
    private static SparseArray<String> getSearchKeys(ContactInfo info) {
        SparseArray<String> searchKey = new SparseArray<String>(2);
        searchKey.put(ContactProcess.NUMBER, info.tele);
        searchKey.put(ContactProcess.NAME, info.name);
        String firstKeys[] = ContactProcess.getPinYinStringAndHeadChars(info.name);
        searchKey.put(ContactProcess.CAPITAL, firstKeys[0]);
        searchKey.put(ContactProcess.FULLNAME, firstKeys[1]);
        searchKey.put(ContactProcess.SHORTNUMBER, info.shortnum);
        String orgName = info.organizationName;
        searchKey.put(ContactProcess.ORGANIZATIONNAME, orgName);
        return searchKey;
    }

    /**
     * Returns one entry per char of source, in the same order. Only chars in U+4E00–U+9FA5 are
     * converted, and a character with several readings takes the first one.
     */
    private static String[] getPinYinStringArray(String source) {
        char chinese[] = source.toCharArray();
        if (ContactProcess.outputFormat == null) {
            ContactProcess.outputFormat = new HanyuPinyinOutputFormat();
            ContactProcess.outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            ContactProcess.outputFormat
                    .setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            ContactProcess.outputFormat
                    .setVCharType(HanyuPinyinVCharType.WITH_V);
        }
        int length = chinese.length;
        String pinyin[] = new String[length];
        String[] get = null;
        for (int i = 0; i < length; i++) {
            char currentChar = chinese[i];
            // Each char is tested on its own, so a name that mixes Chinese and other characters is
            // handled char by char.
            if (String.valueOf(chinese[i]).matches("[\\u4E00-\\u9FA5]+")) {
                if (!ContactProcess.pinyinMap.containsKey(currentChar)) {
                    try {
                        get = PinyinHelper.toHanyuPinyinStringArray(currentChar,
                                ContactProcess.outputFormat);
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        MyLogger.getLogger(ContactProcess.class.getName()).e("", e);
                    }
                    // A null result gives an empty entry, which getPinYinStringAndHeadChars skips.
                    // Nothing is cached for it, so the lookup is tried again on the next call.
                    if (get == null){
                        pinyin[i] = "";
                    }else{  //若有重音现象 需进一步改善
                        pinyin[i] = get[0];
                        ContactProcess.pinyinMap.put(currentChar, get[0]);
                    }

                } else {
                    pinyin[i] = ContactProcess.pinyinMap.get(currentChar);
                }
            } else {
                // Non-Chinese characters are kept as they are, case included, so "李a1" yields
                // ["li", "a", "1"].
                pinyin[i] = String.valueOf(currentChar);
            }
        }
        return pinyin;
    }

    /**
     * Returns {initials, full pinyin}. Each entry adds its first char to the initials and its
     * whole text to the full pinyin, so "Tom张" gives "Tomz" and "Tomzhang", and "王小明" gives "wxm"
     * and "wangxiaoming". An empty source gives two empty strings.
     */
    private static String[] getPinYinStringAndHeadChars(String string) {
        String pinyins[] = ContactProcess.getPinYinStringArray(string);
        StringBuilder pinyin = new StringBuilder();
        StringBuilder firstKeys = new StringBuilder();
        for (int i = 0; i < pinyins.length; i++) {
            String current = pinyins[i];
            if (!TextUtils.isEmpty(current)) {// 跳过没有拼音的字符
                pinyin.append(current);
                firstKeys.append(current.charAt(0));
            }
        }
        return new String[] {
                firstKeys.toString(), pinyin.toString()
        };
    }

}
