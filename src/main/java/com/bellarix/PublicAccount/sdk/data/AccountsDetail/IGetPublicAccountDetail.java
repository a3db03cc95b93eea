/*
 * Contract for requesting one public account's details by id and update time.
 */
package com.bellarix.PublicAccount.sdk.data.AccountsDetail;

public interface IGetPublicAccountDetail {
    void getPublicAccountDetail(String Corporation_Id,String updatetime);
}
