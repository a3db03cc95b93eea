package com.bellarix.PublicAccount.sdk.data.AccountHistoryMessage;

/**
 * Results come back asynchronously through the dispatch handler, not as a return value.
 */
public interface IGetHistoryMessage {

	/**
	 * 根据当前可获取历史消息的第一个uuid,每次拉去公共账号的n条消息
	 * 
	 * @param uuid
	 *            当前历史消息的第一条的uuid
	 * @param number
	 *            请求消息条数
	 */
	void getHistoryMessage(String uuid, String timestamp, int order, int number);
}
