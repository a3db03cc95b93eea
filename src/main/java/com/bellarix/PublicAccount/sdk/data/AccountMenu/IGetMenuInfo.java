/*
 * Contract for requesting a public account's menu by uuid and menu timestamp.
 */
package com.bellarix.PublicAccount.sdk.data.AccountMenu;

public interface IGetMenuInfo {

	void getMenuInfo(String uuid, String menutimestamp);

}
