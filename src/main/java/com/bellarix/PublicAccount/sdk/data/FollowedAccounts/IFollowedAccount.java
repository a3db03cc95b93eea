/*
 * Contract for subscribing to public accounts, given a total count and the request rows.
 */
package com.bellarix.PublicAccount.sdk.data.FollowedAccounts;

import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;

import java.util.List;

public interface IFollowedAccount {
    void followAccount(int Total, List<PublicAccountReqEntity> rows);
}
