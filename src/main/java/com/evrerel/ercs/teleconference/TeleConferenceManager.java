/*
 * Keeps the state of one phone conference and drives it from three inputs: server pushes
 * (sendNotification), phone call states (setIncomingNumber, checkIncomingNumber,
 * resetIncomingNumber) and user actions that start join, kick and recall requests. A lazily
 * created singleton holds the Conference, a ConferenceStatus and the ringing and calling numbers.
 * Results reach registered IConferenceListener objects through notifyAllListener. A conference
 * starts either from a push or when the host picks up a group call number; then a one-second timer
 * counts elapsed time, the ongoing notification shows and the conference screen opens. Ending by
 * push or by the call going idle clears the state, cancels the notification and sends RELEASE.
 */
package com.evrerel.ercs.teleconference;

import android.content.Intent;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.teleconference.activity.TeleConferenceActivity;
import com.evrerel.ercs.teleconference.asynctask.JoinConfTask;
import com.evrerel.ercs.teleconference.asynctask.KickTask;
import com.evrerel.ercs.teleconference.bean.Conference;
import com.evrerel.ercs.teleconference.bean.ConferencePushMessage;
import com.evrerel.ercs.teleconference.bean.CreatConfInfo;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.URLHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TeleConference process management
 */
public class TeleConferenceManager {

    private static TeleConferenceManager instance = null;
    /**
     * Its uid picks this user's own entry out of each push message.
     */
    private ProfileDO profile = ProfileDO.getInstance();
    private Conference conference = null;
    /**
     * A copy-on-write list lets the timer thread iterate listeners while others register or
     * unregister, without ConcurrentModificationException.
     */
    private List<IConferenceListener> conferenceListenerList = null;
    /**
     * isInConference counts NULL and RELEASE as no conference. This class itself only ever sets
     * NULL, WAITING and CALLING.
     */
    public ConferenceStatus status = ConferenceStatus.NULL;
    /**
     * incoming_number holds the last ringing number. calling_number copies it once a group call is
     * picked up. Both go back to empty when the phone goes idle.
     */
    private String incoming_number = "";
    private String calling_number = "";

    public static final String TAG = "TeleConferenceManager";

    public static TeleConferenceManager getInstance() {
        if (instance == null) {
            instance = new TeleConferenceManager();
        }
        return instance;
    }

    private TeleConferenceManager() {
        conference = new Conference();
        conferenceListenerList = new CopyOnWriteArrayList<IConferenceListener>();
        setStatus(ConferenceStatus.NULL);
    }

    public boolean isInConference() {
        return status != ConferenceStatus.NULL && status != ConferenceStatus.RELEASE;
    }

    private void setStatus(ConferenceStatus status) {
        this.status = status;
        MyLogger.getLogger(TAG).i("set status : " + status);
    }

    public ConferenceStatus getStatus() {
        return status;
    }

    /**
     * Used when this user creates a conference: it stores the members, the host and the server's
     * conference phone and id, then waits in WAITING for the group call. info and data must not be
     * null, because both are read for logging first.
     */
    public void createConference(CreatConfInfo info, String hostPhone, List<ContactInfo> data) {
        MyLogger.getLogger(TAG).i("Init Conference By Self.");
        MyLogger.getLogger(TAG).i("Create conference info : " + info.toString());
        MyLogger.getLogger(TAG).i("Create conference info, the host phone is : " + hostPhone);
        String phones = "";
        for (ContactInfo contact : data) {
            phones += contact.tele + " ";
        }
        MyLogger.getLogger(TAG).i("Create conference info, the contact phone are : " + phones);
        if (conference != null) {
            conference.initConferenceBySelf(data, hostPhone, info.getPhone(),
                    info.getConferenceId());
            setStatus(ConferenceStatus.WAITING);
        }
    }

    /**
     * Sends one JoinConfTask for all the given contacts. The result comes back through callback
     * and reaches listeners as ADD. An empty list gives an empty callee string, so no request is
     * sent.
     */
    public void addParticipant(ArrayList<ContactInfo> temp) {
        if (temp == null)
            return;
        String callee = getCallee(temp);
        if (!callee.equals("")) {
            JoinConfTask task = new JoinConfTask(callback);
            task.setData(conference.conferenceId, conference.conferencePhone, conference.hostPhone,
                    callee);
            task.execute(URLHandler.getRequest("joinConf"));
        }
    }

    /**
     * kick participant
     * 
     * @param participantId
     */
    public void kickParticipant(String participantId) {
        // The result comes back through the shared callback and reaches listeners as KICK.
        if (!TextUtils.isEmpty(participantId)) {
            KickTask task = new KickTask(callback);
            task.setData(conference.conferenceId, conference.conferencePhone, conference.hostPhone,
                    participantId);
            task.execute(URLHandler.getRequest("delPartners"));
        }
    }

