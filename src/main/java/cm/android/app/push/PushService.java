/*
 * Keeps a push client and a local receiver alive between onCreate and onDestroy. On a push-init
 * start it sends the push client id, collected device info, username and company id to the server.
 * The id is cached in private preferences only after the server accepts it, so later starts skip
 * the request. The service stops itself when ServiceHolder reports empty.
 */
package cm.android.app.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import cm.android.app.global.Protocol;
import cm.android.app.info.InfoManager;
import cm.android.custom.MyManager;
import cm.android.custom.http.BaseHttpListener;
import cm.android.custom.http.MdmHttp;
import cm.android.mdmrcs.ServiceHolder;
import cm.android.preference.SecureSharedPreferences;
import cm.android.push.getui.PushManager;
import cm.android.sdk.PersistentService;
import cm.android.util.ObjectUtil;
import cm.android.util.Utils;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushService extends PersistentService{

	private PushManager pushManager = new PushManager();
	private PushReceiver pushReceiver = new PushReceiver();
	private Logger logger = LoggerFactory.getLogger("MDM");
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		logger.info("PushService onCreate");
		// The receiver is registered before the push client is initialised, and onDestroy undoes
		// both in the reverse order.
		pushReceiver.registerLocal(this);
		pushManager.init(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		logger.info("PushService onDestroy");
		pushManager.deInit();
		pushReceiver.unregisterLocal(this);
		super.onDestroy();
	}

	@Override
    public void onStartService(Intent intent, int flags, int startId) {
		// Intents arriving while ServiceHolder is empty are dropped and the service stops. A null
		// intent is ignored.
		if(ServiceHolder.isEmpty()) {
			stopSelf();
		} else {
			if(intent != null) {
				if("cm.android.intent.action.PUSH_SERVICE_INIT".equals(intent.getAction())) {
					onInitSucceed(this, intent.getExtras());
				} 
			}
		}
    }

	private void onInitSucceed(Context context, Bundle bundle) {
		final SharedPreferences preferences = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// A stored token means an earlier registration succeeded, so the request is skipped. The
		// empty default makes a fresh install register.
		String tokenBak = preferences.getString("token_getui", "");
		logger.info("PushService clientid = " + tokenBak);
		if(Utils.isEmpty(tokenBak)){
			SecureSharedPreferences secureSharedPreferences = MyManager.getPreference();
			String userName = secureSharedPreferences.getString("username", "");
			try {
				// Re-decodes the name's default-charset bytes as UTF-8. Where the platform default
				// is UTF-8, the string comes back unchanged.
				userName = new String(userName.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("username encode error");
			}
			String companyId = secureSharedPreferences.getString("companyid", "");
			secureSharedPreferences.getString("phone", "");
			// The client id comes from the start intent's extras, which PushReceiver copies from
			// the init broadcast.
			final String clientid = bundle.getString("token_getui");
			logger.info("PushService clientid = " + clientid);
			
			Map<String, Object> requestMap = ObjectUtil.newHashMap();
			requestMap.put("tokenId", clientid);
			// Device info is collected synchronously and sent as a JSON string nested inside the
			// request map.
			String jsonDeviceInfo = JSON.toJSONString(InfoManager.getInstance().syncCollect(context));
			requestMap.put("deviceInfo", jsonDeviceInfo);
			requestMap.put("username", userName);
			requestMap.put("companyid", companyId);
			new MdmHttp(context).exec(Protocol.HttpProtocol.AOI_TOKEN,
					requestMap, new BaseHttpListener() {

						@Override
						protected void onSuccess(Map<String, String> headers,
								Map<String, Object> responseMap) {
							// Only a successful response stores the token. A failed call leaves
							// the key empty, so the next init retries the registration.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("token_getui", clientid);
							editor.commit();
						}
						
						@Override
						protected void onFailure(Throwable error,
								Map<String, Object> responseMap) {
							super.onFailure(error, responseMap);
						}
					});
			
			
		}
	
	}

	
}
