/*
 * Checks the More tab end to end against the stub backend from SignedInUser. Each test signs in a
 * different test account, opens the tab and drives its screens by clicks. It then checks toasts,
 * stored preferences, started intents and what the server recorded. Screens the app starts are
 * taken with open or started. Results the app waits for are fed back through the Robolectric
 * shadow, so clicks, captured intents and results must follow the app's own order. Media answers
 * the provider call that a camera intent makes.
 */
package com.evrerel.ercs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.util.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The More tab: profile and avatar, password, feedback, invite, share, switching company, settings, the minutes ring. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends SignedInUser {

    /**
     * Opens the fifth tab, index 4, for that phone's account and casts it to MoreActivity.
     */
    MoreActivity more(String phone) throws Exception {
        return (MoreActivity) tab(phone, 4);
    }

    /** More -> settings -> the row with that id; returns the screen it opens. */
    <T extends Activity> T setting(String phone, int row, Class<T> screen) throws Exception {
        // Each step clicks on the screen the previous click started, which is taken with open.
        more(phone).findViewById(R.id.app_setting).performClick();
        open(SettingActivity.class).findViewById(row).performClick();
        return open(screen);
    }

    /** The device's media provider, as far as a camera intent needs it (its output file gets a content link). */
    public static class Media extends ContentProvider {
        /**
         * Answers every call with a bundle holding one fixed content URI under EXTRA_STREAM,
         * whatever the method or arguments.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Creation succeeds; the data methods return null or 0 and store nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void profileShowsTheUserAndACameraPictureCroppedBecomesTheAvatar() throws Exception {
        // Registers Media under the media store authority, so the camera intent's provider call
        // gets an answer.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        more("13800000005").findViewById(R.id.profile_layout).performClick();
        ProfileActivity profile = open(ProfileActivity.class);
        assertEquals("陈静", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("客户端组", ((TextView) profile.findViewById(R.id.profile_department)).getText().toString());
        profile.findViewById(R.id.profile_photo_layout).performClick();
        ListView choices = (ListView) inLatestDialog(v -> v instanceof ListView);
        // Position 1 is the camera entry.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 拍照
        Intent camera = startedForResult(profile, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
        // No camera runs. An 800 by 600 solid-colour bitmap is written to avstar000.jpg under
        // MTC_DATA_PATH, and RESULT_OK is then delivered with an empty intent, after which the
        // profile starts the crop screen.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 80, 40));
        ImageUtil.saveMyBitmap(RCSApp.MTC_DATA_PATH + "/avstar000.jpg", photo);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent crop = startedForResult(profile, screen(ProfileCaptureActivity.class));
        // The crop screen is built from the intent the profile started.
        ProfileCaptureActivity capture = Robolectric.buildActivity(ProfileCaptureActivity.class, crop).setup().get();
        idle(100);
        View screen = capture.getWindow().getDecorView(); // on the screen: the clip frame takes its place as it is drawn
        // Draws the whole window once onto an offscreen bitmap of the same size before confirm is
        // pressed.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        capture.findViewById(R.id.config_btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The crop result goes back to the profile, which uploads the picture and toasts on
        // success.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        waitFor(() -> profile.getString(R.string.hint_uploading_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // The avatar URL the server stored for the account must equal the profile's copy, and the
        // one uploaded file must be larger than 100 bytes.
        String avatar = server.person("13800000005").getString("avatar");
        assertEquals(avatar, ProfileDO.getInstance().avatarUrl);
        assertTrue(server.getFileServer().getFiles().values().iterator().next().bytes.length > 100);

        profile.head_zoomOut(profile.findViewById(R.id.profile_photo));
        // Zooming must open InfoHead with the original-size URL: the avatar URL with middle/
        // turned into original/ and _middle removed.
        assertEquals(avatar.replace("middle/", "original/").replace("_middle", ""),
                started(screen(InfoHead.class)).getStringExtra("photoUrl"));
    }

    @Test
    public void modifiedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        // The first attempt uses a wrong current password and must be refused with a toast; the
        // same screen is reused for the second attempt.
        ModifyPsdActivity m = setting("13800000011", R.id.modify_psd, ModifyPsdActivity.class);
        ((EditText) m.findViewById(R.id.et_current_psd)).setText("wrong1");
        ((EditText) m.findViewById(R.id.et_new_psd)).setText("xuming88");
        ((EditText) m.findViewById(R.id.et_confirm_new_psd)).setText("xuming88");
        m.findViewById(R.id.btn_modify_psd).performClick();
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) m.findViewById(R.id.et_current_psd)).setText(PASSWORD);
        ((EditText) m.findViewById(R.id.et_new_psd)).setText("xuming88");
        ((EditText) m.findViewById(R.id.et_confirm_new_psd)).setText("xuming88");
        m.findViewById(R.id.btn_modify_psd).performClick();
        // With the right current password, the app must start an intent with action
        // action_user_login_out.
        started(i -> "action_user_login_out".equals(i.getAction()));
        waitFor(() -> !RCSApp.isReceiveServiceRunning); // signed out before the user types again
        // The account must then sign in with the new password and end up authenticated.
        login("13800000011", "xuming88");
        assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
    }

    @Test
    public void feedbackIsKeptAndAnInvitationTextedAndTheInviteeListed() throws Exception {
        FeedbackActivity f = setting("13800000012", R.id.feedback, FeedbackActivity.class);
        f.findViewById(R.id.feedback_commit).performClick(); // empty
        // An empty submit must toast the input-error text filled in with the feedback label.
        assertEquals(String.format(f.getString(R.string.hint_check_input_error), f.getString(R.string.feedback_input)), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.feedback_input)).setText("通讯录能否按拼音排序？");
        f.findViewById(R.id.feedback_commit).performClick();
        waitFor(f::isFinishing);
        assertEquals(f.getString(R.string.hint_feedback_suc), ShadowToast.getTextOfLatestToast());
        // The server's first feedback record must hold the submitted text.
        assertEquals("通讯录能否按拼音排序？", server.getServices().getFeedback().get(0).get("feedback"));

        f.findViewById(R.id.title_name).performClick();
        // The invite screen is built directly, not from a started intent.
        InviteActivity inv = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ((EditText) inv.findViewById(R.id.et_invited_phone)).setText("1380000");
        inv.findViewById(R.id.btn_invite_experience).performClick();
        // A seven-digit number is refused; the toast is formatted with a sample full-length
        // number.
        assertEquals(String.format(inv.getString(R.string.hint_check_phone_num_error), "13800000000"), ShadowToast.getTextOfLatestToast());
        ((EditText) inv.findViewById(R.id.et_invited_phone)).setText("+8613800000044");
        // With the +86 prefix the number is accepted and the screen finishes. The server's first
        // text to that number must then contain the expected name.
        inv.findViewById(R.id.btn_invite_experience).performClick();
        waitFor(inv::isFinishing);
        assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getAccounts().texts("13800000044").get(0).contains("孙丽"));
        ((EditText) inv.findViewById(R.id.et_invited_phone)).setText("13800000044"); // a member by now
        inv.findViewById(R.id.btn_invite_experience).performClick();
        // Inviting the same number again must toast that it already belongs to the company.
        waitFor(() -> "该用户已是星河科技有限公司的成员".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void userOfTwoCompaniesSwitchesToTheOther() throws Exception {
        // Signs in to the other company first; its group id is read from preferences before
        // switching.
        login("13800000002", PASSWORD, 1); // 远航物流 first
        tabHeaders().getChildAt(4).performClick();
        String before = RCSSharedPreferences.getString("group_id", "");
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.qiehuanqiye).performClick();
        SwichCompanyActivity s = open(SwichCompanyActivity.class);
        ViewGroup list = s.findViewById(R.id.layout_switch_company);
        // There must be one row per company, two in all.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("2100200002", before);
        ((View) find(list, text("星河科技有限公司")).getParent()).performClick(); // the company's row
        // Clicking a row's parent switches company. group_id in preferences must change,
        // MainTabActivity must be started again, and the XMPP user must start with +86, the phone,
        // an underscore and the new group id.
        waitFor(() -> !before.equals(RCSSharedPreferences.getString("group_id", "")));
        started(screen(MainTabActivity.class));
        assertTrue(XmppConnectionManager.getInstance().getConnection().getUser()
                .startsWith("+8613800000002_" + RCSSharedPreferences.getString("group_id", "") + "@"));
    }

    @Test
    public void minutesRingShareNotifySettingsAndClearCache() throws Exception {
        MoreActivity more = more("13800000010");
        // Waits for the minutes to load. Remaining and total are both 1000 here, and the summary
        // sentence embeds the remaining figure.
        waitFor(() -> "1000".contentEquals(((TextView) more.findViewById(R.id.residual_time)).getText()));
        assertEquals("1000", ((TextView) more.findViewById(R.id.total_time)).getText().toString());
        assertEquals("当前企业电话会议时长剩余1000分钟", ((TextView) more.findViewById(R.id.text_residual_time)).getText().toString());

        more.findViewById(R.id.app_share).performClick();
        GridView targets = open(ShareActivity.class).findViewById(R.id.gv_share);
        // The first share target must start an ACTION_SENDTO intent with an smsto URI.
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        assertEquals(Intent.ACTION_SENDTO, started(i -> i.getData() != null && "smsto".equals(i.getData().getScheme())).getAction());

        more.findViewById(R.id.app_setting).performClick();
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.msg_notify).performClick();
        MsgNotifyActivity notify = open(MsgNotifyActivity.class);
        ((Switch) notify.findViewById(R.id.new_task_notify_switch)).setChecked(false);
        // Turning the task switch off must clear both the stored preference and the in-memory flag
        // at once.
        assertTrue(!RCSSharedPreferences.getBoolean("new_task_receive", true) && !RCSApp.NOTIFY_TASK_RECEIVE);
        // Settings stays open, so its other rows are clicked on the same instance.
        settings.findViewById(R.id.tv_mail_config).performClick();
        open(MailMoreConfigActivity.class);
        // Clearing the cache needs confirmation with the dialog's OK button, and a toast follows.
        settings.findViewById(R.id.clean_cache).performClick();
        inLatestDialog(text(settings.getString(R.string.ok))).performClick();
        assertEquals(settings.getString(R.string.hint_clean_cache), ShadowToast.getTextOfLatestToast());
        // The back button must finish the settings screen.
        settings.findViewById(R.id.setting_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
