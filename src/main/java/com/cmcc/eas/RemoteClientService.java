/*
 * Bound service that hands other apps an ERemoteService binder. Callers register a RemoteListener,
 * then ask for a token or an app subscription check, and those answers come back later through
 * listener callbacks rather than as return values. getProfileByEncryptTel answers at once by
 * decrypting a phone number and looking it up in the local contacts. Each async helper copies
 * mListener when it is built, so a later registerListener call does not redirect a result already
 * on its way.
 */
package com.cmcc.eas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcc.eas.aidl.AuthnContactInfoNew;
import com.cmcc.eas.aidl.ERemoteService;
import com.cmcc.eas.aidl.RemoteListener;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.plugincenterplat.plugincenter.APPBook;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.smackx.XMPPLoginConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClientService extends Service {

    protected static final MyLogger myLogger = MyLogger.getLogger("RemoteClientService");

    // Binder threads set it; each task keeps the listener that was registered when it started.
    volatile RemoteListener mListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub, so all clients share one mListener.
        return myBinder ;
    }

    private final ERemoteService.Stub myBinder = new ERemoteService.Stub() {

        @Override
        public void getTokenIDTask(String appKey) throws RemoteException {
            // Returns at once; the token and server address reach the caller only through
            // listener.getTokenID and getServerURL once the request finishes.
            HttpAuthnTask mAuthnTask = new HttpAuthnTask(appKey);
            mAuthnTask.execute(URLHandler.getRequest("login"));
        }

        @Override
        public String sayHello() throws RemoteException {
            return "Welcome you to visit eqi remote service through AIDL!";
        }

        @Override
        public AuthnContactInfoNew getProfileByEncryptTel(String tokenId, String encryptTel) throws RemoteException {
            // Decrypts the caller's number, then normalizes it before the lookup; returns null
            // when no local contact matches.
            String tel = DESEncrypt.decrypt(encryptTel);
            tel = CommonUtil.getPhoneNum(ContactsUtil.formatPhoneNumber(tel)); // the directory keeps numbers without +86
            ContactInfo mContactInfo = ContactsUtil.getInstance(RemoteClientService.this).getContactByPhone(tel);
            return mContactInfo != null ? getAuthnContactInfoNewByContactInfo(mContactInfo) : null;
        }

        @Override
        public boolean checkAppAuth(String packageName) throws RemoteException {
            // The subscription answer goes to the listener through PluginCenterAppClass, and this
            // method returns false in every case.
            APPBook.isBook(RemoteClientService.this, packageName, new PluginCenterAppClass());
            return false;
        }

        @Override
        public void registerListener(RemoteListener listener) throws RemoteException {
            // Replaces any earlier listener, and only tasks created after this call will use the
            // new one.
            mListener = listener;
        }

    };

    /**
     * Copies thirteen fields one by one into the AIDL result type, so a field added to either
     * class has to be added here as well.
     */
    private AuthnContactInfoNew getAuthnContactInfoNewByContactInfo(ContactInfo contactInfo){
        AuthnContactInfoNew authnContactInfoNew = new AuthnContactInfoNew();
        authnContactInfoNew.actionType = contactInfo.actionType;
        authnContactInfoNew.email = contactInfo.email;
        authnContactInfoNew.imag = contactInfo.imag;
        authnContactInfoNew.lookupKey = contactInfo.lookupKey;
        authnContactInfoNew.lookupType = contactInfo.lookupType;
        authnContactInfoNew.name = contactInfo.name;
        authnContactInfoNew.organization_path = contactInfo.organization_path;
        authnContactInfoNew.organizationName = contactInfo.organizationName;
        authnContactInfoNew.pinyin = contactInfo.pinyin;
        authnContactInfoNew.position = contactInfo.position;
        authnContactInfoNew.shortnum = contactInfo.shortnum;
        authnContactInfoNew.uid = contactInfo.uid;
        authnContactInfoNew.weight = contactInfo.weight;
        return authnContactInfoNew;
    }

    /**
     * Takes mListener as it is when the task is built, which ties each login result to the
     * listener registered at that moment.
     */
    class HttpAuthnTask extends HttpAuthnBaseTask {
        private final RemoteListener listener = mListener;

        public HttpAuthnTask(String appKey) {
            super(appKey);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject responseJson = new JSONObject(result);
                // The status value is not used, but getString throws JSONException when the key is
                // missing, which skips both callbacks.
                responseJson.getString("status");
                JSONObject data = responseJson.getJSONObject("uinfo");

                // "" is passed as the default when uinfo has no tokenid.
                String mTokenID = CommonUtil.getJsonStringValue("tokenid","",data);
                String mServerURL = XMPPLoginConfig.getInstance().getEasAddress();
                myLogger.d("RemoteClientService" + " TokenID received");
                // Any exception thrown here is caught and logged below, for example a
                // RemoteException when the caller's process is gone; if getTokenID fails,
                // getServerURL is never called.
                listener.getTokenID(mTokenID);
                listener.getServerURL(mServerURL);

            } catch (JSONException e){
                MyLogger.getLogger("all").e("", e);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    /**
     * Turns APPBook outcomes into getAppBooked calls: hasBook sends true, while notBook and
     * onError both send false.
     */
    class PluginCenterAppClass implements APPBook.BookCallback {
        private final RemoteListener listener = mListener;
        public void hasBook() {
            try {
                listener.getAppBooked(true);
            } catch (RemoteException e) {
                MyLogger.getLogger("all").e("", e);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
        public void notBook() {
            try {
                listener.getAppBooked(false);
            } catch (RemoteException e) {
                MyLogger.getLogger("all").e("", e);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }

        /**
         * Errors are reported to the caller as "not booked", so the caller cannot tell them apart
         * from a real refusal.
         */
        @Override
        public void onError(String msg) {
            try {
                listener.getAppBooked(false);
            } catch (RemoteException e) {
                MyLogger.getLogger("all").e("", e);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }
}
