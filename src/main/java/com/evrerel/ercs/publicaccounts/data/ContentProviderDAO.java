/*
 * Stores and reads public-account data through the app's content provider: account rows
 * (PContact), their messages (PMessage) with media children (MediaBasic, MediaArticle), their
 * menus (PMenu, PSubMenuList), one PConversation row per account, and one merged Conversation row
 * selected by _type='3'. A single instance holds the ContentResolver and Context from the first
 * getInstance call. Writers such as the account sync, detail upsert and message insert change rows
 * and then call notifyChange on the affected URIs. Deleting accounts or messages, and marking
 * messages read, rebuild the conversation summaries from the newest received message still stored.
 * That rebuild runs through updateConversation, updatePConversation and
 * updateOrInsertConversation.
 */
package com.evrerel.ercs.publicaccounts.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.evrerel.ercs.R;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaBasic;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.helper.StringUtil;

/**
 * Lazy singleton: the private constructor is reached only through getInstance, so every caller
 * shares one resolver and one context.
 */
public class ContentProviderDAO implements PublicAccountsDAO {

    private ContentResolver contentResolver;
    /**
     * Set by the first getInstance call and never reset in this class, so the Context passed then
     * is the one kept.
     */
    private static ContentProviderDAO mInstance = null;
    /**
     * Kept to read string resources for conversation previews.
     */
    private Context mContext = null;

    /**
     * The resolver is fetched once here. Every method reuses it except updateUnreadStatus(String,
     * boolean), which gets its own from mContext for the merged-row check.
     */
    private ContentProviderDAO(Context context) {
        mContext = context;

        contentResolver = context.getContentResolver();
    }

