/*
 * Exercises the public-account features of one signed-in user against the servers that Session
 * starts once for the whole class. setUp clears the user's follows on the server before logging
 * in, so by the tests' own counts only the office account is followed at the start. follow opens
 * an account's page and follows it, which makes the account send a welcome; chat opens an
 * account's chat screen directly. row and text read the conversation lists by rendering rows
 * through their adapters. The tests cover search, follow and unfollow, pushes in the conversation
 * list, chat and menu commands, complaints and history, the picture, video and GIF viewers, office
 * messages and the receive switch. Gallery is a content provider that hands the chat a picked
 * file.
 */
package com.evrerel.ercs.publicaccounts;

import static com.evrerel.ercs.publicaccounts.Session.server;
import static com.evrerel.ercs.publicaccounts.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.cmcc.eas.PublicAccountsOfficeChatActivity;
import com.cmcc.eas.PublicAccountsOfficeConversationActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.FilePool;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** The public-account jobs of a seed user, against the backend stand-in's public-account server and prosody. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountsJobsTest {
    /**
     * PHONE is used to sign in; USERID is the key under which the server holds this user's follows
     * and office messages.
     */
    static final String PHONE = "13800000011", USERID = "+8613800000011_2100100001";
    private final Session session = new Session();

    @BeforeClass
    public static void startServers() throws Exception {
        Session.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Session.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        // Removes follows left by an earlier test before signing in.
        server.getPublicAccounts().followsOf(USERID).clear();
        session.login(PHONE);
    }

    @After
    public void tearDown() {
        session.logout();
    }

    @Test
    public void searchFollowListSquareDetailUnfollow() throws Exception {
        PublicAccountsSearchActivity search = Robolectric.buildActivity(PublicAccountsSearchActivity.class).setup().get();
        search.findViewById(R.id.search_btn).performClick();
        // An empty keyword only brings up the empty-search hint toast.
        assertEquals(search.getString(R.string.public_accounts_search_empty_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.keypad_key_txt)).setText("差旅");
        search.findViewById(R.id.search_btn).performClick();
        ListView found = search.findViewById(R.id.accounts_list);
        waitFor(() -> found.getCount() == 1);
        // Clicking position 0 with a null view must start the details screen, which is then built
        // from that started intent.
        found.performItemClick(null, 0, 0);

        ActivityController<PublicAccountsDetailsActivity> shown =
                Robolectric.buildActivity(PublicAccountsDetailsActivity.class, session.started(PublicAccountsDetailsActivity.class)).setup();
        PublicAccountsDetailsActivity details = shown.get();
        Button follow = details.findViewById(R.id.public_accounts_details_attention_btn);
        TextView name = details.findViewById(R.id.public_accounts_details_name_tv);
        // The name loads asynchronously; until the account loads, the button reads follow.
        waitFor(() -> "差旅助手".contentEquals(name.getText()));
        assertEquals(details.getString(R.string.public_accounts_focus), follow.getText().toString());
        follow.performClick();
        // Once the server accepts the follow, the button switches to the unfollow text and the
        // server lists the account.
        waitFor(() -> details.getString(R.string.public_accounts_disable_focus).contentEquals(follow.getText()));
        assertTrue(server.getPublicAccounts().followsOf(USERID).contains("pa-travel"));
        // Following makes the account send one welcome, which is stored locally.
        waitFor(() -> DaoFactory.getPublicAccountsDAO(session.app).getPMessageList("pa-travel", null, false).size() == 1); // its welcome

        PublicAccountsContactListActivity followed = Robolectric.buildActivity(PublicAccountsContactListActivity.class).setup().get();
        ListView list = followed.findViewById(R.id.public_accounts_lv);
        // Two rows: the new account plus the office account.
        waitFor(() -> list.getCount() == 2); // and the office account, which every user follows
        followed.findViewById(R.id.add_contact_btn).performClick();
        PublicAccountsSquareActivity square = session.open(PublicAccountsSquareActivity.class);
        ListView all = square.findViewById(R.id.accounts_list);
        // The square lists three accounts, with the followed one recommended first.
        waitFor(() -> all.getCount() == 3); // the company's and the open ones, recommended first
        assertEquals("差旅助手", ((TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.conv_name)).getText().toString());

        // A second click unfollows and finishes the details screen. Driving its controller through
        // pause, stop and destroy lets the followed list be reopened as it would be on a device.
        follow.performClick(); // unfollow: the screen closes at once, back to the followed list, now the office account alone
        shown.pause().stop().destroy();
        ListView after = session.open(PublicAccountsContactListActivity.class).findViewById(R.id.public_accounts_lv);
        assertTrue(details.isFinishing());
        // The list shrinks to the office account, and the server's follow set is empty.
        waitFor(() -> after.getCount() == 1);
        assertTrue(server.getPublicAccounts().followsOf(USERID).isEmpty());
    }

    /** Follows the account from its page (as the search and the square open it); returns the page. */
    private PublicAccountsDetailsActivity follow(String paUuid) throws Exception {
        // Opens the page by the pa_uuid extra. Waiting for the content area to be visible makes
        // sure the account has loaded before follow is clicked.
        Intent page = new Intent(session.app, PublicAccountsDetailsActivity.class).putExtra("pa_uuid", paUuid);
        PublicAccountsDetailsActivity details = Robolectric.buildActivity(PublicAccountsDetailsActivity.class, page).setup().get();
        Button follow = details.findViewById(R.id.public_accounts_details_attention_btn);
        waitFor(() -> details.findViewById(R.id.sv_content_area).getVisibility() == View.VISIBLE);
        follow.performClick();
        waitFor(() -> details.getString(R.string.public_accounts_disable_focus).contentEquals(follow.getText()));
        return details;
    }

    private PublicAccountsChatActivity chat(String paUuid) {
        Intent open = new Intent(session.app, PublicAccountsChatActivity.class).putExtra("pa_uuid", paUuid);
        // Built directly from the pa_uuid extra, without going through an account list.
        return Robolectric.buildActivity(PublicAccountsChatActivity.class, open).setup().get();
    }

    /** The conversation list's row of that title, once it is there. */
    private static int row(ListView conversations, String title) throws Exception {
        // A one-element array lets the polling lambda report the index. If a title repeats, the
        // last match wins; -1 keeps the wait going.
        int[] found = {-1};
        waitFor(() -> {
            for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
                if (title.equals(text(conversations, i, R.id.conv_name))) found[0] = i;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    private static String text(ListView list, int position, int id) {
        // Renders a fresh row view for the position and reads the given child's text, so
        // off-screen rows can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pushIntoTheConversationListThenChatAndMenu() throws Exception {
        MainTabActivity main = session.main;
        follow("pa-travel"); // the account greets its new follower
        // The conversation list is the current activity of the main screen's local activity
        // manager.
        ListView conversations = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        // The push shows under a row titled with the public-accounts name. Its note starts with
        // the account's name and a colon.
        int row = row(conversations, main.getString(R.string.public_accounts_name));
        assertTrue(text(conversations, row, R.id.conv_note).startsWith("差旅助手:感谢关注差旅助手"));
        // Clicking that row opens the list of accounts, with the travel account first.
        conversations.performItemClick(null, row, row);
        ListView accounts = session.open(PublicAccountsConversationActivity.class).findViewById(R.id.public_accounts_lv);
        assertEquals("差旅助手", text(accounts, 0, R.id.conv_name));
        accounts.getAdapter().getView(0, null, accounts).performClick();

        PublicAccountsChatActivity chat = session.open(PublicAccountsChatActivity.class);
        ListView messages = chat.findViewById(R.id.public_accounts_chat_lv);
        assertTrue(text(messages, 0, R.id.tv_text_incoming).startsWith("感谢关注差旅助手"));
        ((EditText) chat.findViewById(R.id.imact_edittext)).setText("下周去上海");
        // The send button is found by its text anywhere in the window rather than by id.
        Session.find(chat.getWindow().getDecorView(), v -> v instanceof Button
                && chat.getString(R.string.pa_send).contentEquals(((Button) v).getText())).performClick();
        // The sent text shows at once at position 1, and the account's reply arrives later at
        // position 2.
        assertEquals("下周去上海", text(messages, 1, R.id.tv_text_outgoing));
        waitFor(() -> messages.getCount() == 3); // the account's answer
        assertEquals("您的留言已收到，客服将在工作时间内回复。", text(messages, 2, R.id.tv_text_incoming));

        PublicAccountsMenuView flights = chat.findViewById(R.id.im_menu_first_position);
        waitFor(() -> "航班查询".contentEquals(flights.getText()));
        // The image button shows the footer holding the menu.
        chat.findViewById(R.id.im_menu_Imageview1).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_footer3).getVisibility());
        // The first menu item is a command; the account answers it as the fourth message.
        flights.performClick(); // a command: the account answers it
        waitFor(() -> messages.getCount() == 4);
        assertTrue(text(messages, 3, R.id.tv_text_incoming).startsWith("明日北京至上海"));
        // The second item is a link, which starts the web screen with the page address as its url
        // extra.
        chat.findViewById(R.id.im_menu_second_position).performClick(); // a link: the page opens
        Intent web = session.started(PublicAccountsWebActivity.class);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/padata/page/travel-policy.html", web.getStringExtra("url"));
    }

    @Test
    public void historyAndComplaintFromTheAccountsPage() throws Exception {
        PublicAccountsDetailsActivity page = follow("pa-travel");
        // The settings button opens a popup window, and the complain item is taken from its
        // content view.
        page.findViewById(R.id.public_accounts_set).performClick();
        shadowOf(session.app).getLatestPopupWindow().getContentView().findViewById(R.id.set_complain_tv).performClick();
        PublicAccountsComplainActivity complain = session.open(PublicAccountsComplainActivity.class);
        // With no reason the complaint is refused with a toast. With a reason, the server records
        // it as field 2 of its first complaint.
        complain.findViewById(R.id.btn_publish).performClick(); // an empty reason is refused
        assertEquals("can not be empty!!!!", ShadowToast.getTextOfLatestToast());
        ((EditText) complain.findViewById(R.id.et_comment)).setText("推送过于频繁");
        complain.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> "complain success!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("推送过于频繁", server.getPublicAccounts().getComplaints().get(0)[2]);

        // The chat's contact button reopens the details page, which leads to the history.
        chat("pa-travel").findViewById(R.id.show_contact_btn).performClick();
        session.open(PublicAccountsDetailsActivity.class).findViewById(R.id.public_accounts_look_over_history_msg_rl).performClick();
        ListView history = session.open(PublicAccountsHistoryMessageActivity.class).findViewById(R.id.public_accounts_history_msg_lv);
        // History needs at least two entries. Entry 0 is the seed text, and entry 1 is a hyperlink
        // message whose click must load the article in the web screen.
        waitFor(() -> history.getCount() >= 2); // the seed's, then what the account published
        assertEquals("五一假期后机票价格回落，出差请尽早预订。", text(history, 0, R.id.tv_text_incoming));
        history.getAdapter().getView(1, null, history).findViewById(R.id.container_hyperText_incoming).performClick();
        PublicAccountsWebActivity article = session.open(PublicAccountsWebActivity.class);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/padata/page/travel-policy.html",
                shadowOf((WebView) article.findViewById(R.id.web_content)).getLastLoadedUrl());
    }

    @Test
    public void pictureVideoAndGifOpenTheirViewers() throws Exception {
        follow("pa-travel");
        PublicAccountsChatActivity chat = chat("pa-travel");
        ListView messages = chat.findViewById(R.id.public_accounts_chat_lv);
        // Only the welcome is in the chat before anything is published.
        waitFor(() -> messages.getAdapter().getCount() == 1); // the welcome
        // publish's second argument picks which message the account sends; by the comments here, 2
        // is a picture, 1 a video and 0 the map.
        server.getPublicAccounts().publish("pa-travel", 2); // a picture: zoom
        waitFor(() -> messages.getAdapter().getCount() == 2);
        messages.getAdapter().getView(1, null, messages).findViewById(R.id.container_image_incoming).performClick();
        ZoomActivity zoom = session.open(ZoomActivity.class);
        assertFalse(zoom.isFinishing());

        server.getPublicAccounts().publish("pa-travel", 1); // a video: downloaded, then played
        waitFor(() -> messages.getAdapter().getCount() == 3);
        messages.getAdapter().getView(2, null, messages).findViewById(R.id.container_video_incoming).performClick();
        PublicAccountsVideoPlayActivity video = session.open(PublicAccountsVideoPlayActivity.class);
        // The player's surface becomes visible once the clip is downloaded, and the file at the
        // URL's pool path must be 4096 bytes.
        waitFor(() -> video.findViewById(R.id.surfaceView).getVisibility() == View.VISIBLE);
        String clip = "http://127.0.0.1:" + server.getPort() + "/padata/media/clip_safety.mp4";
        assertEquals(4096, new File(new FilePool(session.app).getPathByUrl(clip)).length());
        // ShadowMediaPlayer needs media info for this data source, here a 1000 ms duration and no
        // preparation delay, before the player prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FilePool(session.app).getPathByUrl(clip)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SurfaceView surface = video.findViewById(R.id.surfaceView);
        // Destroying and recreating the surface through every registered callback plays out
        // leaving and returning; afterwards the player must be playing.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder()); // the user leaves and comes back
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(video, "mMediaPlayer")).isPlaying());

        // The decoded bytes are written to the cache as the file that Gallery will return.
        File gif = new File(session.app.getExternalCacheDir(), "smile.gif"); // the user picks a GIF
        Files.write(gif.toPath(), Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
        // Gallery.query reads this static path, so it must be set before the chat queries the
        // provider.
        Gallery.path = gif.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // onSendPictrue starts the picker. Its started intent is answered with RESULT_OK and a URI
        // under the registered authority, which the chat looks up through Gallery.
        chat.onSendPictrue(null);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        System.out.println("DBG query " + session.app.getContentResolver().query(Uri.parse("content://gallery.test/images/1"), new String[]{"_id","_data","orientation"}, null, null, null));
        for (int i = 0; i < 30; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("DBG list " + ((java.util.List) org.robolectric.util.ReflectionHelpers.getField(chat, "mPMsgList")).size() + " adapter " + messages.getAdapter().getCount() + " same " + (messages.getAdapter() == org.robolectric.util.ReflectionHelpers.getField(chat, "mAdapter")));
        System.out.println("DBG count " + messages.getAdapter().getCount() + " db " + DaoFactory.getPublicAccountsDAO(session.app).getPMessageList("pa-travel", null, false).size());
        // The sent file becomes the fourth message. Clicking it must start GifActivity with the
        // file's path in its url extra.
        waitFor(() -> messages.getAdapter().getCount() == 4);
        messages.getAdapter().getView(3, null, messages).findViewById(R.id.container_image_outgoing).performClick();
        Intent played = session.started(GifActivity.class);
        assertEquals(gif.getPath(), Uri.parse(played.getStringExtra("url")).getPath());
        Robolectric.buildActivity(GifActivity.class, played).setup();
    }

    @Test
    public void officeMessageIntoTheConversationListAndOfficeChat() throws Exception {
        MainTabActivity main = session.main;
        // Sends an office message to this user id, which must appear under the office row of the
        // conversation list.
        server.getPublicAccounts().sendOffice(USERID);
        ListView conversations = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.converstaion_list);
        int row = row(conversations, main.getString(R.string.public_accounts_custom_name));
        conversations.performItemClick(null, row, row);
        ListView offices = session.open(PublicAccountsOfficeConversationActivity.class).findViewById(R.id.public_accounts_lv);
        // Both the office list's note and the office chat's only message carry the sent text.
        assertEquals("【会议通知】周四上午九点在三楼会议室召开季度总结会。", text(offices, 0, R.id.conv_note));
        offices.getAdapter().getView(0, null, offices).performClick();
        ListView messages = session.open(PublicAccountsOfficeChatActivity.class).findViewById(R.id.public_accounts_chat_lv);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("【会议通知】周四上午九点在三楼会议室召开季度总结会。", text(messages, 0, R.id.tv_text_incoming));
    }

    @Test
    public void switchedOffAccountsPushesAreDroppedAndAnUnknownAccountsPageFails() throws Exception {
        PublicAccountsDetailsActivity page = follow("pa-travel");
        PublicAccountsDAO dao = DaoFactory.getPublicAccountsDAO(session.app);
        waitFor(() -> dao.getPMessageList("pa-travel", null, false).size() == 1); // the welcome
        Switch receive = page.findViewById(R.id.switch_new_msg_notify_receive);
        // With the switch off, pushes from this account must not be stored.
        receive.setChecked(false);
        server.getPublicAccounts().publish("pa-travel", 0); // dropped
        // The office message is sent after the dropped push. Once it is stored, the push sent
        // before it has had its chance to arrive.
        server.getPublicAccounts().sendOffice(USERID); // comes after it
        waitFor(() -> DaoFactory.getOfficeApprovalDAO(session.app).getAMessageList("sender:oa", null, false).size() == 1);
        receive.setChecked(true);
        server.getPublicAccounts().publish("pa-travel", 2);
        waitFor(() -> dao.getPMessageList("pa-travel", null, false).size() == 2);
        // Of the two stored messages, the welcome has no basic part and the other must be the
        // hotel picture, so the map push was not kept.
        for (CommonPMessage m : dao.getPMessageList("pa-travel", null, false)) { // the welcome and the hotel, not the map
            assertTrue(m.getBasic() == null || m.getBasic().getOriginal_link().endsWith("hotel_room.jpg"));
        }

        // For an account id the server does not know, the details screen must show the failure
        // toast.
        Intent unknown = new Intent(session.app, PublicAccountsDetailsActivity.class).putExtra("pa_uuid", "pa-closed");
        Robolectric.buildActivity(PublicAccountsDetailsActivity.class, unknown).setup();
        waitFor(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The gallery app the user picks a picture in. */
    public static class Gallery extends ContentProvider {
        static String path;

        /**
         * Returns one row for any URI: id 1, the static path and orientation 0. The projection
         * must therefore name exactly three columns in that order, or addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1, path, 0});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports the GIF type; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/gif"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
