/*
 * Stores public-account contacts, their menus and submenus, approval messages with media, and
 * per-account approval conversations through a content provider. It also keeps one merged
 * public-account row (_type '6') in the general conversation table in step with them. A single
 * instance from getInstance serves all callers through one ContentResolver. The detail and menu
 * upserts first read the stored row and compare timestamps, and they write only when something
 * changed; most writes are followed by notifyChange on the URIs they touched. Deleting a contact
 * or messages rebuilds the summaries: updateConversation refreshes or removes the merged row,
 * updateAConversation refreshes or removes the account's own row, and getAMessageList is the read
 * path both rebuilds use.
 */
package com.cmcc.eas.data;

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
import com.evrerel.ercs.publicaccounts.data.PConversationContact;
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
 * Holds no cached rows, so every method reads the provider afresh and sees writes made by other
 * components.
 */
public class ContentProviderApprovalDAO implements OfficeApprovalDAO {
	/**
	 * Used only to load the label strings in getAConversationContent.
	 */
	private Context mContext;
	private ContentResolver contentResolver;
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static ContentProviderApprovalDAO mInstance;

	private ContentProviderApprovalDAO(Context context) {
		mContext = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The context from the
	 * first call is kept in the static instance, and contexts passed on later calls are ignored.
	 */
	public synchronized static ContentProviderApprovalDAO getInstance(
			Context ctx) {
		if (null == mInstance) {
			mInstance = new ContentProviderApprovalDAO(ctx);
		}
		return mInstance;
	}

	/**
	 * Reconciles the stored contacts with the server list by uuid. Stored rows missing from the
	 * list are deleted, matching rows are refreshed, and new entities are inserted. Example:
	 * stored A, B and incoming B, C delete A, update B and insert C. Each stored row is compared
	 * with every incoming entity, so the cost grows with both list sizes. Returns true on every
	 * path, so a caller cannot learn from it whether any row was written.
	 */
	@Override
	public boolean updatePContactList(List<PublicAccountsEntity> list) {
		List<PublicAccountsDetailEntity> mExistlist = getPContactList();
		boolean isDelete = true;
		boolean isInsert = true;
		boolean isUpdated = false;
		if (!mExistlist.isEmpty()) {
			for (PublicAccountsDetailEntity item0 : mExistlist) {
				for (PublicAccountsEntity item1 : list) {
					// Stored uuids must be non-null, since equals is called on them. A uuid that
					// appears twice in list updates its row twice.
					if (item0.getPa_uuid().equals(item1.getPa_uuid())) {
						isDelete = false;

						ContentValues values = new ContentValues();
						values.put("_logo", item1.getLogo());
						values.put("_name", item1.getName());
						values.put("_sip_uri",
								item1.getSip_uri());
						// _notify and _subscribe_status are written back with their stored values,
						// so only the server's logo, name and sip uri change here.
						values.put("_notify",
								getPNotify(item0.getPa_uuid()));
						values.put("_subscribe_status",
								item0.getSubscribestatus());

						contentResolver
								.update(RcsContract.PContact.CONTENT_URI,
										values, "_pa_uuid=?",
										new String[] { item0.getPa_uuid() });
						isUpdated = true;
					}
				}
				// isDelete stays true only when no incoming entity shares this uuid. It is reset
				// below for the next stored row.
				if (isDelete) {
					isUpdated = true;
					String where = "_pa_uuid=?";
					contentResolver.delete(RcsContract.PContact.CONTENT_URI,
							where, new String[] { String.valueOf(item0.getPa_uuid()) });
				}
				isDelete = true;
			}

		}

		// Second pass: incoming entities with no stored counterpart are inserted as subscribed,
		// with status 1. When nothing was stored, every incoming entity is inserted.
		for (PublicAccountsEntity item1 : list) {
			for (PublicAccountsDetailEntity item0 : mExistlist) {
				if (item1.getPa_uuid().equals(item0.getPa_uuid())) {
					isInsert = false;
				}
			}
			if (isInsert) {
				ContentValues cv = new ContentValues();
				cv.put("_pa_uuid", item1.getPa_uuid());
				cv.put("_logo", item1.getLogo());
				cv.put("_name", item1.getName());
				cv.put("_sip_uri", item1.getSip_uri());
				cv.put("_subscribe_status", 1);
				contentResolver.insert(RcsContract.PContact.CONTENT_URI, cv);
				isUpdated = true;
			}
			isInsert = true;
		}
		// A single notification covers the whole pass and fires only if some row was written.
		if (isUpdated) {
			contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
		}
		return true;
	}

	/**
	 * Loads only uuid, logo, name, sip uri and subscribe status, so the other fields keep their
	 * entity defaults.
	 * Returns an empty list when the query yields no cursor.
	 */
	@Override
	public List<PublicAccountsDetailEntity> getPContactList() {
		List<PublicAccountsDetailEntity> list = new LinkedList<PublicAccountsDetailEntity>();
		String[] projection = { "_pa_uuid",
				"_logo", "_name",
				"_sip_uri", "_subscribe_status" };
		Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI,
				projection, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			PublicAccountsDetailEntity item = new PublicAccountsDetailEntity();
			item.setPa_uuid(cursor.getString(cursor
					.getColumnIndex("_pa_uuid")));
			item.setLogo(cursor.getString(cursor
					.getColumnIndex("_logo")));
			item.setName(cursor.getString(cursor
					.getColumnIndex("_name")));
			item.setSip_uri(cursor.getString(cursor
					.getColumnIndex("_sip_uri")));
			item.setSubscribestatus(cursor.getInt(cursor
					.getColumnIndex("_subscribe_status")));
			list.add(item);
		}
		if (null != cursor)
			cursor.close();
		return list;
	}