    /**
     * Synchronized so two threads cannot each construct an instance; a ctx passed after the first
     * call is ignored.
     */
    public static synchronized ContentProviderDAO getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new ContentProviderDAO(ctx);
        }
        return mInstance;
    }

    /**
     * 更新公众账号列表
     *
     */
    @Override
    public boolean updatePContactList(List<PublicAccountsEntity> list) {
        //取出当前数据库内公众账号信息
        List<PublicAccountsDetailEntity> mExistlist = getPContactList();
        // The sync runs in two passes over a snapshot taken before any write. First each stored
        // account is updated or deleted according to the new list, then each new account missing
        // from the snapshot is inserted. Example: stored {A, B} and list {B, C} delete A with its
        // messages and PConversation, update B and insert C, then send one notifyChange. The flags
        // are reset per loop iteration, not per call.
        boolean isDelete = true;
        boolean isInsert = true;
        boolean isUpdated = false;

        // With no stored accounts the first pass is skipped and the second pass inserts every
        // entry of list.
        if (!mExistlist.isEmpty()) {
            for (PublicAccountsDetailEntity existAccount : mExistlist) {
                for (PublicAccountsEntity newAccount : list) {
                    if (existAccount.getPa_uuid().equals(newAccount.getPa_uuid())) {
                        isDelete = false;
                        ContentValues values = new ContentValues();
                        values.put("_logo", newAccount.getLogo());
                        values.put("_name", newAccount.getName());
                        values.put("_sip_uri", newAccount.getSip_uri());
                        // The stored _notify is written back, so a kept account's notification
                        // setting survives the sync; only logo, name and sip_uri come from the
                        // server entry.
                        values.put("_notify", existAccount.getNotify());
                        contentResolver.update(RcsContract.PContact.CONTENT_URI,
                                values,
                                "_pa_uuid=?",
                                new String[]{existAccount.getPa_uuid()});
                        isUpdated = true;
                    }
                }
                // isDelete is still true only when no entry of list carries this pa_uuid.
                if (isDelete) {
                    //如果没有，从当前数据库中删除该公众号
                    String where = "_pa_uuid=?";
                    String[] whereArgs = new String[]{existAccount.getPa_uuid()};
                    contentResolver.delete(RcsContract.PContact.CONTENT_URI, where, whereArgs);
                    contentResolver.delete(RcsContract.PMessage.CONTENT_URI, where, whereArgs);
                    contentResolver.delete(RcsContract.PConversation.CONTENT_URI, where, whereArgs);
                    isUpdated = true;

                }
                // Reset so the next stored account starts as a deletion candidate.
                isDelete = true;
            }

        }
        // New accounts are compared against the snapshot, not the table, so deletions in the first
        // pass do not change which accounts are inserted. A pa_uuid that appears twice in list and
        // is not stored gets inserted once per occurrence.
        for (PublicAccountsEntity newAccount : list) {
            for (PublicAccountsDetailEntity existAccount : mExistlist) {
                if (newAccount.getPa_uuid().equals(existAccount.getPa_uuid())) {
                    isInsert = false;
                }
            }
            if (isInsert) {
                //如果没有，在当前数据库中插入该公众号
                ContentValues cv = new ContentValues();
                cv.put("_pa_uuid", newAccount.getPa_uuid());
                cv.put("_logo", newAccount.getLogo());
                cv.put("_name", newAccount.getName());
                cv.put("_sip_uri", newAccount.getSip_uri());
                // A synced-in account gets the same starting _notify of 1 that
                // updateOrInsertPContactDetail gives a new row.
                cv.put("_notify", 1);
                cv.put("_subscribe_status", 1);
                contentResolver.insert(RcsContract.PContact.CONTENT_URI, cv);
                isUpdated = true;
            }
            isInsert = true;
        }

        // One change notification is sent after the whole sync, and only when a row was updated,
        // inserted or deleted.
        if (isUpdated) {
            contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
        }


        // Returns true in every case, including when nothing changed.
        return true;
    }

    @Override
    public List<PublicAccountsDetailEntity> getPContactList() {

        // Only the five projected columns are read, so the other fields of each entity keep their
        // defaults; getPContactDetail reads the full row. A null cursor yields an empty list.
        List<PublicAccountsDetailEntity> list = new LinkedList<PublicAccountsDetailEntity>();
        String[] projection = {"_pa_uuid",
                "_logo",
                "_name",
                "_sip_uri",
                "_notify"};
        Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI,
                projection,
                null,
                null, null);
        while (cursor != null && cursor.moveToNext()) {
            PublicAccountsDetailEntity item = new PublicAccountsDetailEntity();
            item.setPa_uuid(cursor.getString(cursor.getColumnIndex("_pa_uuid")));
            item.setLogo(cursor.getString(cursor.getColumnIndex("_logo")));
            item.setName(cursor.getString(cursor.getColumnIndex("_name")));
            item.setSip_uri(cursor.getString(cursor.getColumnIndex("_sip_uri")));
            item.setNotify(cursor.getInt(cursor.getColumnIndex("_notify")));
            list.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;

    }

    @Override
    public PublicAccountsDetailEntity getPContactDetail(String pa_uuid) {
        PublicAccountsDetailEntity padEntity = new PublicAccountsDetailEntity();
        Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI,
                null,
                "_pa_uuid=?",
                new String[]{String.valueOf(pa_uuid)}, null);
        // Only the first matching row is read. With no row, or a null cursor, the method returns
        // null rather than an empty entity.
        if (cursor != null && cursor.moveToNext()) {
            padEntity.setCompany(cursor.getString(cursor.getColumnIndex("_company")));
            padEntity.setIntro(cursor.getString(cursor.getColumnIndex("_intro")));
            padEntity.setLogo(cursor.getString(cursor.getColumnIndex("_logo")));
            padEntity.setMenutimestamp(cursor.getString(cursor.getColumnIndex("_menu_timestamp")));
            padEntity.setMenutype(cursor.getInt(cursor.getColumnIndex("_menu_type")));
            padEntity.setName(cursor.getString(cursor.getColumnIndex("_name")));
            padEntity.setPa_uuid(cursor.getString(cursor.getColumnIndex("_pa_uuid")));
            padEntity.setQrcode(cursor.getString(cursor.getColumnIndex("_qrcode")));
            padEntity.setRecommendlevel(cursor.getInt(cursor.getColumnIndex("_recommend_level")));
            padEntity.setSip_uri(cursor.getString(cursor.getColumnIndex("_sip_uri")));
            padEntity.setSubscribestatus(cursor.getInt(cursor.getColumnIndex("_subscribe_status")));
            padEntity.setType(cursor.getInt(cursor.getColumnIndex("_type")));
            padEntity.setUpdatetime(cursor.getString(cursor.getColumnIndex("_update_time")));
            padEntity.setNotify(cursor.getInt(cursor.getColumnIndex("_notify")));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            padEntity = null;
        }
        return padEntity;
    }

    @Override
    public boolean updateOrInsertPContactDetail(PublicAccountsDetailEntity item) {
        // Upsert keyed on pa_uuid in which _update_time decides whether an existing row is
        // rewritten. Stored t1 with item t1 writes nothing; item t2 or a null item time rewrites
        // the row; both null writes nothing.
        String[] selectionArgs = new String[]{String.valueOf(item.getPa_uuid())};
        Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI, null, "_pa_uuid=?", selectionArgs, null);
        boolean isUpdated = false;
        ContentValues values = new ContentValues();
        values.put("_company", item.getCompany());
        values.put("_intro", item.getIntro());
        values.put("_logo", item.getLogo());
        values.put("_menu_timestamp", item.getMenutimestamp());
        values.put("_menu_type", item.getMenutype());
        values.put("_name", item.getName());
        values.put("_pa_uuid", item.getPa_uuid());
        values.put("_qrcode", item.getQrcode());
        values.put("_recommend_level", item.getRecommendlevel());
        values.put("_sip_uri", item.getSip_uri());
        values.put("_subscribe_status", item.getSubscribestatus());
        values.put("_type", item.getType());
        values.put("_update_time", item.getUpdatetime());
        // A new row starts with _notify 1. An update keeps the stored _notify.
        values.put("_notify", 1);
        if (cursor != null && cursor.moveToNext()) {
            String tTimestamp = cursor.getString(cursor.getColumnIndex("_update_time"));
            // Two null timestamps count as unchanged, and the early return also skips
            // notifyChange.
            if (item.getUpdatetime() == null && tTimestamp == null) {
                cursor.close();
                return true;
            }
            if (item.getUpdatetime() == null || !item.getUpdatetime().equals(tTimestamp)) {
                values.remove("_notify");
                contentResolver.update(RcsContract.PContact.CONTENT_URI, values, "_pa_uuid=?", selectionArgs);
                isUpdated = true;
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            contentResolver.insert(RcsContract.PContact.CONTENT_URI, values);
            isUpdated = true;
        }
        // Observers of PContact are told only when a row was inserted or updated.
        if (isUpdated) {
            contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
        }
        // Returns true whether or not anything was written.
        return true;
    }

    @Override
    public boolean deletePContactDetail(String pa_uuid) {
        String where = "_pa_uuid=?";
        // Only the PContact row is deleted here; the account's PMessage rows are left. The three
        // notifications below go out only when a contact row was removed.
        int isSuccess = contentResolver.delete(RcsContract.PContact.CONTENT_URI, where, new String[]{String.valueOf(pa_uuid)});
        if (isSuccess > 0) {
            contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
            contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
            contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);
        }

        if (isSuccess > 0) {
            // Refreshes the merged Conversation row from the newest received message across all
            // accounts.
            updateConversation();
            CommonPMessage msg = null;
            // Takes the account's newest received message, restricted to unread ones while any
            // remain. The list is fetched twice: once to test its size and once to take the first
            // element.
            if (getPMessageList(pa_uuid, "_create_time", true).size() > 0)
                msg = getPMessageList(pa_uuid, "_create_time", true).get(0);
            // getPConversationId creates the PConversation row if it is absent. With msg null,
            // updatePConversation then deletes that row by id, so an account with no received
            // messages ends with no PConversation row.
            updatePConversation(getPConversationId(pa_uuid), msg);
        }

        // True when at least one PContact row matched pa_uuid.
        return isSuccess > 0 ? true : false;
    }


    /**
     * Rebuilds or removes the merged public-account row in Conversation. The list holds received
     * messages of every account, newest first, narrowed to unread ones when any exist, and its
     * first entry becomes the preview. With no received messages at all, the row selected by
     * _type='3' is deleted.
     */
    private void updateConversation() {
        CommonPMessage msg;
        List<CommonPMessage> msgs = getPMessageList(null, "_create_time", true);
        if (msgs != null && msgs.size() > 0) {
            msg = msgs.get(0);
            updateOrInsertConversation(msg);
        } else {
            contentResolver.delete(RcsContract.Conversation.CONTENT_URI, "_type='3'", null);
        }
    }

    @Override
    public List<CommonPMessage> getPMessageList(String pa_uuid, String orderByColumn, boolean isRecv) {
        // The selection is built from up to three parts: the account, received status '5' when
        // isRecv is set, and _read='1' when unread received rows exist. Example: pa_uuid "A",
        // isRecv true and one unread row give "_pa_uuid= ?  and _status= '5'  and _read='1' " with
        // args [A]. With pa_uuid null and isRecv false, the selection stays null and every message
        // is returned.
        String selection = null;
        String sortOrder = null;
        List<String> selectionArgs = new ArrayList<>();
        if (pa_uuid != null && !pa_uuid.isEmpty()) {
            selection = "_pa_uuid= ? ";
            selectionArgs.add(pa_uuid);
        }
        if (orderByColumn != null && !orderByColumn.isEmpty()) {
            // orderByColumn goes into the ORDER BY text as given and is always sorted descending;
            // null or empty leaves the provider's default order.
            sortOrder = orderByColumn + " DESC";
        }
        if (isRecv) {
            if (pa_uuid != null && !pa_uuid.isEmpty()) {
                // selection is already non-null here because the pa_uuid test above set it, so the
                // concatenation cannot produce "null and ...".
                selection += " and _status= '5' ";
            } else {
                selection = "_status= '5' ";
            }
            // The unread test runs over the received rows of the same account/status. While any of
            // them still has _read='1' (unread, since 0 marks read), the list is narrowed to unread
            // rows. Once they are all read, all received rows are returned.
            Cursor readCursor = contentResolver.query(RcsContract.PMessage.CONTENT_URI, null, selection + " and _read='1' ",
                    selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), null);
            if (readCursor != null && readCursor.moveToNext()) {
                selection += " and _read='1' ";
            }
            if (readCursor != null) {
                readCursor.close();
            }
        }
        // Each row of this query triggers two more queries for its media children. A list of n
        // messages therefore costs 2n+2 provider queries when isRecv is true and 2n+1 otherwise.
        Cursor pmCursor = contentResolver.query(RcsContract.PMessage.CONTENT_URI,
                null,
                selection,
                selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
                sortOrder);
        List<CommonPMessage> msgs = new ArrayList<>();
        while (pmCursor != null && pmCursor.moveToNext()) {
            CommonPMessage msg = new CommonPMessage();
            // msg_uuid is read first because it keys both child lookups below.
            String msg_uuid = pmCursor.getString(pmCursor.getColumnIndex("_msg_uuid"));
            msg.set_conversation_id(pmCursor.getInt(pmCursor.getColumnIndex("_conversation_id")));
            msg.setCreate_time(pmCursor.getString(pmCursor.getColumnIndex("_create_time")));
            msg.setMedia_type(pmCursor.getString(pmCursor.getColumnIndex("_media_type")));
            msg.setMsg_uuid(msg_uuid);
            msg.setPa_uuid(pmCursor.getString(pmCursor.getColumnIndex("_pa_uuid")));
            msg.set_read(pmCursor.getInt(pmCursor.getColumnIndex("_read")));
            msg.set_send_recv(pmCursor.getInt(pmCursor.getColumnIndex("_send_recv")));
            msg.setSms_digest(pmCursor.getString(pmCursor.getColumnIndex("_sms_digest")));
            msg.set_status(pmCursor.getInt(pmCursor.getColumnIndex("_status")));
            msg.setText(pmCursor.getString(pmCursor.getColumnIndex("_text")));
            msg.setAudio_path(pmCursor.getString(pmCursor.getColumnIndex("_audio_path")));
            msg.setPic_uri(pmCursor.getString(pmCursor.getColumnIndex("_pic_uri")));
            // The table keeps no pic type: a sent GIF is told by its file name, as the sender tells it.
            msg.set_pic_type(msg.getPic_uri() != null && msg.getPic_uri().endsWith("gif") ? 1 : 0);
            //查询PMessage中的Basic
            Cursor mbcursor = contentResolver.query(RcsContract.MediaBasic.CONTENT_URI,
                    null,
                    "_msg_uuid=?",
                    new String[]{String.valueOf(msg_uuid)},
                    null);
            // Only the first MediaBasic row per message is used; when there is none, the message's
            // basic is left unset.
            if (mbcursor != null && mbcursor.moveToNext()) {
                MediaBasic basic = new MediaBasic();
                basic.setDuration(mbcursor.getString(mbcursor.getColumnIndex("_duration")));
                basic.setFilesize(mbcursor.getString(mbcursor.getColumnIndex("_file_size")));
                basic.setFiletype(mbcursor.getString(mbcursor.getColumnIndex("_file_type")));
                basic.setMedia_uuid(mbcursor.getString(mbcursor.getColumnIndex("_media_uuid")));
                basic.setOriginal_link(mbcursor.getString(mbcursor.getColumnIndex("_original_link")));
                basic.setThumb_link(mbcursor.getString(mbcursor.getColumnIndex("_thumb_link")));
                basic.setTitle(mbcursor.getString(mbcursor.getColumnIndex("_title")));
                msg.setBasic(basic);
            }
            if (mbcursor != null) {
                mbcursor.close();
            }
            //查询PMessage中的MediaArticle
            Cursor macursor = contentResolver.query(RcsContract.MediaArticle.CONTENT_URI,
                    null,
                    "_msg_uuid =?",
                    new String[]{String.valueOf(msg_uuid)},
                    null);
            // Every MediaArticle row of the message is collected, and the list is set even when
            // empty, so messages from this method carry an empty list rather than null.
            LinkedList<MediaArticle> articleList = new LinkedList<>();
            while (macursor != null && macursor.moveToNext()) {
                MediaArticle ma = new MediaArticle();
                ma.setAuthor(macursor.getString(macursor.getColumnIndex("_author")));
                ma.setDigest(macursor.getString(macursor.getColumnIndex("_digest")));
                ma.setMain_text(macursor.getString(macursor.getColumnIndex("_main_text")));
                ma.setMedia_uuid(macursor.getString(macursor.getColumnIndex("_media_uuid")));
                ma.setOriginal_link(macursor.getString(macursor.getColumnIndex("_original_link")));
                ma.setSource_link(macursor.getString(macursor.getColumnIndex("_source_link")));
                ma.setThumb_link(macursor.getString(macursor.getColumnIndex("_thumb_link")));
                ma.setTitle(macursor.getString(macursor.getColumnIndex("_title")));
                ma.setArticle_Source_Link(macursor.getString(macursor.getColumnIndex("_article_source_link")));
                articleList.add(ma);
            }
            if (macursor != null) {
                macursor.close();
            }
            msg.setArticleList(articleList);
            msgs.add(msg);
        }
        if (pmCursor != null) {
            pmCursor.close();
        }
        return msgs;
    }

    /**
     * 更新PMenu表
     */
    @Override
    public boolean updateOrInsertPMenuEntity(String pa_uuid, MenuInfoEntity item) {
        // The account's menu is replaced only when its timestamp changes. The _time_stamp of the
        // first stored menu row is compared with item's: both null, or equal values, leave the
        // tables alone and return false. A difference deletes every menu and submenu row of the
        // account and reinserts item; with no stored rows, item is inserted directly.
        Cursor pmCursor = contentResolver.query(RcsContract.PMenu.CONTENT_URI,
                null,
                "_pa_uuid=? ",
                new String[]{String.valueOf(pa_uuid)}, null);
        boolean result = false;
        if (pmCursor != null && pmCursor.moveToNext()) {
            String time_stamp = pmCursor.getString(pmCursor.getColumnIndex("_time_stamp"));
            if (time_stamp != null || item.getMenutimestamp() != null) {
                if (time_stamp == null || !time_stamp.equals(item.getMenutimestamp())) {
                    //删除
                    if (deletePMenuEntity(pa_uuid, item)) {
                        //插入
                        result = insertPMenuEntity(pa_uuid, item);
                    }
                }
            }
            pmCursor.close();
        } else {
            if (pmCursor != null) {
                pmCursor.close();
            }
            result = insertPMenuEntity(pa_uuid, item);
        }
        return result;
    }

    /**
     * Deletes the submenu rows of the account's menu rows, if any, and then the account's menu
     * rows. Returns true only when menu rows were deleted.
     */
    private boolean deletePMenuEntity(String pa_uuid, MenuInfoEntity item) {
        String[] selectionArgs = new String[]{String.valueOf(pa_uuid)};
        // The projection is empty, and column 0 of each returned row is taken as the menu id to
        // match against _menu_id in PSubMenuList.
        Cursor qCursor = contentResolver.query(RcsContract.PMenu.CONTENT_URI, new String[]{}, "_pa_uuid=?", selectionArgs, null);
        if (qCursor != null) {
            while (qCursor.moveToNext()) {
                int menuID = qCursor.getInt(0);
                contentResolver.delete(RcsContract.PSubMenuList.CONTENT_URI, "_menu_id='" + menuID + "'", null);
            }
            // Menu rows are deleted after their submenus, because the submenu deletes above need
            // the menu rows' ids.
            int mdelete = contentResolver.delete(RcsContract.PMenu.CONTENT_URI, "_pa_uuid=?", selectionArgs);
            // False here means no menu row matched, which stops updateOrInsertPMenuEntity from
            // reinserting.
            if (mdelete > 0) {
                qCursor.close();
                return true;
            }
            qCursor.close();
        }
        return false;
    }

    private boolean insertPMenuEntity(String pa_uuid, MenuInfoEntity item) {
        // result becomes true only when a submenu batch returns results, so a menu with no
        // submenus is inserted yet reported as false. Example: menus A (two submenus) and B (none)
        // insert A, its two submenus and B, and return true. B alone is inserted but returns
        // false.
        boolean result = false;
        //先插入Menu在插入submenulist
        ContentValues pmvalues = new ContentValues();
        LinkedList<MenuInfoEntity.menu> menuList = item.getMenuList();
        int pm_id = -1;
        // pmvalues is reused across menus, but each iteration puts the same six keys, so no value
        // carries over from the previous menu.
        for (MenuInfoEntity.menu m : menuList) {
            pmvalues.put("_command_id", m.getCommandid());
            pmvalues.put("_pa_uuid", pa_uuid);
            pmvalues.put("_order", m.getPriority());
            pmvalues.put("_time_stamp", item.getMenutimestamp());
            pmvalues.put("_title", m.getTitle());
            pmvalues.put("_type", m.getType());
            LinkedList<MenuInfoEntity.menu> subMenuList = m.getSubMenuList();
            Uri pminsert = contentResolver.insert(RcsContract.PMenu.CONTENT_URI, pmvalues);
            // A failed menu insert skips that menu and its submenus.
            if (pminsert == null) continue;
            // The lookup matches by title within this account and takes the newest row, the one
            // just inserted. If nothing is found, pm_id keeps the previous menu's id, or -1.
            Cursor pmquery = contentResolver.query(RcsContract.PMenu.CONTENT_URI, new String[]{"_id"}, "_title=? and _pa_uuid=?", new String[]{String.valueOf(m.getTitle()), String.valueOf(pa_uuid)}, "_id DESC");
            if (pmquery != null && pmquery.moveToNext()) {
                pm_id = pmquery.getInt(0);
            }
            if (pmquery != null) {
                pmquery.close();
            }
            //在插入submenulist
            if (subMenuList != null && subMenuList.size() > 0) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                for (MenuInfoEntity.menu sm : subMenuList) {
                    ContentValues subvalues = new ContentValues();
                    subvalues.put("_command_id", sm.getCommandid());
                    // Each submenu points to its parent through _menu_id, the link that
                    // getPMenuEntityList and deletePMenuEntity follow.
                    subvalues.put("_menu_id", pm_id);
                    subvalues.put("_order", sm.getPriority());
                    subvalues.put("_title", sm.getTitle());
                    subvalues.put("_type", sm.getType());
                    ops.add(ContentProviderOperation.newInsert(RcsContract.PSubMenuList.CONTENT_URI)
                            .withValues(subvalues)
                            .build());
                }

                try {
                    // One batch runs per parent menu. A failure is logged and returns false at
                    // once, leaving later menus uninserted while rows from earlier menus stay.
                    ContentProviderResult[] applyBatch = contentResolver.applyBatch(RcsContract.AUTHORITY, ops);
                    if (applyBatch != null && applyBatch.length > 0) {
                        result = true;
                    }
                } catch (RemoteException e) {
                    MyLogger.getLogger("all").e("", e);
                    result = false;
                    return result;
                } catch (OperationApplicationException e) {
                    MyLogger.getLogger("all").e("", e);
                    result = false;
                    return result;
                }

            }
        }
        // Observers are told through the PMessage URI, not a PMenu one.
        if (result) contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
        return result;
    }

    /**
     * 获取PMenuEntity
     */
    @Override
    public MenuInfoEntity getPMenuEntityList(String pa_uuid) {
        // A blank pa_uuid drops the filter, so the menus of every account are merged into one
        // entity.
        String  selection = null;
        MenuInfoEntity me = new MenuInfoEntity();
        String[] selectionArgs = null;
        if (!StringUtil.isBlank(pa_uuid)) {
            selection = "_pa_uuid=?";
            selectionArgs = new String[]{pa_uuid};
        }
        // A null cursor returns an entity with neither a menu list nor a timestamp set.
        Cursor pmCursor = contentResolver.query(RcsContract.PMenu.CONTENT_URI, null, selection, selectionArgs, null);
        if(pmCursor != null) {
            LinkedList<MenuInfoEntity.menu> menuList = new LinkedList<>();
            String time  = null;
            while(pmCursor.moveToNext()) {
                // Overwritten on every row, so the entity ends with the _time_stamp of the last
                // menu row read; insertPMenuEntity writes the same stamp on every menu row of one
                // call.
                time = pmCursor.getString(pmCursor.getColumnIndex("_time_stamp"));
                MenuInfoEntity.menu m = me.new menu();
                m.setCommandid(pmCursor.getString(pmCursor.getColumnIndex("_command_id")));
                m.setPriority(pmCursor.getInt(pmCursor.getColumnIndex("_order")));
                m.setTitle(pmCursor.getString(pmCursor.getColumnIndex("_title")));
                m.setType(pmCursor.getInt(pmCursor.getColumnIndex("_type")));
                //查询submenu
                Cursor subCursor = contentResolver.query(RcsContract.PSubMenuList.CONTENT_URI, null, "_menu_id='" + pmCursor.getInt(pmCursor.getColumnIndex("_id")) + "'", null, null);
                // With a null sub-cursor the menu gets no submenu list; otherwise a list is set,
                // empty when the menu has no submenus.
                if(subCursor != null) {
                    LinkedList<MenuInfoEntity.menu> subs = new LinkedList<>();
                    while(subCursor.moveToNext()) {
                        MenuInfoEntity.menu sub = me.new menu();
                        sub.setCommandid(subCursor.getString(subCursor.getColumnIndex("_command_id")));
                        sub.setPriority(subCursor.getInt(subCursor.getColumnIndex("_order")));
                        sub.setTitle(subCursor.getString(subCursor.getColumnIndex("_title")));
                        sub.setType(subCursor.getInt(subCursor.getColumnIndex("_type")));
                        subs.add(sub);
                    }
                    m.setSubMenuList(subs);
                    subCursor.close();
                }
                menuList.add(m);
            }
            me.setMenutimestamp(time);
            me.setMenuList(menuList);
            pmCursor.close();
        }
        return me;
    }


    @Override
    public boolean insertLocalPMessage(String pa_uuid,CommonPMessage cMsg) {
        // A message and its media children are written as one applyBatch: the PMessage row first,
        // then one MediaArticle row per article, then at most one MediaBasic row. All of them are
        // keyed by cMsg's msg_uuid so getPMessageList can join them back. A RemoteException or
        // OperationApplicationException is logged and gives false.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        //插入PMessage
        ContentValues pmvalues = new ContentValues();
        pmvalues.put("_conversation_id", cMsg.get_conversation_id());
        pmvalues.put("_create_time", cMsg.getCreate_time());
        pmvalues.put("_media_type", cMsg.getMedia_type());
        pmvalues.put("_msg_uuid", cMsg.getMsg_uuid());
        // The account comes from the pa_uuid argument, not from cMsg.
        pmvalues.put("_pa_uuid", pa_uuid);
        pmvalues.put("_read", cMsg.get_read());
        pmvalues.put("_send_recv",cMsg.get_send_recv());
        pmvalues.put("_sms_digest",cMsg.getSms_digest());
        pmvalues.put("_text",cMsg.getText());
        MyLogger.getLogger(ContentProviderDAO.class.getName()).d("insertLocalPMessage msg text:" + cMsg.getText());
        pmvalues.put("_status",cMsg.get_status());
        pmvalues.put("_pic_uri",cMsg.getPic_uri());
        pmvalues.put("_audio_path",cMsg.getAudio_path());
        ops.add(ContentProviderOperation.newInsert(RcsContract.PMessage.CONTENT_URI)
                .withValues(pmvalues)
                .build());
        //插入MediaArticle
        LinkedList<MediaArticle> articleList = cMsg.getArticleList();
        if(articleList != null && articleList.size() > 0) {
            for(MediaArticle ma : articleList) {
                ContentValues mavalues = new ContentValues();
                mavalues.put("_author",ma.getAuthor());
                mavalues.put("_main_text",ma.getMain_text());
                mavalues.put("_digest",ma.getDigest());
                mavalues.put("_media_uuid",ma.getMedia_uuid());
                mavalues.put("_msg_uuid",cMsg.getMsg_uuid());
                mavalues.put("_original_link",ma.getOriginal_link());
                mavalues.put("_source_link",ma.getSource_link());
                mavalues.put("_thumb_link",ma.getThumb_link());
                mavalues.put("_title",ma.getTitle());
                mavalues.put("_article_source_link",ma.getArticle_Source_Link());
                ops.add(ContentProviderOperation.newInsert(RcsContract.MediaArticle.CONTENT_URI)
                        .withValues(mavalues)
                        .build());
            }
        }
        //插入MediaBasic
        MediaBasic basic = cMsg.getBasic();
        if(basic != null) {
            ContentValues mbvalues = new ContentValues();
            mbvalues.put("_duration",basic.getDuration());
            mbvalues.put("_file_size",basic.getFilesize());
            mbvalues.put("_file_type",basic.getFiletype());
            mbvalues.put("_media_uuid",basic.getMedia_uuid());
            mbvalues.put("_msg_uuid",cMsg.getMsg_uuid());
            String realPath;
            if("20".equals(cMsg.getMedia_type())) {
                String path = basic.getOriginal_link();
                // For media type "20" the original link is moved into a "real" subfolder beside
                // the file. Example: "/a/b/c.jpg" gives last 4, prefix "/a/b/" and name "/c.jpg"
                // with its slash kept, so "/a/b/real/c.jpg" is stored. A link with no "/" makes
                // substring(-1) throw, and so does a null link.
                int last = path.lastIndexOf("/");
                realPath = path.substring(0,last+1);
                String name = path.substring(last);
                realPath = realPath + "real" + name;
            } else {
                realPath = basic.getOriginal_link();
            }
            mbvalues.put("_original_link",realPath);
            mbvalues.put("_thumb_link",basic.getThumb_link());
            mbvalues.put("_title",basic.getTitle());
            ops.add(ContentProviderOperation.newInsert(RcsContract.MediaBasic.CONTENT_URI)
                    .withValues(mbvalues)
                    .build());
        }
        ContentProviderResult[] applyBatch = null;
        try {
            applyBatch = contentResolver.applyBatch(RcsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            MyLogger.getLogger("all").e("", e);
        } catch (OperationApplicationException e) {
            MyLogger.getLogger("all").e("", e);
        }
        boolean result = false;
        // Success means the batch returned results; only then is the PMessage URI notified.
        if (applyBatch != null && applyBatch.length > 0) {
            contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
            result = true;
        }else result = false;
        return result;
    }

    @Override
    public int getPConversationId(String pa_uuid) {
        // Returns the account's PConversation id and creates the row when none exists, so calling
        // it can write. It returns -1 only when the query cursor is null.
        int pconversationId = -1;
        Cursor qCursor = contentResolver.query(RcsContract.PConversation.CONTENT_URI, new String[]{"_id"}, "_pa_uuid=? ", new String[]{String.valueOf(pa_uuid)}, null);
        if(qCursor != null) {
            if(qCursor.moveToNext()) {//已存在对应pa_uuid的PConversation
                pconversationId = qCursor.getInt(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("_date", System.currentTimeMillis());
                values.put("_hide", RcsContract.PConversation.NOT_HIDE);
                values.put("_msg_content", "");
                values.put("_pa_uuid", pa_uuid);
                values.put("_unread_count", 0);
                Uri uri = contentResolver.insert(RcsContract.PConversation.CONTENT_URI, values);
                // The new id is read from the second path segment of the returned URI; for
                // example, a path ending in "<table>/12" gives 12. A null URI from the insert
                // makes this line throw.
                String idString = uri.getPathSegments().get(1);
                pconversationId = Integer.valueOf(idString);
            }
            qCursor.close();
        }

        return pconversationId;
    }

    @Override
    /**更新PConversation*/
    public boolean updatePConversation(int pconversationId, CommonPMessage cMsg) {
        // With cMsg null, the PConversation row is deleted and true is returned. Otherwise the row
        // is rewritten from cMsg with the preview from getPConversationContent and the account's
        // current unread count. An existing row is updated and the merged row refreshed; a missing
        // id leads to a plain insert that gets its own new id and leaves the merged row as it is.
        boolean result = false;
        if(cMsg == null) {
            contentResolver.delete(RcsContract.PConversation.CONTENT_URI, "_id=" + pconversationId, null);
            result = true;
        } else {
            ContentValues values = new ContentValues();
            values.put("_date", cMsg.getCreate_time());
            values.put("_hide", RcsContract.PConversation.NOT_HIDE);
            values.put("_msg_content", getPConversationContent(cMsg.getMedia_type(),cMsg));
            values.put("_pa_uuid", cMsg.getPa_uuid());
            values.put("_unread_count", getUnreadCount(cMsg.getPa_uuid()));
            Cursor qCursor = contentResolver.query(RcsContract.PConversation.CONTENT_URI, null, "_id='" + pconversationId + "' ", null, null);
            if(qCursor != null) {
                if(qCursor.moveToNext()) {
                    contentResolver.update(RcsContract.PConversation.CONTENT_URI, values, "_id='" + pconversationId + "' ", null);
                    updateOrInsertConversation(cMsg);
                } else {
                    contentResolver.insert(RcsContract.PConversation.CONTENT_URI, values);
                }
                result = true;
            }
            if(qCursor != null) {
                qCursor.close();
            }
            // Notified only when the cursor was non-null; a null cursor leaves result false and
            // nothing written.
            if(result) contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);
        }
        return result;
    }

    /**获取更新PConversation的欲更新的MsgContent*/
    private String getPConversationContent(String media_type, CommonPMessage cMsg) {
        String mContent;
        // media_type must be a decimal number, or Integer.valueOf throws. Type 50 takes the first
        // article's digest and needs at least one article in the list.
        int type = Integer.valueOf(media_type).intValue();
        switch (type) {
            case 50:
                mContent = cMsg.getArticleList().get(0).getDigest();
                break;
            case 20:
                mContent = mContext.getString(R.string.str_image);
                break;
            case 30:
                mContent = mContext.getString(R.string.str_video);
                break;
            case 40:
                mContent = mContext.getString(R.string.str_audio);
                break;
            default:
                // Any other type, 10 included, uses the message text.
                mContent = cMsg.getText();
        }
        return mContent;

    }

    @Override
    /** 更新Conversation*/
    public boolean updateOrInsertConversation(CommonPMessage cMsg) {
        try {
            ContentValues values = new ContentValues();
            // _date becomes a long converted from create_time by Utility.stringToLong with this
            // pattern; any exception in this method is caught below and logged.
            values.put("_date", Utility.stringToLong(cMsg.getCreate_time(), "yyyy-MM-dd HH:mm:ss"));
            values.put("_hide", RcsContract.Conversation.NOT_HIDE);
            String type = cMsg.getMedia_type();
            PublicAccountsDetailEntity detail = getPContactDetail(cMsg.getPa_uuid());
            // The preview is prefixed with the account's name, as in "<name>:hello"; the pa_uuid
            // when the account is not stored.
            String name = detail != null ? detail.getName() : cMsg.getPa_uuid();
            // Only types 10 and 50 write _msg_content, prefixed with the account name. Types 20,
            // 30 and 40 set just the content type, so this call writes no preview text for them,
            // and other types set neither. The 50 test uses endsWith, so any type ending in "50"
            // takes that branch.
            if(type.equals("10")) {
                values.put("_msg_content_type",RcsContract.Message.TYPE_TEXT);
                values.put("_msg_content",name+":"+cMsg.getText());
            } else if(type.equals("20")) {
                values.put("_msg_content_type",RcsContract.Message.TYPE_PIC);
            } else if(type.equals("30")) {
                values.put("_msg_content_type", RcsContract.Message.TYPE_VIDEO);
            } else if(type.equals("40")) {
                values.put("_msg_content_type", RcsContract.Message.TYPE_VOICE);
            } else if(type.endsWith("50")) {
                values.put("_msg_content_type",RcsContract.Message.TYPE_TEXT);
                values.put("_msg_content",name+":"+cMsg.getArticleList().get(0).getTitle());
            }
            // The merged row is written as a received message, whatever cMsg's direction.
            values.put("_msg_send_recv", RcsContract.Message.MSG_RECV);
            values.put("_msg_status", RcsContract.Message.STATUS_RECVED);
            values.put("_recipient_id", "-1");
            // The total and unread counts cover every public-account message, not just cMsg's
            // account.
            values.put("_total_count", getTotalCount(null));
            values.put("_type", RcsContract.Conversation.TYPE_MERGED_PUBLIC_ACCOUNT);
            values.put("_unread_count", getUnreadCount(null));
            // Upsert on the row selected by _type='3'. _top is put only on insert, so an existing
            // _top value is not overwritten.
            Cursor cursor = contentResolver.query(RcsContract.Conversation.CONTENT_URI, null, "_type='3'",null, null);
            if (cursor != null && cursor.moveToNext()) {
                contentResolver.update(RcsContract.Conversation.CONTENT_URI, values, "_type='3'", null);
            } else {
                values.put("_top", RcsContract.Conversation.NOT_TOP);
                contentResolver.insert(RcsContract.Conversation.CONTENT_URI, values);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        // Returns true even when an exception was caught.
        return true;
    }

    /**获取未读消息总数*/
    @Override
    public int getUnreadCount(String pa_uuid) {
        int unreadCount = 0;
        boolean byAccount = pa_uuid != null && !"".equals(pa_uuid);
        // _read='1' marks an unread message, as 0 marks read in updateUnreadStatus. A null or
        // empty pa_uuid counts unread messages of every account.
        String where =  byAccount ? "_read='1' and _pa_uuid=?" : "_read='1'";
        String[] whereArgs = byAccount ? new String[]{pa_uuid} : null;
        Cursor qCursor = contentResolver.query(RcsContract.PMessage.CONTENT_URI, null, where, whereArgs, null);
        // getCount is read only after moveToNext succeeds, which leaves 0 for an empty cursor; the
        // value itself is the full row count.
        if(qCursor != null && qCursor.moveToNext()) {
            unreadCount = qCursor.getCount();
        }
        if (qCursor != null) {
            qCursor.close();
        }
        return unreadCount;
    }

    /**获取消息总数*/
    @Override
    public int getTotalCount(String pa_uuid) {
        int totalCount = 0;
        // Same counting scheme as getUnreadCount, over all messages regardless of read state.
        boolean byAccount = pa_uuid !=null && !"".equals(pa_uuid);
        String where =  byAccount ? "_pa_uuid=?" : null;
        String[] whereArgs = byAccount ? new String[]{pa_uuid} : null;
        Cursor qCursor = contentResolver.query(RcsContract.PMessage.CONTENT_URI, null, where, whereArgs, null);
        if(qCursor != null && qCursor.moveToNext()) {
            totalCount = qCursor.getCount();
        }
        if (qCursor != null) {
            qCursor.close();
        }
        return totalCount;
    }
    /**
     * @return PConversationContact表中的记录列表，按日期倒序
     */
    @Override
    public List<PConversationContact> getPConversationContactsList() {
        List<PConversationContact> pccs = new ArrayList<>();
        // Rows come back newest _date first; a null cursor gives an empty list.
        Cursor qCursor = contentResolver.query(RcsContract.PConversationContact.CONTENT_URI, null, null, null, "_date DESC");
        if(qCursor != null) {
            while(qCursor.moveToNext()) {
                PConversationContact pcc = new PConversationContact();
                pcc.set_id(qCursor.getInt(qCursor.getColumnIndex("_id")));
                pcc.set_date(qCursor.getString(qCursor.getColumnIndex("_date")));
                pcc.set_hide(qCursor.getString(qCursor.getColumnIndex("_hide")));
                pcc.set_logo(qCursor.getString(qCursor.getColumnIndex("_logo")));
                pcc.set_msg_content(qCursor.getString(qCursor.getColumnIndex("_msg_content")));
                pcc.set_pa_uuid(qCursor.getString(qCursor.getColumnIndex("_pa_uuid")));
                pcc.set_unread_count(qCursor.getInt(qCursor.getColumnIndex("_unread_count")));
                pcc.set_name(qCursor.getString(qCursor.getColumnIndex("_name")));
                pccs.add(pcc);
            }
            qCursor.close();
        }
        return pccs;
    }


    @Override
    public boolean updateUnreadStatus(String pa_uuid) {
        boolean result = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String[] whereArgs = new String[]{String.valueOf(pa_uuid)};
        //update PMessage
        ContentValues pmValues = new ContentValues();
        //0表示已读
        pmValues.put("_read", RcsContract.PMessage.READ);
        String pmWhere = "_pa_uuid=?";
        // Every message of the account is marked read by a direct update outside the batch, so
        // both unread counts computed next already exclude them. Example: account A with 3 unread
        // and 2 unread elsewhere puts 0 on A's PConversation and 2 on the merged row.
        contentResolver.update(RcsContract.PMessage.CONTENT_URI, pmValues, pmWhere, whereArgs);
        //update PConversation
        ContentValues pcValues = new ContentValues();
        pcValues.put("_unread_count", getUnreadCount(pa_uuid));
        String pcWhere = "_pa_uuid=?";

        // The batch only copies the two counts into PConversation and into the merged Conversation
        // row.
        ops.add(ContentProviderOperation.newUpdate(RcsContract.PConversation.CONTENT_URI).withValues(pcValues).withSelection(pcWhere,whereArgs).build());
        //update Conversation
        ContentValues cValues = new ContentValues();
        cValues.put("_unread_count", getUnreadCount(null));
        String cWhere = "_type='3'";
        ops.add(ContentProviderOperation.newUpdate(RcsContract.Conversation.CONTENT_URI).withValues(cValues).withSelection(cWhere,null).build());
        try {
            ContentProviderResult[] applyBatch = contentResolver.applyBatch(RcsContract.AUTHORITY, ops);
            if (applyBatch != null && applyBatch.length > 0)
            {
                contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);
                // After a successful batch, the merged row is rebuilt through updateConversation.
                // That call inserts the row if it is missing, or deletes it when no received
                // message remains.
                updateConversation();
                result = true;
            }

        } catch (RemoteException e) {
            MyLogger.getLogger("all").e("", e);
        } catch (OperationApplicationException e) {
            MyLogger.getLogger("all").e("", e);
        }

        return result;
    }

    @Override
    public boolean updateUnreadStatus(String pa_uuid,boolean insertConversation) {
        boolean result = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String[] whereArgs = new String[]{String.valueOf(pa_uuid)};
        //update PMessage
        ContentValues pmValues = new ContentValues();
        //0表示已读
        pmValues.put("_read", RcsContract.PMessage.READ);
        String pmWhere = "_pa_uuid=?";
        contentResolver.update(RcsContract.PMessage.CONTENT_URI, pmValues, pmWhere, whereArgs);
        //update PConversation
        ContentValues pcValues = new ContentValues();
        pcValues.put("_unread_count", getUnreadCount(pa_uuid));
        String pcWhere = "_pa_uuid=?";
        ops.add(ContentProviderOperation.newUpdate(RcsContract.PConversation.CONTENT_URI).withValues(pcValues).withSelection(pcWhere,whereArgs).build());
        //update Conversation
        boolean isInsertConversation = true;
        // With insertConversation false and no merged row present, the rebuild after the batch is
        // skipped, so marking messages read does not create a merged row. With true, an existing
        // row or a null cursor, the rebuild runs as in updateUnreadStatus(String).
        if(!insertConversation) {
           Cursor cursor = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI, null, "_type='3'", null, null);
            if(cursor != null) {
                if(cursor.getCount() <= 0) {
                    isInsertConversation = false;
                }
                cursor.close();
            }
        }
        ContentValues cValues = new ContentValues();
        cValues.put("_unread_count", getUnreadCount(null));
        String cWhere = "_type='3'";
        ops.add(ContentProviderOperation.newUpdate(RcsContract.Conversation.CONTENT_URI).withValues(cValues).withSelection(cWhere,null).build());
        try {
            ContentProviderResult[] applyBatch = contentResolver.applyBatch(RcsContract.AUTHORITY, ops);
            if (applyBatch != null && applyBatch.length > 0)
            {
                contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);
                if(isInsertConversation)updateConversation();
                result = true;
            }

        } catch (RemoteException e) {
            MyLogger.getLogger("all").e("", e);
        } catch (OperationApplicationException e) {
            MyLogger.getLogger("all").e("", e);
        }

        return result;
    }


    @Override
    public int getPNotify(String pa_uuid) {
        // -1 means no PContact row for pa_uuid, or a null cursor; otherwise the stored _notify is
        // returned.
        int notify = -1;
        Cursor qCursor = contentResolver.query(RcsContract.PContact.CONTENT_URI, new String[]{"_notify"}, "_pa_uuid=? ", new String[]{String.valueOf(pa_uuid)}, null);
        if(qCursor != null) {
            if(qCursor.moveToNext()) {
                notify =  qCursor.getInt(0);
            }
            qCursor.close();
        }
        return notify;
    }


    @Override
    public void updateNotify(String pa_uuid, int notify) {
        // 更新PContact中的notify 字段
        ContentValues pnValues = new ContentValues();
        pnValues.put("_notify", notify);
        String pnWhere = "_pa_uuid=?";
        // No notifyChange follows, so PContact observers are not told of this change; an unknown
        // account updates no rows.
        contentResolver.update(RcsContract.PContact.CONTENT_URI,pnValues,pnWhere,new String[]{String.valueOf(pa_uuid)});
    }

    @Override
    public int deletePmessage(String pa_uuid, String msg_uuid) {
        // The filter is built from whichever ids are non-blank. ("A", null) gives "_pa_uuid=? "
        // with [A], (null, "m1") gives "_msg_uuid=?" with [m1], and both give "_pa_uuid=? and
        // _msg_uuid=?" with [A, m1]; the trailing space of the first part separates the two.
        String where = "";
        List<String> whereArgs = new ArrayList<>();
        if(!StringUtil.isBlank(pa_uuid)) {
            where = "_pa_uuid=? ";
            whereArgs.add(pa_uuid);
        }
        if(!StringUtil.isBlank(msg_uuid)) {
            if(StringUtil.isBlank(where)) {
                where = "_msg_uuid=?";
            } else {
                where += "and _msg_uuid=?";
            }
            whereArgs.add(msg_uuid);
        }
        // With both ids blank the selection becomes null, so every PMessage row is deleted.
        if(StringUtil.isBlank(pa_uuid) && StringUtil.isBlank(msg_uuid)) {
            where = null;
        }
        int delete = contentResolver.delete(RcsContract.PMessage.CONTENT_URI, where,
                whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]));
        // Any non-negative count, zero included, counts as success and triggers the notification
        // and the rebuild.
        if(delete >= 0) {
            contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
            // After a delete, the aggregate conversation and the account's PConversation are
            // rebuilt from the newest received message that is left. The account's row is
            // rebuilt only when pa_uuid is given.
            updateConversation();
            if(!StringUtil.isBlank(pa_uuid)) {
                CommonPMessage msg = null;
                if(getPMessageList(pa_uuid, "_create_time", true).size() > 0)
                    msg = getPMessageList(pa_uuid, "_create_time", true).get(0);
                updatePConversation(getPConversationId(pa_uuid), msg);
            }
        } else {
            delete = -1;
        }
        return delete;
    }

    /**
     * Unlike updateOrInsertPContactDetail, this writes whatever the _update_time is, and it always
     * returns true.
     */
    @Override
    public boolean updatePContactDetail(PublicAccountsDetailEntity item) {
        String[] selectionArgs = new String[]{String.valueOf(item.getPa_uuid())};
        Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI, null, "_pa_uuid=?", selectionArgs, null);
        ContentValues values = new ContentValues();
        values.put("_company", item.getCompany());
        values.put("_intro", item.getIntro());
        values.put("_logo", item.getLogo());
        values.put("_menu_timestamp", item.getMenutimestamp());
        values.put("_menu_type", item.getMenutype());
        values.put("_name", item.getName());
        values.put("_pa_uuid", item.getPa_uuid());
        values.put("_qrcode", item.getQrcode());
        values.put("_recommend_level", item.getRecommendlevel());
        values.put("_sip_uri", item.getSip_uri());
        values.put("_subscribe_status", item.getSubscribestatus());
        values.put("_type", item.getType());
        values.put("_update_time", item.getUpdatetime());
        // _notify is set to 1 on both the update and the insert, unlike
        // updateOrInsertPContactDetail, which keeps the stored value on update.
        values.put("_notify", 1);
        boolean isUpdated = false;
        boolean result = true;
        if (cursor != null && cursor.moveToNext()) {
            contentResolver.update(RcsContract.PContact.CONTENT_URI, values, "_pa_uuid=?", selectionArgs);
            isUpdated = true;
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            contentResolver.insert(RcsContract.PContact.CONTENT_URI, values);
            isUpdated = true;
        }
        if (isUpdated) {
            contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
        }
        return result;
    }

}
