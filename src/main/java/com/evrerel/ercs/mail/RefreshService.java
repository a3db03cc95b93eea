/*
 * Background service that polls every configured mail account on a worker thread. Each round waits
 * one refresh period, then logs in to each account, refreshes its inbox and hands any fetched list
 * to the mail screen's handler. When that screen is not active, mails with the new flag raise a
 * notification. Sender names collect in MailGlobal.listNoRead, which the notification text and
 * count come from. onDestroy interrupts the thread to end polling.
 */
package com.evrerel.ercs.mail;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.evrerel.ercs.mail.activity.MailBaseMoreActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class RefreshService extends Service {

    private final int INTERNET = 15;
    private final int NATIVE = 14;
    private final int REFRESH = 18;
    /**
     * Last list fetched by the worker thread, reassigned for each account refreshed.
     */
    private List<MailEntity> list;
    private MyLogger logger = MyLogger.getLogger(this.getClass().toString());

	/**
	 * Joins distinct sender names in map order. For example, entries A, B, A give "来自A、B等2人",
	 * because the count is of distinct names, not mails.
	 */
	private String getNotifyContent() {
		HashMap hashmap = new HashMap();
		boolean isFirst = true;
		String strName = "来自";
		int count = 0;
		for (Iterator<String> iter = MailGlobal.listNoRead.keySet().iterator(); iter.hasNext();) {
			String uid  = iter.next();
			String name = MailGlobal.listNoRead.get(uid);
			if(!hashmap.containsKey(name)) {
				hashmap.put(name, name);
				if(isFirst)
					strName += name;
				else
					strName += "、" +name;
				count++;
				isFirst = false;
			}
		}

		strName += "等"+count + "人";

		return strName;
	}
	
	private void notifyMessage(MailConfigDO mailConfig,List<MailEntity> list) {
		if (list != null) {
			if(MailGlobal.listNoRead == null) {
				MailGlobal.listNoRead = new LinkedHashMap<String, String>();
			}
			// Keys are remote mail ids, so a mail seen again overwrites its entry, and the title
			// counts the whole map, not just this batch.
			synchronized(MailGlobal.listNoRead) {
				for(int i=0;i<list.size();i++)
				{
					MailEntity me=list.get(i);

	                String strAddr = me.getFromAddr();
	                String name = me.getFromName();
					name = MailGlobal.getMyName(mailConfig, strAddr, name);
					MailGlobal.listNoRead.put(me.getMailRemoteId(), name);
				}
			    String strContent = getNotifyContent();
	            String strTitle = MailGlobal.listNoRead.size() + "封新邮件" ;
	            MailNotification.getInstance().SetNotification(strTitle, strTitle, strContent, false,true
	            		,mailConfig.getUuid());
			}					
		}		
	}
	
    private Thread refreshThread = null;
    private Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			MyLogger.getLogger("all").d("RefreshService is run");
            // The loop ends when the thread is interrupted, refreshing is switched off, or no
            // account is configured.
            while(refreshThread!=null && !refreshThread.isInterrupted() && MailSetting.isRefresh)
            {
        	    MailConfigDO[] mailConfigs = MailConfigDO.getAllInstance();
        	    if(mailConfigs==null||mailConfigs.length == 0) {
        	    	break;
        	    }
	        	try {
        	    	// 等待一个刷新周期，刷新频率被更改时提前结束等待
	                int oldRefreshRate = MailSetting.refreshRate;
	                int i;
	                // The wait runs in 100 ms steps, 600 per minute of refreshRate: a rate of 5
	                // gives 3000 steps, or 300 s. A rate change ends the wait early, and the first
	                // refresh comes only after one full period.
	                for( i=0;i<oldRefreshRate*60*10;i++)
	                { 
	        	    	if(oldRefreshRate!=MailSetting.refreshRate)
	        	    		break;
	                    Thread.sleep(100);
	                }
	        	    for(i=0; i<mailConfigs.length; i++) {
		        	    int result = MailGlobal.mailLogin(mailConfigs[i]);
		                if(result == ReceiveHandler.CONNECT_SUCCESS) 
		                {		
		                	int j = mailConfigs[i].getInboxIndex();
		                  	ReceiveHandler receiveHandler = ReceiveHandler.getInstance(mailConfigs[i].getUuid(),null);
		                	logger.i("service refresh");
		                     	list = receiveHandler.doRefresh(mailConfigs[i], false, j);
		                     	
	                    // The message carries the list, with the inbox index in arg1 and REFRESH
	                    // in arg2; it is sent only when a handler is registered.
	                    if(list!=null&&list.size()>0) {
		                	if(MailBaseMoreActivity.mailUIUpdateHandler!=null )
		                	{
		                		Message toLoadMsg=MailBaseMoreActivity.mailUIUpdateHandler.obtainMessage();
		                		toLoadMsg.what=INTERNET;
		                		toLoadMsg.obj=list;
		                		toLoadMsg.arg1 = j;
		    					toLoadMsg.arg2 = REFRESH;
		                		MailBaseMoreActivity.mailUIUpdateHandler.sendMessage(toLoadMsg);		               			                		               
		                	}		
                         // Notifications are raised only while the mail screen is inactive, only
                         // for mails flagged new, and only if the account still exists.
                         if(!MailBaseMoreActivity.isActive) 
							 if(MailSetting.isNotify) {
								 List<MailEntity> listNotify = new ArrayList<MailEntity>();
								 int n;
								 for (n = 0; n < list.size(); n++) {
									 MailEntity mail = list.get(n);
									 if(mail != null) {
										 MailState ms = new MailState(mail.getMailState());
										 if(ms.isNewFlag()) {
											 listNotify.add(mail);
										 }
									 }
								 }
								 if (listNotify != null && listNotify.size() > 0 && MailConfigDO.isMailExists(mailConfigs[i].getMailAddress()) ) {
									 notifyMessage(mailConfigs[i],listNotify);
		            			 }
	                	      }
		                }   
		            }
	        	    }
	        	    MailGlobal.notifyMainTabCounter("");
		        }
           	    catch (InterruptedException e) {
           		    MyLogger.getLogger("all").e("",e);
           		    // 恢复中断标志，使循环结束
           		    Thread.currentThread().interrupt();
           	    }
            	catch (Exception e)
            	{
            	    // Other failures are logged, and the loop goes on to the next round.
            	    logger.e("",e);
            	}
            }
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		MyLogger.getLogger("all").d("---------------------start");
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		MailSetting.getInstance().Init();
		if(MailGlobal.listNoRead == null) {
			MailGlobal.listNoRead = new LinkedHashMap<String,String>();
		}
	    // Repeated start requests reuse a running thread instead of starting a second poller.
	    if(refreshThread==null||(!refreshThread.isAlive()))
	    {
    		refreshThread = new Thread(refreshRunnable);
    		refreshThread.start();    		
	    }	
	    
		return super.onStartCommand(intent, flags, startId);
	}
	public void onDestroy() {
			MyLogger.getLogger("all").d("mail service stop");
 		    if(refreshThread!=null && refreshThread.isAlive())
		        refreshThread.interrupt();
	}
}
