/*
 * Embeds one of two child activities inside a single ActivityGroup. On each resume it shows
 * MailConfigActivity when no mail account exists, and MailBaseMoreActivity otherwise. The group
 * keeps a static reference to itself and uses the now field so that a resume which keeps the same
 * screen does not restart its child. Key presses are forwarded only to MailBaseMoreActivity.
 */
package com.evrerel.ercs.mail.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.util.MyLogger;

public class MailBaseGroup extends ActivityGroup {
    /**
     * Assigned in onCreate, so later getInstance calls return the framework-created group.
     */
    private static MailBaseGroup instance;

    private final int CONFIG = 1;
    private final int BASE = 2;
    /**
     * Holds CONFIG or BASE once a child has been shown; -1 means no child has been shown yet.
     */
    private int now = -1;
    public static int fromBase = 1;

    /**
     * Before any onCreate has run, this returns a new group object built with its constructor,
     * which the framework never started.
     */
    public static MailBaseGroup getInstance() {
        if (instance == null) {
            instance = new MailBaseGroup();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        boolean isMailAccountExist = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext()).isMailAccountExist(null);
        if(!isMailAccountExist){ //当前手机中没有邮件账号
            // The main tab counter is notified with null before the config screen is shown.
            MailGlobal.notifyMainTabCounter(null);
            gotoConfigActivity();
        }else{
            gotoMailBaseActivity();
        }

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only MailBaseMoreActivity sees key events. For any other child, false reports the event
        // as not handled.
        return (getCurrentActivity().getClass() ==  MailBaseMoreActivity.class) ? getCurrentActivity().onKeyDown(keyCode, event) : false;
    }

    public void gotoConfigActivity(){
        // The guard avoids restarting the config child when a resume keeps the same state.
        if (now != CONFIG) {
            now = CONFIG;
            Intent intent = new Intent(this, MailConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", fromBase);
            // Starts the child under the fixed id "MailConfigActivity" with CLEAR_TOP and uses its
            // window's decor view as the group's content.
            Window w = MailBaseGroup.this.instance.getLocalActivityManager().startActivity("MailConfigActivity", intent);
            View view = w.getDecorView();
            MailBaseGroup.this.instance.setContentView(view);
        }
    }

    public void gotoMailBaseActivity(){
        if (now != BASE) {
            try{
                // now is set before the start attempt, so a logged failure still counts as showing
                // BASE.
                now = BASE;
                Intent intent = new Intent(this, MailBaseMoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Window w = MailBaseGroup.getInstance().getLocalActivityManager().startActivity("MailBaseMoreActivity", intent);
                View view = w.getDecorView();
                MailBaseGroup.getInstance().setContentView(view);
            }catch(Exception e){
                MyLogger.getLogger(MailBaseGroup.class.getName()).e("",e);
            }
        }
    }
}
