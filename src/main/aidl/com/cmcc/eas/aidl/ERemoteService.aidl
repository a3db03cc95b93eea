package com.cmcc.eas.aidl;

import com.cmcc.eas.aidl.AuthnContactInfoNew;
import com.cmcc.eas.aidl.RemoteListener;

// sign-in and directory look-up offered to other apps (bound by RemoteClientService)
interface ERemoteService {
    void getTokenIDTask(String appKey);
    String sayHello();
    AuthnContactInfoNew getProfileByEncryptTel(String tokenId, String encryptTel);
    boolean checkAppAuth(String packageName);
    void registerListener(RemoteListener listener);
}