    /**
     * reInvite participant
     * 
     * @param participantId
     */
    public void reCall(String participantId) {
        // Sends the same join request as addParticipant, but for one participant. It uses its own
        // callback so the result reaches listeners as RECALL instead of ADD.
        if (!TextUtils.isEmpty(participantId)) {
            JoinConfTask task = new JoinConfTask(new ITeleConferenceCallBack() {

                @Override
                public void onCreateMeeting(ConferenceRequestStatus result, CreatConfInfo confInfo) {
                    // Do nothing
                }

                @Override
                public void onAddMeetingMembers(ConferenceRequestStatus result) {
                    notifyAllListener(ConferenceListenerResult.RECALL, result);
                }

                @Override
                public void onKickMembers(ConferenceRequestStatus result) {
                    // Do nothing
                }
            });
            task.setData(conference.conferenceId, conference.conferencePhone, conference.hostPhone,
                    participantId);
            task.execute(URLHandler.getRequest("joinConf"));
        }
    }

    /**
     * clear conference after conference ends
     */
    public void clearConference() {
        MyLogger.getLogger(TAG).i("clear conference");
        // The timer is stopped and reset before clearing, so a count never carries into the next
        // conference. No listener is told here; callers send RELEASE themselves where needed.
        stopTimer();
        conference.clear();
        setStatus(ConferenceStatus.NULL);
    }

    /**
     * register a IConferenceListener
     * 
     * @param listener
     */
    public void registerListener(IConferenceListener listener) {
        // Null and duplicates are ignored, so registering twice still gives one callback per
        // event.
        if (conferenceListenerList != null && listener != null) {
            if (!conferenceListenerList.contains(listener)) {
                conferenceListenerList.add(listener);
            }
        }
    }

    /**
     * unregister a IConferenceListener
     * 
     * @param listener
     */
    public void unRegisterListener(IConferenceListener listener) {
        if (conferenceListenerList != null && conferenceListenerList.size() > 0) {
            if (conferenceListenerList.contains(listener)) {
                conferenceListenerList.remove(listener);
            }
        }
    }

    private boolean isListenerListEmpty() {
        return conferenceListenerList == null || conferenceListenerList.size() <= 0;
    }

    /**
     * notify all listeners of specific conference result
     * 
     * @param value
     */
    private void notifyAllListener(ConferenceListenerResult value, Object param) {
        // Nothing is dispatched with no listeners. sendNotification also uses an empty list to
        // decide whether it must open the conference screen itself.
        if (isListenerListEmpty()) {
            return;
        }
        MyLogger.getLogger(TAG).i("Notify all listener : " + value);
        // Each value maps to one callback. ADD, KICK and RECALL are skipped when param is null,
        // and TIME_UPDATE needs a String. This runs on the caller's thread, which is the timer
        // thread for TIME_UPDATE.
        for (IConferenceListener temp : conferenceListenerList) {
            if (value == ConferenceListenerResult.ADD && param != null) {
                temp.onAdd((ConferenceRequestStatus) param);
            } else if (value == ConferenceListenerResult.KICK && param != null) {
                temp.onKick((ConferenceRequestStatus) param);
            } else if (value == ConferenceListenerResult.NOTIFY) {
                temp.onNotify();
            } else if (value == ConferenceListenerResult.RECALL && param != null) {
                temp.onReCall((ConferenceRequestStatus) param);
            } else if (value == ConferenceListenerResult.RELEASE) {
                temp.onRelease();
            } else if (value == ConferenceListenerResult.TIME_UPDATE) {
                temp.onTimeUpdate((String) param);
            } else if (value == ConferenceListenerResult.VIEW_CHANGE) {
                temp.onViewChange();
            }
        }
    }

