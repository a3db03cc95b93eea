/*
 * Contract for unsubscribing from public accounts, given a total count and the request rows.
 */
package com.bellarix.PublicAccount.sdk.data.FollowedAccounts;

import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;

import java.util.List;

public interface IUnFollowedAccount {
    void unFollowAccount(int Total, List<PublicAccountReqEntity> rows);
}