	/**
	 * Reads all columns of the first row that matches the uuid, and returns null when there is
	 * none. _notify is not copied here; getPNotify reads it. String.valueOf turns a null uuid into
	 * the text "null", so a null uuid matches only a row stored with that text.
	 */
	@Override
	public PublicAccountsDetailEntity getPContactDetail(String pa_uuid) {
		PublicAccountsDetailEntity padEntity = new PublicAccountsDetailEntity();
		Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI,
				null, "_pa_uuid=?",
				new String[] { String.valueOf(pa_uuid) }, null);

		if (cursor != null && cursor.moveToNext()) {
			padEntity.setCompany(cursor.getString(cursor
					.getColumnIndex("_company")));
			padEntity.setIntro(cursor.getString(cursor
					.getColumnIndex("_intro")));
			padEntity.setLogo(cursor.getString(cursor
					.getColumnIndex("_logo")));
			padEntity
					.setMenutimestamp(cursor.getString(cursor
							.getColumnIndex("_menu_timestamp")));
			padEntity.setMenutype(cursor.getInt(cursor
					.getColumnIndex("_menu_type")));
			padEntity.setName(cursor.getString(cursor
					.getColumnIndex("_name")));
			padEntity.setPa_uuid(cursor.getString(cursor
					.getColumnIndex("_pa_uuid")));
			padEntity.setQrcode(cursor.getString(cursor
					.getColumnIndex("_qrcode")));
			padEntity
					.setRecommendlevel(cursor.getInt(cursor
							.getColumnIndex("_recommend_level")));
			padEntity.setSip_uri(cursor.getString(cursor
					.getColumnIndex("_sip_uri")));
			padEntity
					.setSubscribestatus(cursor.getInt(cursor
							.getColumnIndex("_subscribe_status")));
			padEntity.setType(cursor.getInt(cursor
					.getColumnIndex("_type")));
			padEntity.setUpdatetime(cursor.getString(cursor
					.getColumnIndex("_update_time")));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			padEntity = null;
		}
		return padEntity;
	}


	/**
	 * Writes the full detail row, _notify included, when its update time differs from the stored
	 * one. When the uuid has no row yet, it inserts the row. Returns true on every path, and
	 * notifyChange fires only after an actual write.
	 */
	@Override
	public boolean updateOrInsertPContactDetail(
			PublicAccountsDetailEntity item) {
		Cursor cursor = contentResolver.query(RcsContract.PContact.CONTENT_URI,
				null, "_pa_uuid=?",
				new String[] { String.valueOf(item.getPa_uuid()) }, null);
		boolean isUpdated = false;
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("_company", item.getCompany());
		values.put("_intro", item.getIntro());
		values.put("_logo", item.getLogo());
		values.put("_menu_timestamp",
				item.getMenutimestamp());
		values.put("_menu_type", item.getMenutype());
		values.put("_name", item.getName());
		values.put("_pa_uuid", item.getPa_uuid());
		values.put("_qrcode", item.getQrcode());
		values.put("_recommend_level",
				item.getRecommendlevel());
		values.put("_sip_uri", item.getSip_uri());
		values.put("_subscribe_status",
				item.getSubscribestatus());
		values.put("_type", item.getType());
		values.put("_update_time", item.getUpdatetime());
		values.put("_notify", item.getNotify());
		if (null != cursor && cursor.moveToNext()) {
			String tTimestamp = cursor.getString(cursor
					.getColumnIndex("_update_time"));
			// Both times null counts as unchanged, and the method returns before any write.
			if (item.getUpdatetime() == null && tTimestamp == null) {
				result = true;
				cursor.close();
				return result;
			}
			// Example: stored "t1" with item "t2" updates, and item "t1" skips. Item null with
			// stored "t1", or item "t1" with stored null, also updates.
			if (item.getUpdatetime() != null
					&& item.getUpdatetime().equals(tTimestamp)) {
				result = true;
			} else {
				contentResolver.update(RcsContract.PContact.CONTENT_URI,
						values,
						"_pa_uuid=?",
						new String[] { String.valueOf(item.getPa_uuid()) });
				isUpdated = true;
				result = true;
			}
			cursor.close();
		} else {
			if (null != cursor) {
				cursor.close();
			}
			contentResolver.insert(RcsContract.PContact.CONTENT_URI, values);
			result = true;
			isUpdated = true;
		}
		if (isUpdated) {
			contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
		}
		return result;
	}

	/**
	 * Removes the contact row for the uuid. Only when a row was deleted does it notify contact,
	 * message and conversation observers and rebuild the summaries. The account's approval
	 * messages are not deleted here, so its conversation row is refreshed from whatever received
	 * messages remain.
	 */
	@Override
	public boolean deletePContactDetail(String pa_uuid) {
		String where = "_pa_uuid=?";
		int deletedRows = contentResolver.delete(
				RcsContract.PContact.CONTENT_URI, where,
				new String[] { String.valueOf(pa_uuid) });
		if (deletedRows > 0) {
			contentResolver.notifyChange(RcsContract.PContact.CONTENT_URI, null);
			contentResolver.notifyChange(
					RcsContract.ApprovalMessage.CONTENT_URI, null);
			contentResolver.notifyChange(
					RcsContract.ApprovalConversation.CONTENT_URI, null);
		}

		if (deletedRows > 0) {
			// The merged row is rebuilt first, from the newest received message of any account.
			updateConversation();
			CommonAMessage msg = null;
			// The newest received message of this account, or null when there is none; null makes
			// updateAConversation delete the account's row.
			if (getAMessageList(pa_uuid,
					"_create_time", true).size() > 0) {
				msg = getAMessageList(pa_uuid,
						"_create_time", true).get(0);
			}
			// getAConversationId inserts an empty row if the account has none. With a null msg,
			// that row is created and then deleted at once.
			updateAConversation(getAConversationId(pa_uuid), msg);
		}

		return deletedRows > 0;
	}

	/**
	 * Rebuilds the merged public-account row (_type '6') in the general conversation table from
	 * the newest received message across all accounts. When no received message is left, it
	 * deletes that row.
	 */
	private void updateConversation() {
		List<CommonAMessage> msgs = getAMessageList(null,
				"_create_time", true);
		if (msgs != null && msgs.size() > 0) {
			CommonAMessage msg = msgs.get(0);
			updateOrInsertConversation(msg);
		} else {
			contentResolver.delete(RcsContract.Conversation.CONTENT_URI,
					"_type='6'", null);
		}

	}

	/**
	 * Returns messages, newest first when orderByColumn is given, each with its first MediaBasic
	 * row and all of its MediaArticle rows attached. A null or empty pa_uuid means all accounts.
	 * isRecv limits the result to rows with _status '5', and narrows further to rows with _read
	 * '1' whenever at least one exists. getUnreadCount counts those same rows as unread.
	 */
	@Override
	public List<CommonAMessage> getAMessageList(String pa_uuid,
			String orderByColumn, boolean isRecv) {
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		if (pa_uuid != null && !pa_uuid.isEmpty()) {
			selection = "_pa_uuid= ? ";
			selectionArgs = new String[] { pa_uuid };
		}
		if (orderByColumn != null && !orderByColumn.isEmpty()) {
			sortOrder = orderByColumn + " DESC";
		}
		// Example: pa_uuid "A" with isRecv probes "_pa_uuid= ? and _status= '5' " plus " and
		// _read='1' ". Without pa_uuid and with isRecv false, the selection stays null and every
		// message is returned.
		if (isRecv) {
			if (pa_uuid != null && !pa_uuid.isEmpty()) {
				selection += " and _status= '5' ";
			} else {
				selection = "_status= '5' ";
			}

			// restrict to unread messages only when there are any
			Cursor readCursor = contentResolver.query(
					RcsContract.ApprovalMessage.CONTENT_URI, null,
					selection + " and _read='1' ", selectionArgs, null);
			// The probe and the final query share selectionArgs, so the uuid placeholder is bound
			// in both.
			if (readCursor != null && readCursor.moveToNext()) {
				selection += " and _read='1' ";
			}
			if (readCursor != null) {
				readCursor.close();
			}

		}

		Cursor pmCursor = contentResolver.query(
				RcsContract.ApprovalMessage.CONTENT_URI, null, selection,
				selectionArgs, sortOrder);

		List<CommonAMessage> msgs = new ArrayList<CommonAMessage>();
		// Each message costs two more queries, one per media table, both keyed by its _msg_uuid.
		while (pmCursor != null && pmCursor.moveToNext()) {
			CommonAMessage msg = new CommonAMessage();
			String msg_uuid = pmCursor.getString(pmCursor
					.getColumnIndex("_msg_uuid"));
			msg.set_conversation_id(pmCursor.getInt(pmCursor
					.getColumnIndex("_conversation_id")));
			msg.setCreate_time(pmCursor.getString(pmCursor
					.getColumnIndex("_create_time")));
			msg.setMedia_type(pmCursor.getString(pmCursor
					.getColumnIndex("_media_type")));
			msg.setMsg_uuid(msg_uuid);
			msg.setPa_uuid(pmCursor.getString(pmCursor
					.getColumnIndex("_pa_uuid")));
			msg.set_read(pmCursor.getInt(pmCursor
					.getColumnIndex("_read")));
			msg.set_send_recv(pmCursor.getInt(pmCursor
					.getColumnIndex("_send_recv")));
			msg.setSms_digest(pmCursor.getString(pmCursor
					.getColumnIndex("_sms_digest")));
			msg.set_status(pmCursor.getInt(pmCursor
					.getColumnIndex("_status")));
			msg.setText(pmCursor.getString(pmCursor
					.getColumnIndex("_text")));
			msg.setAudio_path(pmCursor.getString(pmCursor
					.getColumnIndex("_audio_path")));
			msg.setPic_uri(pmCursor.getString(pmCursor
					.getColumnIndex("_pic_uri")));
			Cursor mbcursor = contentResolver.query(
					RcsContract.MediaBasic.CONTENT_URI,
					null,
					"_msg_uuid=?",
					new String[] { String.valueOf(msg_uuid) }, null);

			// Only the first MediaBasic row is used. With none, basic stays unset on the message.
			if (mbcursor != null && mbcursor.moveToNext()) {
				MediaBasic basic = new MediaBasic();
				basic.setDuration(mbcursor.getString(mbcursor
						.getColumnIndex("_duration")));
				basic.setFilesize(mbcursor.getString(mbcursor
						.getColumnIndex("_file_size")));
				basic.setFiletype(mbcursor.getString(mbcursor
						.getColumnIndex("_file_type")));
				basic.setMedia_uuid(mbcursor.getString(mbcursor
						.getColumnIndex("_media_uuid")));
				basic.setOriginal_link(mbcursor.getString(mbcursor
						.getColumnIndex("_original_link")));
				basic.setThumb_link(mbcursor.getString(mbcursor
						.getColumnIndex("_thumb_link")));
				basic.setTitle(mbcursor.getString(mbcursor
						.getColumnIndex("_title")));
				msg.setBasic(basic);
			}
			if (mbcursor != null) {
				mbcursor.close();
			}

			Cursor macursor = contentResolver.query(
					RcsContract.MediaArticle.CONTENT_URI,
					null,
					"_msg_uuid =?",
					new String[] { String.valueOf(msg_uuid) }, null);
			// The article list is set even when empty, so messages read here never carry a null
			// list.
			LinkedList<MediaArticle> articleList = new LinkedList<MediaArticle>();
			while (macursor != null && macursor.moveToNext()) {
				MediaArticle ma = new MediaArticle();
				ma.setAuthor(macursor.getString(macursor
						.getColumnIndex("_author")));
				ma.setDigest(macursor.getString(macursor
						.getColumnIndex("_digest")));
				ma.setMain_text(macursor.getString(macursor
						.getColumnIndex("_main_text")));
				ma.setMedia_uuid(macursor.getString(macursor
						.getColumnIndex("_media_uuid")));
				ma.setOriginal_link(macursor.getString(macursor
						.getColumnIndex("_original_link")));
				ma.setSource_link(macursor.getString(macursor
						.getColumnIndex("_source_link")));
				ma.setThumb_link(macursor.getString(macursor
						.getColumnIndex("_thumb_link")));
				ma.setTitle(macursor.getString(macursor
						.getColumnIndex("_title")));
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
	 * Replaces an account's stored menu when its time stamp differs from item's, or inserts it
	 * when none is stored. Only the first stored row's _time_stamp is compared. Returns false when
	 * the stamps match or both are null; otherwise it returns the result of insertPMenuEntity.
	 */
	@Override
	public boolean updateOrInsertPMenuEntity(String pa_uuid,
			MenuInfoEntity item) {
		boolean result = false;
		Cursor pmCursor = contentResolver.query(RcsContract.PMenu.CONTENT_URI,
				null, "_pa_uuid=? ", new String[] { String.valueOf(pa_uuid) },
				null);

		if (null != pmCursor && pmCursor.moveToNext()) {
			String time_stamp = pmCursor.getString(pmCursor
					.getColumnIndex("_time_stamp"));
			if (time_stamp == null && item.getMenutimestamp() == null) {
				result = false;
			} else if (time_stamp != null
					&& time_stamp.equals(item.getMenutimestamp())) {
				result = false;
			} else {
				// The insert runs only when old menu rows were deleted. If the delete removes
				// nothing, result stays false and nothing is inserted.
				if (deletePMenuEntity(pa_uuid, item)) {
					result = insertPMenuEntity(pa_uuid, item);
				}
			}
			pmCursor.close();
		} else {
			if (null != pmCursor) {
				pmCursor.close();
			}
			result = insertPMenuEntity(pa_uuid, item);
		}
		return result;
	}

	/**
	 * Deletes the submenus of every stored menu row of this account first, if any, and its menus
	 * after that. Returns true only when menu rows were deleted.
	 */
	private boolean deletePMenuEntity(String pa_uuid, MenuInfoEntity item) {
		boolean result = false;

		Cursor qCursor = contentResolver.query(
				RcsContract.PMenu.CONTENT_URI,
				new String[] {},
				"_pa_uuid=?", new String[] { String.valueOf(pa_uuid) }, null);
		if (null != qCursor) {
			while (qCursor.moveToNext()) {
				int menuID = qCursor.getInt(0);
				contentResolver
						.delete(RcsContract.PSubMenuList.CONTENT_URI,
								"_menu_id='"
										+ menuID + "'", null);
			}
			{
				// Runs after the loop, so every menu id has been read and its submenus removed
				// before the menu rows go.
				int mdelete = contentResolver
						.delete(RcsContract.PMenu.CONTENT_URI,
								"_pa_uuid=?",
								new String[] { String.valueOf(pa_uuid) });
				if (mdelete > 0) {
					result = true;
				}
			}
			qCursor.close();
		}
		return result;
	}

	/**
	 * Inserts each top-level menu row, then batch-inserts its submenus with _menu_id set to that
	 * menu's id. result becomes true only through a submenu batch that returns results. A menu
	 * list with no submenus therefore returns false even though its menu rows are inserted. A
	 * failed batch stops the loop with false, and rows already inserted stay in place.
	 */
	private boolean insertPMenuEntity(String pa_uuid, MenuInfoEntity item) {
		boolean result = false;

		// pmvalues is reused for every menu, but all six keys are overwritten on each pass, so no
		// value carries over from the previous menu.
		ContentValues pmvalues = new ContentValues();
		// item must carry a non-null menu list, because the loop dereferences it.
		LinkedList<MenuInfoEntity.menu> menuList = item.getMenuList();
		int pm_id = -1;

		for (MenuInfoEntity.menu m : menuList) {
			pmvalues.put("_command_id", m.getCommandid());
			pmvalues.put("_pa_uuid", pa_uuid);
			pmvalues.put("_order", m.getPriority());
			pmvalues.put("_time_stamp", item.getMenutimestamp());
			pmvalues.put("_title", m.getTitle());
			pmvalues.put("_type", m.getType());

			LinkedList<MenuInfoEntity.menu> subMenuList = m.getSubMenuList();
			Uri pminsert = contentResolver.insert(RcsContract.PMenu.CONTENT_URI, pmvalues);
			// A menu whose insert returns null gets no submenus, and the loop moves on.
			if (null == pminsert) {
				continue;
			}

			// The new menu id is found by title within this account, newest row first, not taken from the returned Uri.
			// When the lookup finds nothing, pm_id keeps the previous menu's id, starting at -1.
			Cursor pmquery = contentResolver.query(
					RcsContract.PMenu.CONTENT_URI,
					new String[] { "_id" },
					"_title=? and _pa_uuid=?",
					new String[] { String.valueOf(m.getTitle()), String.valueOf(pa_uuid) }, "_id DESC");
			if (pmquery != null && pmquery.moveToNext()) {
				pm_id = pmquery.getInt(0);
			}
			if (pmquery != null) {
				pmquery.close();
			}

			if (subMenuList != null && subMenuList.size() > 0) {
				ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
				for (MenuInfoEntity.menu sm : subMenuList) {
					ContentValues subvalues = new ContentValues();
					subvalues.put("_command_id",
							sm.getCommandid());
					subvalues.put("_menu_id", pm_id);
					subvalues.put("_order",
							sm.getPriority());
					subvalues.put("_title",
							sm.getTitle());
					subvalues.put("_type", sm.getType());
					ops.add(ContentProviderOperation
							.newInsert(
									RcsContract.PSubMenuList.CONTENT_URI)
							.withValues(subvalues).build());
				}
				try {
					ContentProviderResult[] applyBatch = contentResolver.applyBatch(
							RcsContract.AUTHORITY,
							ops);
					if (applyBatch!=null && applyBatch.length > 0) {
						result = true;
					}
				} catch (RemoteException e) {
					MyLogger.getLogger("all").e("", e);
					result = false;
					break;
				} catch (OperationApplicationException e) {
					MyLogger.getLogger("all").e("", e);
					result = false;
					break;
				}
			}
		}
		// Only observers of the message URI are told; the menu URIs get no notification here.
		if (result) {
			contentResolver.notifyChange(
					RcsContract.ApprovalMessage.CONTENT_URI, null);
		}
		return result;
	}

	/**
	 * Builds a MenuInfoEntity from the stored menu rows, each with the submenus whose _menu_id
	 * equals that row's _id. A blank uuid selects the menus of all accounts. Always returns an
	 * entity; when the query yields no cursor, its list and stamp are left unset.
	 */
	@Override
	public MenuInfoEntity getPMenuEntityList(String pa_uuid) {
		String selection = null;
		String[] selectionArgs = null;
		MenuInfoEntity me = new MenuInfoEntity();
		if (!StringUtil.isBlank(pa_uuid)) {
			selection = "_pa_uuid=?";
			selectionArgs = new String[] { pa_uuid };
		}

		Cursor pmCursor = contentResolver.query(RcsContract.PMenu.CONTENT_URI,
				null, selection, selectionArgs, null);
		if (pmCursor != null) {
			LinkedList<MenuInfoEntity.menu> menuList = new LinkedList<MenuInfoEntity.menu>();
			String time = null;
			while (pmCursor.moveToNext()) {
				// The stamp kept is that of the last row read. insertPMenuEntity writes the same
				// stamp on every row of an account. The stamp stays null when there are no rows.
				time = pmCursor.getString(pmCursor.getColumnIndex("_time_stamp"));
				// menu is an inner class bound to its MenuInfoEntity, so instances are created
				// through me.
				MenuInfoEntity.menu m = me.new menu();
				m.setCommandid(pmCursor.getString(pmCursor.getColumnIndex("_command_id")));
				m.setPriority(pmCursor.getInt(pmCursor.getColumnIndex("_order")));
				m.setTitle(pmCursor.getString(pmCursor.getColumnIndex("_title")));
				m.setType(pmCursor.getInt(pmCursor.getColumnIndex("_type")));

				Cursor subCursor = contentResolver.query(
						RcsContract.PSubMenuList.CONTENT_URI,
						null,
						"_menu_id"
								+ "='"
								+ pmCursor.getInt(pmCursor
										.getColumnIndex("_id"))
								+ "'", null, null);
				if (subCursor != null) {
					LinkedList<MenuInfoEntity.menu> subs = new LinkedList<MenuInfoEntity.menu>();
					while (subCursor.moveToNext()) {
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

	/**
	 * Stores a message, its articles and its optional MediaBasic row in one applyBatch call on
	 * RcsContract.AUTHORITY, with the child rows linked by _msg_uuid. The pa_uuid argument is
	 * written, not any uuid inside cMsg. Returns true when the batch yields results.
	 * RemoteException and OperationApplicationException are logged, and either gives false.
	 */
	@Override
	public boolean insertLocalAMessage(String pa_uuid, CommonAMessage cMsg) {
		ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
		ContentValues pmvalues = new ContentValues();
		pmvalues.put("_conversation_id",
				cMsg.get_conversation_id());
		pmvalues.put("_create_time",
				cMsg.getCreate_time());
		pmvalues.put("_media_type",
				cMsg.getMedia_type());
		pmvalues.put("_msg_uuid", cMsg.getMsg_uuid());
		pmvalues.put("_pa_uuid", pa_uuid);
		pmvalues.put("_read", cMsg.get_read());
		pmvalues.put("_send_recv",
				cMsg.get_send_recv());
		pmvalues.put("_sms_digest",
				cMsg.getSms_digest());
		pmvalues.put("_text", cMsg.getText());
		pmvalues.put("_status", cMsg.get_status());
		pmvalues.put("_pic_uri", cMsg.getPic_uri());
		pmvalues.put("_audio_path", cMsg.getAudio_path());
		ops.add(ContentProviderOperation.newInsert(
				RcsContract.ApprovalMessage.CONTENT_URI).withValues(pmvalues)
				.build());

		LinkedList<MediaArticle> articleList = cMsg.getArticleList();
		if (articleList != null && articleList.size() > 0) {
			for (MediaArticle ma : articleList) {
				ContentValues mavalues = new ContentValues();
				mavalues.put("_author", ma.getAuthor());
				mavalues.put("_main_text",
						ma.getMain_text());
				mavalues.put("_digest", ma.getDigest());
				mavalues.put("_media_uuid",
						ma.getMedia_uuid());
				mavalues.put("_msg_uuid",
						cMsg.getMsg_uuid());
				mavalues.put("_original_link",
						ma.getOriginal_link());
				mavalues.put("_source_link",
						ma.getSource_link());
				mavalues.put("_thumb_link",
						ma.getThumb_link());
				mavalues.put("_title", ma.getTitle());
				ops.add(ContentProviderOperation.newInsert(
						RcsContract.MediaArticle.CONTENT_URI).withValues(
						mavalues).build());
			}
		}

		MediaBasic basic = cMsg.getBasic();
		if (basic != null) {
			ContentValues mbvalues = new ContentValues();
			mbvalues.put("_duration", basic.getDuration());
			mbvalues.put("_file_size", basic.getFilesize());
			mbvalues.put("_file_type", basic.getFiletype());
			mbvalues.put("_media_uuid",
					basic.getMedia_uuid());
			mbvalues.put("_msg_uuid", cMsg.getMsg_uuid());
			String realPath;
			// For media type "20", a "real" segment is put before the last path part. Example: in
			// "a/b/c.jpg" the last "/" is at index 3, giving "a/b/" + "real" + "/c.jpg", which is
			// "a/b/real/c.jpg". With no "/", last is -1 and the result is "real" followed by the
			// whole link, as in "realc.jpg". A null link throws here.
			if ("20".equals(cMsg
					.getMedia_type())) {
				// 处理图片
				String path = basic.getOriginal_link();
				int last = path.lastIndexOf("/");
				realPath = path.substring(0, last + 1);
				String name = path.substring(last);
				realPath = realPath + "real" + name;
			} else {
				realPath = basic.getOriginal_link();
			}
			mbvalues.put("_original_link", realPath);
			mbvalues.put("_thumb_link", basic.getThumb_link());
			mbvalues.put("_title", basic.getTitle());
			ops.add(ContentProviderOperation.newInsert(
					RcsContract.MediaBasic.CONTENT_URI).withValues(mbvalues)
					.build());
		}

		ContentProviderResult[] applyBatch = null;
		try {
			applyBatch = contentResolver.applyBatch(
					RcsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			MyLogger.getLogger("all").e("", e);
		} catch (OperationApplicationException e) {
			MyLogger.getLogger("all").e("", e);
		}
		
		// Only the message URI is notified after the batch.
		boolean result = false;
		if (applyBatch != null && applyBatch.length > 0) {
			contentResolver.notifyChange(
					RcsContract.ApprovalMessage.CONTENT_URI, null);
			result = true;

		} 
		return result;
	}

	/**
	 * Returns the account's approval conversation id, creating an empty row first (current time,
	 * empty content, zero unread, not hidden) when the account has none. Returns -1 only when the
	 * lookup yields no cursor.
	 */
	@Override
	public int getAConversationId(String pa_uuid) {
		int pconversationId = -1;
		Cursor qCursor = contentResolver.query(
				RcsContract.ApprovalConversation.CONTENT_URI,
				new String[] { "_id" },
				"_pa_uuid=? ", new String[] { String.valueOf(pa_uuid) }, null);
		if (qCursor != null) {
			if (qCursor.moveToNext()) {
				pconversationId = qCursor.getInt(0);
			} else {
				ContentValues values = new ContentValues();
				values.put("_date",
						System.currentTimeMillis());
				values.put("_hide", RcsContract.ApprovalConversation.NOT_HIDE);
				values.put("_msg_content", "");
				values.put("_pa_uuid", pa_uuid);
				values.put("_unread_count", 0);
				Uri uri = contentResolver.insert(RcsContract.ApprovalConversation.CONTENT_URI, values);
				// The id is taken from path segment 1 of the returned Uri. The provider's insert
				// Uri must therefore carry the row id as its second segment, and Integer.valueOf
				// throws on a non-numeric one.
				String idString = uri.getPathSegments().get(1);
				pconversationId = Integer.valueOf(idString);
			}
			qCursor.close();
		}
		return pconversationId;
	}

	/**
	 * With a null message, the row with this id is deleted and true is returned. Otherwise the row
	 * is rewritten from cMsg, or inserted when the id matches no row. Returns false only when the
	 * lookup yields no cursor.
	 */
	@Override
	public boolean updateAConversation(int aconversationId, CommonAMessage cMsg) {
		boolean result = false;
		if (cMsg == null) {
			contentResolver
					.delete(RcsContract.ApprovalConversation.CONTENT_URI,
							"_id="
									+ aconversationId, null);
			result = true;
		} else {
			ContentValues values = new ContentValues();
			// _date here takes the raw create time string, while the merged row stores it parsed
			// into a long.
			values.put("_date",
					cMsg.getCreate_time());
			values.put("_hide", RcsContract.ApprovalConversation.NOT_HIDE);
			values.put("_msg_content",
					getAConversationContent(cMsg.getMedia_type(), cMsg));
			values.put("_pa_uuid",
					cMsg.getPa_uuid());
			values.put("_unread_count",
					getUnreadCount(cMsg.getPa_uuid()));

			Cursor qCursor = contentResolver.query(
					RcsContract.ApprovalConversation.CONTENT_URI, null,
					"_id='"
							+ aconversationId + "' ", null, null);
			if (qCursor != null) {
				if (qCursor.moveToNext()) {
					contentResolver.update(
							RcsContract.ApprovalConversation.CONTENT_URI,
							values, "_id='"
									+ aconversationId + "' ", null);
					// Updating an existing row also rebuilds the merged row from cMsg; the insert
					// path below does not.
					updateOrInsertConversation(cMsg);
				} else {
					// The insert sets no _id, so the new row gets the id the provider assigns
					// rather than aconversationId.
					contentResolver.insert(
							RcsContract.ApprovalConversation.CONTENT_URI,
							values);
				}
				result = true;
			}

			if (qCursor != null) {
				qCursor.close();
			}
			if (result) {
				contentResolver.notifyChange(
						RcsContract.ApprovalConversation.CONTENT_URI, null);
			}
		}
		return result;
	}

	/**
	 * Maps the numeric media type to summary text. 20, 40 and 30 give the image, audio and video
	 * labels, 50 gives the first article's digest, and any other type gives the message text. A
	 * null or non-numeric type throws NumberFormatException, and type 50 needs a non-empty article
	 * list.
	 */
	private String getAConversationContent(String media_type, CommonAMessage cMsg) {
		String mContent;
		switch (Integer.valueOf(media_type)) {
		case 20:
			mContent = mContext.getString(R.string.str_image);
			break;
		case 40:
			mContent = mContext.getString(R.string.str_audio);
			break;
		case 30:
			mContent = mContext.getString(R.string.str_video);
			break;
		case 50:
			mContent = cMsg.getArticleList().get(0).getDigest();
			break;
		default:
			mContent = cMsg.getText();
			break;
		}

		return mContent;
	}

	/**
	 * Updates or inserts the single merged row (_type '6') from cMsg, with total and unread counts
	 * taken over all accounts' approval messages. Returns true on every path.
	 */
	@Override
	public boolean updateOrInsertConversation(CommonAMessage cMsg) {
		ContentValues values = new ContentValues();
		// The create time is parsed with the yyyy-MM-dd HH:mm:ss pattern into the long the merged
		// row stores.
		values.put("_date",
				Utility.stringToLong(cMsg.getCreate_time(),
						"yyyy-MM-dd HH:mm:ss"));
		values.put("_hide", RcsContract.Conversation.NOT_HIDE);
		String type = cMsg.getMedia_type();
		// The text prefix is the contact's name, or the uuid when no contact row exists.
		PublicAccountsDetailEntity mDetail = getPContactDetail(cMsg.getPa_uuid());
		String name;
		if (mDetail != null) {
			name = mDetail.getName();
		} else {
			name = cMsg.getPa_uuid();
		}
		// The media type must be non-null. For "20", "30" and "40" only the content type is
		// written, so an update keeps the row's previous _msg_content. The last test uses
		// endsWith, so any type ending in "50" is treated as an article message and needs a
		// non-empty article list.
		if (type.equals("10")) {
			values.put(
					"_msg_content_type",
					RcsContract.Message.TYPE_TEXT);
			values.put("_msg_content", name + ":"
					+ cMsg.getText());
		} else if (type.equals("20")) {
			values.put(
					"_msg_content_type",
					RcsContract.Message.TYPE_PIC);
		} else if (type.equals("30")) {
			values.put(
					"_msg_content_type",
					RcsContract.Message.TYPE_VIDEO);
		} else if (type.equals("40")) {
			values.put(
					"_msg_content_type",
					RcsContract.Message.TYPE_VOICE);
		} else if (type.endsWith("50")) {
			values.put(
					"_msg_content_type",
					RcsContract.Message.TYPE_TEXT);
			values.put("_msg_content", name + ":"
					+ cMsg.getArticleList().get(0).getTitle());
		}
		values.put("_msg_send_recv",
				RcsContract.Message.MSG_RECV);
		values.put("_msg_status",
				RcsContract.Message.STATUS_RECVED);
		values.put("_recipient_id", "-1");
		values.put("_top", RcsContract.Conversation.NOT_TOP);
		values.put("_total_count", getTotalCount(null));
		values.put("_type",
				RcsContract.Conversation.TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT);
		values.put("_unread_count", getUnreadCount(null));

		Cursor cursor = contentResolver.query(
				RcsContract.Conversation.CONTENT_URI, null,
				"_type='6'", null, null);
		if (cursor != null && cursor.moveToNext()) {
			contentResolver.update(
					RcsContract.Conversation.CONTENT_URI,
					values, "_type='6'", null);
		} else {
			contentResolver.insert(RcsContract.Conversation.CONTENT_URI,
					values);
		}
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}

	/**
	 * Counts approval messages with _read '1', either for one account or, when pa_uuid is null or
	 * empty, for all accounts. Returns 0 when the query gives no rows or no cursor.
	 */
	@Override
	public int getUnreadCount(String pa_uuid) {
		int unreadCount = 0;
		String s;
		String[] args;
		if (pa_uuid == null || "".equals(pa_uuid)) {
			s = "_read='1'";
			args = null;
		} else {
			s = "_read='1'"
					+ " and _pa_uuid=?";
			args = new String[] { pa_uuid };
		}
		Cursor qCursor = contentResolver.query(
				RcsContract.ApprovalMessage.CONTENT_URI,
				null,
				s, args,
				null);
		// moveToNext only guards against an empty result; getCount still returns the full row
		// count.
		if (qCursor != null && qCursor.moveToNext()) {
			unreadCount = qCursor.getCount();
		}
		if (qCursor != null) {
			qCursor.close();
		}
		return unreadCount;
	}

	/**
	 * Counts all approval messages of one account, or of every account when pa_uuid is null or
	 * empty. Returns 0 when there are no rows or no cursor.
	 */
	@Override
	public int getTotalCount(String pa_uuid) {
		int totalCount = 0;
		String s;
		String[] args;
		if (pa_uuid == null || "".equals(pa_uuid)) {
			s = null;
			args = null;
		} else {
			s = "_pa_uuid=?";
			args = new String[] { pa_uuid };
		}
		Cursor qCursor = contentResolver.query(
				RcsContract.ApprovalMessage.CONTENT_URI, null, s, args, null);
		if (qCursor != null && qCursor.moveToNext()) {
			totalCount = qCursor.getCount();
		}
		if (qCursor != null) {
			qCursor.close();
		}
		return totalCount;
	}

	/**
	 * Lists every row behind the approval conversation contact URI, with name and logo alongside
	 * the conversation fields. Returns an empty list when the query gives no cursor.
	 */
	@Override
	public List<PConversationContact> getACustomConversationContactsList() {
		List<PConversationContact> pccs = new ArrayList<PConversationContact>();
		Cursor qCursor = contentResolver.query(
				RcsContract.ApprovalConversationContact.CONTENT_URI, null,
				null, null, null);
		if (qCursor != null) {
			while (qCursor.moveToNext()) {
				PConversationContact pcc = new PConversationContact();
				pcc.set_id(qCursor.getInt(qCursor
						.getColumnIndex("_id")));
				pcc.set_date(qCursor.getString(qCursor
						.getColumnIndex("_date")));
				pcc.set_hide(qCursor.getString(qCursor
						.getColumnIndex("_hide")));
				pcc.set_logo(qCursor.getString(qCursor
						.getColumnIndex("_logo")));
				pcc.set_msg_content(qCursor.getString(qCursor
						.getColumnIndex("_msg_content")));
				pcc.set_pa_uuid(qCursor.getString(qCursor
						.getColumnIndex("_pa_uuid")));
				pcc.set_unread_count(qCursor.getInt(qCursor
						.getColumnIndex("_unread_count")));
				pcc.set_name(qCursor.getString(qCursor
						.getColumnIndex("_name")));
				pccs.add(pcc);
			}
			qCursor.close();
		}
		return pccs;
	}

	/**
	 * Marks every message of an account as READ, then batch-updates the account's unread count and
	 * the merged row's unread count. Returns true only when the batch yields results; a failed
	 * batch is logged and gives false.
	 */
	@Override
	public boolean updateUnreadStatus(String pa_uuid) {
		boolean result = false;
		ArrayList<ContentProviderOperation> ops =  new ArrayList<ContentProviderOperation>();
		ContentValues pmValues = new ContentValues();
		pmValues.put("_read", RcsContract.ApprovalMessage.READ);
		String pmWhere = "_pa_uuid=?";
		// This update runs outside the batch and before the counts below are computed, so those
		// counts already reflect the messages just marked read.
		contentResolver
				.update(RcsContract.ApprovalMessage.CONTENT_URI, pmValues,
						pmWhere, new String[] { String.valueOf(pa_uuid) });

		ContentValues pcValues = new ContentValues();
		pcValues.put("_unread_count",
				getUnreadCount(pa_uuid));
		String pcWhere = "_pa_uuid=?";
		ops.add(ContentProviderOperation
				.newUpdate(RcsContract.ApprovalConversation.CONTENT_URI)
				.withValues(pcValues)
				.withSelection(pcWhere, new String[] { String.valueOf(pa_uuid) })
				.build());

		ContentValues cValues = new ContentValues();
		cValues.put("_unread_count",
				getUnreadCount(null));
		String cWhere = "_type='6'";
		ops.add(ContentProviderOperation
				.newUpdate(RcsContract.Conversation.CONTENT_URI)
				.withValues(cValues).withSelection(cWhere, null).build());

		ContentProviderResult[] applyBatch = null;
		try {
			applyBatch = contentResolver.applyBatch(
					RcsContract.AUTHORITY, ops);
			if ( applyBatch != null && applyBatch.length > 0) {
				contentResolver.notifyChange( RcsContract.ApprovalConversation.CONTENT_URI, null);
				// The merged row is then rewritten again from the newest received message, which
				// also refreshes its total count.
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

	/**
	 * Returns -1 when no contact row matches or the query yields no cursor. updatePContactList
	 * writes this value back as it stands.
	 */
	@Override
	public int getPNotify(String pa_uuid) {
		int notify = -1;
		Cursor qCursor = contentResolver.query(
				RcsContract.PContact.CONTENT_URI,
				new String[] { "_notify" },
				"_pa_uuid=? ", new String[] { String.valueOf(pa_uuid) },
				null);
		if (qCursor != null) {
			if (qCursor.moveToNext()) {
				notify = qCursor.getInt(0);
			}
			qCursor.close();
		}
		return notify;
	}

	/**
	 * No notifyChange follows, so observers of the contact URI are not told of this change.
	 */
	@Override
	public void updateNotify(String pa_uuid, int notify) {
		ContentValues pnValues = new ContentValues();
		pnValues.put("_notify", notify);
		String pnWhere = "_pa_uuid=?";
		contentResolver.update(RcsContract.PContact.CONTENT_URI, pnValues,
				pnWhere, new String[] { String.valueOf(pa_uuid) });
	}

	/**
	 * Deletes approval messages filtered by account uuid, message uuid, or both. When both are
	 * blank the where clause is null, which deletes every approval message. Returns the deleted
	 * row count, or -1 when delete reports a negative count.
	 */
	@Override
	public int deleteAmessage(String pa_uuid, String msg_uuid) {
		String where = "";
		List<String> whereArgs = new ArrayList<String>();
		if (!StringUtil.isBlank(pa_uuid)) {
			where = "_pa_uuid=? ";
			whereArgs.add(pa_uuid);
		}
		// Example: "A" and "M" give "_pa_uuid=? and _msg_uuid=?" with args A and M; "M" alone
		// gives "_msg_uuid=?".
		if (!StringUtil.isBlank(msg_uuid)) {
			if (StringUtil.isBlank(where)) {
				where = "_msg_uuid=?";
			} else {
				where += "and _msg_uuid=?";
			}
			whereArgs.add(msg_uuid);
		}
		if (StringUtil.isBlank(pa_uuid) && StringUtil.isBlank(msg_uuid)) {
			where = null;
		}
		int delete = contentResolver.delete(
				RcsContract.ApprovalMessage.CONTENT_URI, where,
				whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]));

		// The same rebuild as in deletePContactDetail, so the conversation rows reflect the
		// remaining received messages. The account's row is rebuilt only when pa_uuid is given.
		if (delete >= 0) {
			contentResolver.notifyChange(
					RcsContract.ApprovalMessage.CONTENT_URI, null);
			updateConversation();
			if (!StringUtil.isBlank(pa_uuid)) {
				CommonAMessage msg = null;
				if (getAMessageList(pa_uuid,
						"_create_time", true).size() > 0) {
					msg = getAMessageList(pa_uuid,
							"_create_time", true).get(0);
				}
				updateAConversation(getAConversationId(pa_uuid), msg);
			}
		} else {
			delete = -1;
		}
		return delete;
	}

}
