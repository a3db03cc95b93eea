package com.bellarix.PublicAccount.sdk.data.SearchAccount;

/**
 * Requests one page of public accounts matching the keywords.
 */
public interface ISearchPublicAccounts {

	/**
	 * @param pagesize 一页显示的公众账号的个数
	 * @param pagenum 当前的页码
	 * */
	void searchAccounts(String corporationId,String keywords, int pagesize, int pagenum, int order);
}