    private void startConferenceActivity() {
        // If the main activity is already initialised, TeleConferenceActivity opens directly.
        // Otherwise MainTabActivity starts with the same extra the notification uses. NEW_TASK is
        // required because the application context, not an activity, starts them.
        if (RCSApp.getInstance().isMainActivityInit()) {
            MyLogger.getLogger(TAG).i("Start activity for new task.");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(RCSApp.getInstance(), TeleConferenceActivity.class);
            RCSApp.getInstance().startActivity(intent);
        } else {
            MyLogger.getLogger(TAG).i("Start activity fom maintab.");
            Intent intent = new Intent(RCSApp.getInstance(), MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("notification_type", NotificationContants.CONFERENCE);
            RCSApp.getInstance().startActivity(intent);
        }
    }

    /**
     * handle notification message, this method will trigger the whole process
     * of conference
     * 
     * @param message
     */
    public void sendNotification(ConferencePushMessage message) {
        MyLogger.getLogger(TAG).i("Notify conference message");
        for (ParticipantInfo p : message.participantList) {
            MyLogger.getLogger(TAG).i(p.toString());
        }

        boolean isStartActivity = false;
        // Only this user's own entry decides the transition. A message without it is just logged.
        ParticipantInfo info = message.getParticipantByUid(profile.uid);
        if (info != null) {
            // For example, status "0" or "1" keeps this user in WAITING and "2" moves to CALLING.
            // Any other code, such as "3", "6" or "9", clears the conference and sends RELEASE.
            if (info.getStatus().equals(ConfConstant.WAITING)
                    || info.getStatus().equals(ConfConstant.INVITING)) {
                setStatus(ConferenceStatus.WAITING);
            } else if (info.getStatus().equals(ConfConstant.CALLING)) {
                // invited participant with no visible conference screen: start it from the push
                if (status == ConferenceStatus.WAITING && !info.isIscaller() && isListenerListEmpty()) {
                    // Clearing first drops whatever an earlier create or push left behind, then
                    // the participant list is rebuilt from the push.
                    clearConference();
                    MyLogger.getLogger(TAG).i("Init Conference By Push.");
                    conference.initConferenceByPush(message.participantList);
                    // A push whose begin time is over five minutes old still moves to CALLING, but
                    // starts no timer, notification or screen.
                    if (isPushMessageExpired(info)) {
                        MyLogger.getLogger(TAG).i("Push message has been expired !");
                    } else {
                        isStartActivity = true;
                    }
                }
                setStatus(ConferenceStatus.CALLING);
            } else {
                clearConference();
                ConferenceNotificationMgr.getInstance().cancelNotification();
                notifyAllListener(ConferenceListenerResult.RELEASE, null);
                return;
            }
            // This is reached only for WAITING and CALLING, because the other branch has already
            // returned.
            conference.updateParticipantInfo(message.participantList);

            notifyAllListener(ConferenceListenerResult.NOTIFY, null);

            // Only the push-started case above starts these here. A host's conference starts them
            // in checkIncomingNumber instead.
            if (isStartActivity) {
                startTimer();
                ConferenceNotificationMgr.getInstance().showConferenceNotification();
                startConferenceActivity();
            }
        }
    }

    public ContactInfo getHost() {
        return conference.getHost();
    }

    public boolean isHost() {
        return conference.isHost();
    }

    public List<ContactInfo> getParticipantList() {
        return conference.getParticipantList();
    }

    public ParticipantInfo getParticipantInfoByUid(String uid) {
        return conference.getParticipantInfoByUid(uid);
    }

    /**
     * Joins tele numbers with ";" and no trailing separator. For example, [A, B, C] gives "A;B;C"
     * and an empty list gives "". A null tele is appended as the text "null".
     */
    public String getCallee(List<ContactInfo> list) {
        String callee = "";
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                callee += list.get(i).tele;
            } else {
                callee += list.get(i).tele + ";";
            }
        }
        return callee;
    }

    /**
     * Shared by addParticipant and kickParticipant. Join results become ADD, kick results become
     * KICK, and create results are dropped.
     */
    private ITeleConferenceCallBack callback = new ITeleConferenceCallBack() {

        @Override
        public void onCreateMeeting(ConferenceRequestStatus result, CreatConfInfo confInfo) {
            // Do nothing
        }

        @Override
        public void onAddMeetingMembers(ConferenceRequestStatus result) {
            notifyAllListener(ConferenceListenerResult.ADD, result);
        }

        @Override
        public void onKickMembers(ConferenceRequestStatus result) {
            notifyAllListener(ConferenceListenerResult.KICK, result);
        }
    };

    /**
     * judge whether the phone is a group call number
     * 
     * @param phone
     * @return
     */
    public boolean isGroupCallTele(String phone) {
        String[] array = new String[] { "95013733712", "95013733713", "95013733714",
                "95013733715", "95013733716", "95013733717", "95013733718", "95013733719",
                "95013733720", "95013733722", "95013733723", "95013733724", "95013733725",
                "95013733726", "95013733727", "95013733728", "95013733729", "95013733730",
                "95013733731", "95013733732", "95013733733", "95013733734", "95013733735",
                "95013733736", "95013733738", "95013733739", "95013733740", "95013733741",
                "95013733742", "95013733743", "95013733635", "95013733245", "95013733018" };
        // The match is exact string equality against the fixed list. A null phone, or a number
        // written in another format, never matches.
        for (String temp : array) {
            if (TextUtils.equals(temp, phone)) {
                return true;
            }
        }

        return false;
    }

    public void checkIncomingNumber() {
        MyLogger.getLogger(TAG).i("Off hook");
        MyLogger.getLogger(TAG).i("calling_number is " + calling_number);
        MyLogger.getLogger(TAG).i("incoming_number is " + incoming_number);
        // Runs on off-hook, and only a ringing group number counts. The host's conference starts
        // here, moving to CALLING and opening the screen and notification. Invited participants
        // reach CALLING by push, so here they only get the timer.
        if (isGroupCallTele(incoming_number)) {
            if (conference.isHost()) {
                setStatus(ConferenceStatus.CALLING);
                startConferenceActivity();
                ConferenceNotificationMgr.getInstance().showConferenceNotification();
            }
            // calling_number is only read for logging in this class.
            calling_number = incoming_number;
            // startTimer returns early if it is already running, so a timer already started by a
            // push is not doubled.
            startTimer();
        }
    }

    public void setIncomingNumber(String incoming_number) {
        MyLogger.getLogger(TAG).i("Ringing " + incoming_number);
        this.incoming_number = incoming_number;
    }

    public String getIncomingNumber() {
        return incoming_number;
    }

    public void resetIncomingNumber() {
        MyLogger.getLogger(TAG).i("Idle");
        MyLogger.getLogger(TAG).i("calling_number is " + calling_number);
        MyLogger.getLogger(TAG).i("incoming_number is " + incoming_number);
        // Runs on idle, and any call ending, not just a group call, tears down the conference and
        // sends RELEASE.
        ConferenceNotificationMgr.getInstance().cancelNotification();
        clearConference();
        notifyAllListener(ConferenceListenerResult.RELEASE, null);
        calling_number = "";
        incoming_number = "";
    }

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long expiredTime = 5 * 60 * 1000;

    /**
     * check the push message is expired
     * 
     * @param info
     * @return
     */
    private boolean isPushMessageExpired(ParticipantInfo info) {
        boolean result = false;
        // The begin time is read in the device's default time zone. A ParseException is logged and
        // the message counts as not expired.
        SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // time
                                                                              // format
        try {
            long s = sDate.parse(info.getBegin()).getTime();
            long now = System.currentTimeMillis();
            // For example, begin 10:00:00 with now 10:06:00 gives 360000 > 300000, so the message
            // is expired. A begin time in the future gives a negative difference and is not
            // expired.
            if (now - s > expiredTime) {
                result = true;
            }
        } catch (ParseException e) {
            MyLogger.getLogger("all").e("", e);
        }

        return result;
    }

    /**
     * timer, hasStartTimer and recTime are guarded by this object's lock. recTime counts whole
     * seconds since startTimer.
     */
    private Timer timer = null;
    private boolean hasStartTimer = false;
    private int recTime = 0;

    public synchronized String getCurrentTime() {
        return getTimeCount(recTime);
    }

    public synchronized void startTimer() {
        if (hasStartTimer) {
            return;
        }
        timer = new Timer();
        // Each task keeps the Timer it was scheduled on. After stopTimer or a restart the field
        // differs, so a tick already in flight skips its count.
        final Timer current = timer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                String time;
                synchronized (TeleConferenceManager.this) {
                    if (timer != current) {
                        return;
                    }
                    recTime++;
                    time = getTimeCount(recTime);
                }
                // Listeners are called outside the lock, on the Timer's background thread, so any
                // UI work must be posted from them.
                notifyAllListener(ConferenceListenerResult.TIME_UPDATE, time);
            }
        }, 1000, 1000);
        hasStartTimer = true;
    }

    public synchronized void stopTimer() {
        if (!hasStartTimer) {
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Resetting to zero makes the next conference count from 00:00.
        recTime = 0;
        hasStartTimer = false;
    }

    /**
     * Formats seconds as mm:ss under an hour and hh:mm:ss from an hour on. Each part is padded by
     * prefixing "0" and keeping the last two characters. For example, 3725 gives 1 h, 2 min, 5 s,
     * so "01:02:05", and 125 gives "02:05".
     */
    private String getTimeCount(int time) {
        String retStr;
        // From 360000 seconds (100 hours) on, two digits cannot hold the hours, so the text falls
        // back to "00:00:00".
        if (time >= 3600 * 100) {
            retStr = "00:00:00";
        } else {
            int hours = time / 3600;
            String hour = "0" + hours;
            hour = hour.substring(hour.length() - 2, hour.length());

            int minutes = (time - hours * 3600) / 60;
            String minute = "0" + minutes;
            minute = minute.substring(minute.length() - 2, minute.length());

            int seconds = time - hours * 3600 - minutes * 60;
            String sec = "0" + seconds;
            sec = sec.substring(sec.length() - 2, sec.length());
            if (hour.equals("00")) {
                retStr = minute + ":" + sec;
            } else {
                retStr = hour + ":" + minute + ":" + sec;
            }
        }

        return retStr;
    }
}
