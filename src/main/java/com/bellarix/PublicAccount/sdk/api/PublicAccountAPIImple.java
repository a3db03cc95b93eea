/*
 * Implements IPublicAccountAPI by creating a fresh request object for each call and handing the
 * arguments on unchanged. Only parseContentMessage returns a value; the other methods return
 * nothing, so their results must be collected elsewhere. The class is package-private, so outside
 * code reaches it through PublicAccountAPIFactory.getAPI(), which creates one instance on first
 * use and then reuses it. No fields are kept, so calls share no state here and can come in any
 * order once the SDK is initialised.
 */
package com.bellarix.PublicAccount.sdk.api;

import com.bellarix.PublicAccount.sdk.data.AccountHistoryMessage.GetHistoryMessageImple;
import com.bellarix.PublicAccount.sdk.data.AccountHistoryMessage.IGetHistoryMessage;
import com.bellarix.PublicAccount.sdk.data.AccountMenu.GetMenuInfoImple;
import com.bellarix.PublicAccount.sdk.data.AccountMenu.IGetMenuInfo;
import com.bellarix.PublicAccount.sdk.data.AccountsDetail.GetPublicAccountDetailImple;
import com.bellarix.PublicAccount.sdk.data.AccountsDetail.IGetPublicAccountDetail;
import com.bellarix.PublicAccount.sdk.data.ComplainAccount.ComplainAccountImple;
import com.bellarix.PublicAccount.sdk.data.ComplainAccount.IComplainAccount;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.FollowedAccountImple;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.GetFollowedAccountsImple;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.IFollowedAccount;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.IGetFollowedAccounts;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.IUnFollowedAccount;
import com.bellarix.PublicAccount.sdk.data.FollowedAccounts.UnFollowedAccountImple;
import com.bellarix.PublicAccount.sdk.data.MsgContent;
import com.bellarix.PublicAccount.sdk.data.SearchAccount.ISearchPublicAccounts;
import com.bellarix.PublicAccount.sdk.data.SearchAccount.SearchPublicAccountsImple;
import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;

import java.util.List;

class PublicAccountAPIImple implements IPublicAccountAPI {

	@Override
	public MsgContentEntity parseContentMessage(String wapPushMessage) {
		MsgContentEntity cm = null;
		// Any exception thrown while parsing is printed and swallowed, leaving cm null. Callers
		// must therefore check the result for null instead of catching an exception.
		try {
			cm= MsgContent.parseMsgXml(wapPushMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cm;
	}

	@Override
	public void getPublicList(String searchInfo,int size,int index,int sortType) {
		// A new search object per call means nothing carries over from one search to the next.
		ISearchPublicAccounts mSearch = new SearchPublicAccountsImple();
		// Searches by keyword: the account-id argument is passed empty. getPublicList2 does the
		// reverse and passes the keyword empty.
		mSearch.searchAccounts("", searchInfo, size, index, sortType);
	}

	@Override
	public void getPublicDetail(String corporation_id, String detail_timestamp) {
		IGetPublicAccountDetail mDetail = new GetPublicAccountDetailImple();
		mDetail.getPublicAccountDetail(corporation_id, detail_timestamp);
	}

	@Override
	public void getUserSubscribePublicList(int sortType, int size,
			int index, String corporation_id) {
		// The sort type, page size, page index and corporation id pass through in the interface's
		// own order; none are checked here.
		IGetFollowedAccounts mGet = new GetFollowedAccountsImple();
		mGet.getFollowedPublicAccounts(sortType, size, index, corporation_id);
	}

	@Override
	public void addSubscribe(int optype,
			List<PublicAccountReqEntity> publicAccountLists) {
		// Following and unfollowing use separate request objects, but both receive the optype and
		// account list untouched, including a null or empty list.
		IFollowedAccount mFollow = new FollowedAccountImple();
		mFollow.followAccount(optype, publicAccountLists);
	}

	@Override
	public void cancelSubscribe(int optype,
			List<PublicAccountReqEntity> publicAccountLists) {
		IUnFollowedAccount mUnFollow = new UnFollowedAccountImple();
		mUnFollow.unFollowAccount(optype, publicAccountLists);
	}
	
	@Override
	public void getPublicMenuInfo(String corporation_id, String last_update_time) {
		IGetMenuInfo mMenuInfo = new GetMenuInfoImple();
		mMenuInfo.getMenuInfo(corporation_id,last_update_time);
	}

	@Override
	public void complainPublic(String corporation_id, String reason) {
		IComplainAccount mComplain = new ComplainAccountImple();
		mComplain.complainPublicAccount(corporation_id, reason);
	}

	@Override
	public void getPreMessage(String corporation_id, String time_stamp,
			int msgOrder, int msgNum) {
		IGetHistoryMessage mPreMsg = new GetHistoryMessageImple();
		mPreMsg.getHistoryMessage(corporation_id, time_stamp, msgOrder, msgNum);
	}
	
	@Override
	public void getPublicList2(String corporation_id, int size, int index,
			int sortType) {
		ISearchPublicAccounts mSearch = new SearchPublicAccountsImple();
		// Searches by account id with an empty keyword. size, index and sortType keep the same
		// meaning as in getPublicList.
		mSearch.searchAccounts(corporation_id, "", size, index, sortType);
	}

}
