/*
 * Contract for fetching one ordered page of followed public accounts.
 */
package com.bellarix.PublicAccount.sdk.data.FollowedAccounts;

public interface IGetFollowedAccounts {
    void getFollowedPublicAccounts(int order, int pagesize,
                                   int pagenum, String Corporation_id);
}
