package com.evrerel.ercs.message;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.eas.OfficeApprovalUtils;
import com.cmcc.eas.ThirdMessageUtil;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.util.MailToTaskUtil;
import com.evrerel.ercs.taskflow.util.TaskNotification;
import com.evrerel.ercs.teleconference.bean.ConferencePushMessage;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;
import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageService implements ConnectionListener{
	
	private MyLogger logger = MyLogger.getLogger("MessageService");
	private long mCurrentTaskId;
	private Context mContext = RCSApp.getInstance();
	private WorkHandler mWorkHandler;
	
	/**
	 * Returns true only when a msgbiztype element holds exactly TASKGROUP_NOTIFY_PUSH. Scanning
	 * stops at the first such match, and any parse error is logged and yields false.
	 */
	private boolean isTaskFlowMessage(Message message){
		boolean flag = false;
		boolean end = false;
		try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = factory
                    .newPullParser();
            parser.setInput(new ByteArrayInputStream(message
                    .getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName;
            String msgbiztype_node_value = null;
            while (!end) {
                nodeName = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                	if("msgbiztype".equals(nodeName)){
                		// nextText() consumes the text and leaves the parser on the closing tag,
                		// so the next() below still moves forward.
                		msgbiztype_node_value = parser.nextText();
                		if(!TextUtils.isEmpty(msgbiztype_node_value)&&msgbiztype_node_value.equals("TASKGROUP_NOTIFY_PUSH")){
                			flag = true;
                			end = true;
                		}
                	}
                	break;
                case XmlPullParser.END_TAG:
                	break;
                }
                if (end) {
                    break;
                }
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
       } catch (Exception e) {
    	    MyLogger.getLogger("all").e("",e);
       }		
		return flag;
	}
	
	/**
	 * Always returns a message whose participantList is non-null. If parsing fails part way, the
	 * list keeps the entries already added.
	 */
	private ConferencePushMessage doConfMessage(String pushMsg){
		boolean end = false;
		String msgContent = null;
		ConferencePushMessage cMessage= new ConferencePushMessage();
		List<ParticipantInfo> parInfo = new ArrayList<ParticipantInfo>();
		JSONArray data;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(pushMsg.toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName = null;
            while (!end) {
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	// Holds the most recent start tag name, so the TEXT case below picks up the
	            	// first text that follows a msg_content tag.
	            	nodeName = parser.getName();
	                break;
	            case XmlPullParser.TEXT:
	                if ("msg_content".equals(nodeName)) {
	                    msgContent = parser.getText();
	                    end = true;
	                }
	                break;
	            }
	            if (end) {
	                break;
	            }
	            eventType = parser.next();
	            if (eventType == XmlPullParser.END_DOCUMENT) {
	                break;
	            }         
           }
           if(!TextUtils.isEmpty(msgContent)){
        	   // msg_content is expected to be JSON holding a confPartnersStatus array, one
        	   // element per participant.
        	   JSONObject object = new JSONObject(msgContent);
               data = object.getJSONArray("confPartnersStatus");
               for(int i=0;i<data.length();i++){
            	   JSONObject status = data.getJSONObject(i);
            	   ParticipantInfo pInfo = new ParticipantInfo();
            	   pInfo.parsePushMessage(status);
            	   parInfo.add(pInfo);
               }
           }             
        } catch (Exception e) {
        	MyLogger.getLogger("all").e("",e);
        }
        cMessage.participantList = parInfo;
		return cMessage;		
	}
	
	private void doTaskFlowMessage(Message message){
		logger.d("messageservice 中收到任务的消息在doTaskFlowMessage方法中处理--> " + message.getBody());
		// Keeps only the part of the sender before the first "@", which is later passed on as the
		// notification address.
		String from = message.getFrom().split("@")[0];
		String content = message.getBody();
		TaskPushMessage pushMessage = new TaskPushMessage(content);
		// If the pushing user is unknown locally, contacts are reloaded from the server, but this
		// message is still processed.
		if (!checkPersonExists(pushMessage.getUid(), "")) {
			logger.d("任务中获取用户信息失败,重新加载数据!");
			ContactsUtil.getInstance(mContext).loadDataFromServer();
		}
		if(pushMessage.getTaskType()==1){
			//邮件任务流程刷新邮件列表
			MailToTaskUtil.refreshMail();
		}
		//判断是否为已经在聊天界面的
		if (mCurrentTaskId == pushMessage.getTaskID()) {
			if (MailSetting.isVibrate
					&& (!checkDisturbing())) {
				doVibrate();
			}
			// Content type 5 removes the open task locally. Every other type updates it and stores
			// the message. Both paths broadcast refresh_task with the push message.
			if (pushMessage.getContentType() == 5) {
				DaoFactory.getTaskDaoInstance(mContext).deleteTask(mCurrentTaskId);
				// 删除会话
				Intent intent = new Intent();
				intent.setAction("refresh_task");
				Bundle b = new Bundle();
				b.putParcelable("pushmessage", pushMessage);
				intent.putExtras(b);
				mContext.sendBroadcast(intent);
			} else {
				DaoFactory.getTaskDaoInstance(mContext).updateTaskTable(pushMessage);
				DaoFactory.getTaskDaoInstance(mContext).insertTaskMessageTable(pushMessage);
				// 更新会话
				Intent intent = new Intent();
				intent.setAction("refresh_task");
				Bundle b = new Bundle();
				b.putParcelable("pushmessage", pushMessage);
				intent.putExtras(b);
				mContext.sendBroadcast(intent);
			}
		} else {
			// 显示通知栏
			TaskNotification.getInstance(mContext).onTaskReceiveMessage(message.getBody());
			// Drops any pending 207 message first, so a burst of pushes arriving within the 500 ms
			// delay produces a single handler call carrying the latest one.
			mWorkHandler.removeMessages(207);
			if (RCSApp.NOTIFY_TASK_RECEIVE) {
				Bundle bundle = new Bundle();
				bundle.putString("address", from);
				bundle.putString("message", message.getBody());
				bundle.putParcelable("pushmessage", pushMessage);
				android.os.Message msg = mWorkHandler.obtainMessage();
				msg.what = 207;
				msg.arg1 = 10;
				msg.obj = bundle;
				mWorkHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * Starts as true and turns false only when some pa_uuid value is recognised as an office
	 * message. The whole document is scanned without an early exit. A parse error returns whatever
	 * value was reached so far.
	 */
	private boolean isPublicAccountMessage(Message message){
        boolean pa_uuid = true;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = factory
                    .newPullParser();
            parser.setInput(new ByteArrayInputStream(message
                    .getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName;
            String pa_uuid_node_value = null;
            while (true) {
                nodeName = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                	if("pa_uuid".equals(nodeName)){
                		pa_uuid_node_value = parser.nextText();
                		if(!TextUtils.isEmpty(pa_uuid_node_value)&&ThirdMessageUtil.isOfficeMsgByPa_uuid(pa_uuid_node_value)){
                			pa_uuid = false;
                		}
                	}
                	break;
                case XmlPullParser.END_TAG:
                	break;
                }
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
       } catch (Exception e) {
    	    MyLogger.getLogger("all").e("",e);
       }
        return pa_uuid;
	}
	
	private void doOfficeMessage(Message message){
		try {
			String type = "application/xml";
			// A fixed sender address is used for every office message, whoever the actual XMPP
			// sender is.
			String address = "1252000219001230810";
			String content = message.getBody();
			// Failures are logged and swallowed, so the caller never sees an exception from this
			// insert.
			OfficeApprovalUtils.getInstance(mContext).insertAMessage(type, address, content);
				
		} catch (Exception e) {
			MyLogger.getLogger("all").e("",e);
		}
	}

}
