package com.bellarix.PublicAccount.sdk.data.ComplainAccount;

/**
 * Contract for filing a complaint text against one public account.
 */
public interface IComplainAccount {
    void complainPublicAccount(String complain_account_id, String complain_detail);
}
