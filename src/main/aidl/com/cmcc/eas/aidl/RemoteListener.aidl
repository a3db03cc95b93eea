package com.cmcc.eas.aidl;

// answers of ERemoteService's asynchronous calls, sent back to the client app
interface RemoteListener {
    void getTokenID(String tokenId);
    void getServerURL(String serverUrl);
    void getAppBooked(boolean booked);
}
