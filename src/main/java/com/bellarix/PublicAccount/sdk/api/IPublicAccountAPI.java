package com.bellarix.PublicAccount.sdk.api;

import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;

import java.util.List;

/**
 * Public account operations. Only parseContentMessage returns a value; every other method returns
 * nothing to the caller. getPublicList and getPublicList2 use the same search: the first searches
 * by keywords with an empty corporation id, and the second by corporation id with empty keywords.
 * getUserSubscribePublicList takes sortType first, while the other list methods take it last, so
 * it is easy to pass arguments in the wrong order. Paging and sorting values are passed on as
 * given, with no range checks here.
 */
public interface IPublicAccountAPI {
	
	/**
	 * @param wapPushMessage
	 *            the wappush Message should be put into as a parameter
	 * @return the entity parsed from the wappush Message, or null if parsing failed
	 * */
	public MsgContentEntity parseContentMessage(String wapPushMessage);
	
	/**
	 * @param searchInfo
	 *            the search keywords of a public account
	 * @param size
	 *            the size of the search result list
	 * @param index
	 *            the page index of the search result list
	 * @param sortType
	 *            the order of the search result list
	 * */
	public void getPublicList(String searchInfo,int size,int index, int sortType);
	
	/**
	 * @param corporation_id
	 *            corporation_id means the id of a public account
	 * @param timestamp
	 *            the timestamp of the public account info's last update time
	 * */
	public void getPublicDetail(String corporation_id, String timestamp);
	
	/**
	 * @param sortType
	 *            the order of the result list
	 * @param size
	 *            the size of the result list
	 * @param index
	 *            the page index of the result list
	 * @param corporation_id
	 *            the corporation id
	 * */
	public void getUserSubscribePublicList(int sortType, int size,
			int index, String corporation_id);

	/**
	 * @param optype
	 *            the operation type
	 * @param publicAccountLists
	 *            the public accounts to follow
	 * */
	public void addSubscribe(int optype,
			List<PublicAccountReqEntity> publicAccountLists);

	/**
	 * @param optype
	 *            the operation type
	 * @param publicAccountLists
	 *            the public accounts to unfollow
	 * */
	public void cancelSubscribe(int optype,
			List<PublicAccountReqEntity> publicAccountLists);
	
	/**
	 * @param corporation_id
	 *            the id of a public account
	 * @param last_update_time
	 *            the timestamp of the menu's last update time
	 * */
	void getPublicMenuInfo(String corporation_id, String last_update_time);
	
	/**
	 * @param corporation_id
	 *            corporation_id of the account which we want to complain with
	 * @param reason
	 *            the reason or description of the complaint
	 * */
	void complainPublic(String corporation_id,String reason);
	
	/**
	 * @param corporation_id
	 *            corporation_id of which public account we'd like to obtain its messages
	 * @param time_stamp
	 *            the initial timestamp of the messages
	 * @param msgOrder
	 *            the order in which the messages are returned
	 * @param msgNum
	 *            the count of messages to return
	 * */
	void getPreMessage(String corporation_id,String time_stamp,int msgOrder,int msgNum);
	
	/**
	 * @param corporation_id
	 *            the id of the public account to search for
	 * @param size
	 *            the size of the search result list
	 * @param index
	 *            the page index of the search result list
	 * @param sortType
	 *            the order of the search result list
	 * */
	public void getPublicList2(String corporation_id,int size,int index, int sortType);
}
