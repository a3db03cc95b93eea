/*
 * Sends and receives pictures, documents and voice through the local file server. The send test
 * plays the camera, the image browser and the file explorer by hand: it writes the files those
 * screens would produce, then hands their result intents back to the chat screen. It then checks
 * each outgoing message's file extension and the bytes behind its link. The receive test uploads
 * files through the server's REST endpoint as a second client would, and sends file extensions
 * from a peer. It waits until the app has stored each item and fetched the picture for the
 * browser, and a rerun repeats it under a comma decimal separator.
 */
package com.evrerel.ercs.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.message.ui.explorer.ExplorerActivity;
import com.evrerel.ercs.smack.packet.FileMessageExtention;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Pictures, voice and files through the file server: sent from the chat's "+" panel and hold-to-talk, received and opened. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends ChatBase {

    static DefaultPacketExtension file(Message m) {
        // The file details travel in an "x" element in FileMessageExtention's namespace and are
        // read back as a generic extension, so getValue can fetch each field by name; this is null
        // when a message has none.
        return (DefaultPacketExtension) m.getExtension("x", FileMessageExtention.NAMESPACE);
    }

    static byte[] get(String link) throws Exception {
        try (InputStream in = new URL(link).openStream()) {
            // Downloads the whole body behind the link through a plain URL stream.
            return in.readAllBytes();
        }
    }

    @Test
    public void aPictureAFileAndVoiceGoUpAndReachThePeer() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004");
        PacketCollector toLiu = messages(liu, Message.Type.chat);
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");

        chat.findViewById(R.id.msg_btn_send_file).performClick();
        find(chat.findViewById(R.id.ll_btn_container), text(chat.getString(R.string.msg_take_picture))).performClick();
        // Robolectric records the camera intent instead of launching it, and its EXTRA_OUTPUT
        // names the file where the photo is expected.
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 JPEG is written to that path before the result is delivered, so the file
        // already exists when the chat handles RESULT_OK.
        try (OutputStream out = new FileOutputStream(photo.getPath())) { // the camera takes the picture
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // After the camera result, the chat starts the image browser as a preview, which is picked
        // up here as the next started activity.
        Intent preview = shadowOf(chat).getNextStartedActivity();
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, preview).setup().get();
        browser.findViewById(R.id.pic_select_check).performClick();
        browser.findViewById(R.id.ok_btn).performClick();
        // The browser's result code and intent are passed back to the chat by hand, as the
        // framework would do when the browser finishes.
        shadowOf(chat).receiveResult(preview, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Message picture = next(toLiu);
        // fileType 1 marks the picture; further down, 6 marks the document and 2 marks the voice
        // clip.
        assertEquals("1", file(picture).getValue("fileType"));
        String link = file(picture).getValue("original_link"); // the upload's link with the send's timings
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:\\d+/pafs/original/\\d+/[^?]+\\?stream=\\d+&process=\\d+"));
        assertTrue(get(link).length > 0);
        waitFor(() -> rows("_content_type = 1 AND _status = 2").size() == 1);

        // The text file goes into the external storage root so that the explorer's document list
        // has a .txt item to show.
        File report = new File(Environment.getExternalStorageDirectory(), "周报.txt");
        Files.write(report.toPath(), "本周完成了消息模块".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.msg_btn_send_file).performClick();
        chat.findViewById(R.id.send_file).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, pick).setup().get();
        // id_ll_doc opens the document category; idle(0) runs the posted work, and the wait then
        // covers the scan that fills the list.
        explorer.findViewById(R.id.id_ll_doc).performClick();
        idle(0);
        waitFor(() -> documents(explorer) != null && documents(explorer).getAdapter() != null && documents(explorer).getAdapter().getCount() > 0);
        ListView list = documents(explorer);
        // Clicking row 0's built view selects the first .txt file, which documents() has made sure
        // is a File.
        list.getAdapter().getView(0, null, list).performClick();
        explorer.findViewById(R.id.browser_ok_btn).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        Message doc = next(toLiu);
        assertEquals("6", file(doc).getValue("fileType"));
        assertEquals("周报.txt", file(doc).getValue("fileName"));
        // The query string is cut off before downloading, and the bytes that come back must equal
        // the file written above.
        assertArrayEquals(Files.readAllBytes(report.toPath()), get(file(doc).getValue("original_link").split("\\?")[0]));

        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View talk = chat.findViewById(R.id.btn_press_to_speak);
        // ACTION_DOWN starts recording; the 300 ms idle and the 1.5 s real sleep keep it going
        // long enough for a duration of at least 1.
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(300);
        Thread.sleep(1500);
        // ACTION_UP at the same point ends the recording, and the voice message then goes out.
        talk.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        Message voice = next(toLiu);
        assertEquals("2", file(voice).getValue("fileType"));
        assertTrue(Integer.parseInt(file(voice).getValue("duration")) >= 1);
        waitFor(() -> rows("_content_type = 2 AND _status = 2").size() == 1);
    }

    static ListView documents(ExplorerActivity explorer) {
        // Searches the whole window for a visible list_app ListView whose first item is a .txt
        // File, so a list for another category, or one that is still empty, is skipped; the result
        // is null while nothing matches.
        return (ListView) find(explorer.getWindow().getDecorView(), v -> v.getId() == R.id.list_app && v.isShown()
                && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0
                && ((ListView) v).getAdapter().getItem(0) instanceof File && ((File) ((ListView) v).getAdapter().getItem(0)).getName().endsWith(".txt"));
    }

    /** Uploads as another copy of the app would: multipart with the fileName field and the file part. */
    JSONObject upload(String name, byte[] bytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4").openConnection();
        c.setDoOutput(true);
        // The boundary xyz must match the delimiters written below, and each part's headers end
        // with a blank CRLF line.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = c.getOutputStream()) {
            // The first part is the fileName field, and the second part is named after the file
            // and carries its bytes.
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n" + name + "\r\n--xyz\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            // The closing delimiter, with its two trailing dashes, ends the multipart body.
            out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request and throws on an error status, so a failed upload stops
        // the test here; the JSON answer supplies original_link and small_link.
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aReceivedPictureVoiceAndFileAreFetchedAndThePictureOpensInTheBrowser() throws Exception {
        XMPPTCPConnection liu = appLikePeer("13800000004");
        login("13800000003");
        MessageActivity chat = chatWith("13800000004");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Three uploads are made: a 40 by 30 PNG, a six-byte AMR header as the voice clip, and a
        // short UTF-8 text.
        JSONObject pic = upload("风景.png", png.toByteArray()), amr = upload("voice_3.amr", "#!AMR\n".getBytes()),
                doc = upload("方案.txt", "方案内容".getBytes(StandardCharsets.UTF_8));
        // The size arguments are byte counts: png.size() for the picture, 6 for the "#!AMR\n"
        // header, and 12 for the four three-byte UTF-8 characters of the text; 40 and 30 match the
        // bitmap.
        send(liu, new FileMessageExtention("风景.png", 1, png.size(), pic.getString("original_link"), pic.getString("small_link"), 40, 30));
        send(liu, new FileMessageExtention("voice_3.amr", 2, 6, amr.getString("original_link"), "", 3));
        send(liu, new FileMessageExtention("方案.txt", 6, 12, doc.getString("original_link"), "", 0));
        // Picture and voice rows count only once _content is non-empty, which the next lines read
        // as a local file path; the document row only needs status 5.
        waitFor(() -> rows("_content_type = 1 AND _status = 5 AND _content != ''").size() == 1
                && rows("_content_type = 2 AND _status = 5 AND _content != ''").size() == 1
                && rows("_content_type = 6 AND _status = 5").size() == 1);
        ContentValues picture = rows("_content_type = 1").get(0);
        assertTrue(new File(picture.getAsString("_content")).length() > 0);
        // The document row stores its name and byte size joined by a semicolon, here 12, rather
        // than a local path.
        assertEquals("方案.txt;12", rows("_content_type = 6").get(0).getAsString("_content"));

        waitFor(() -> incomingPicture(chat) != null);
        incomingPicture(chat).performClick();
        ImageBrowserActivity browser = open(ImageBrowserActivity.class);
        assertNotNull(browser.findViewById(R.id.vp_browser));
        // The browser's counter reads 1/1 because the chat holds a single picture.
        assertEquals("1/1", ((android.widget.TextView) browser.findViewById(R.id.browser_tv_back)).getText().toString());
        // Key 0 is polled until it leaves MessageService.mFetchMap, and only then must a visible
        // iv_browser exist inside the pager.
        waitFor(() -> !MessageService.mFetchMap.containsKey(0)); // the bigger picture is fetched from the file server
        assertTrue(find(browser.findViewById(R.id.vp_browser), v -> v.getId() == R.id.iv_browser && v.getVisibility() == View.VISIBLE) != null);
    }

    @Test
    public void aReceivedPictureIsFetchedWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // Under GERMANY, numbers formatted with the default locale use a comma, so this rerun
        // catches fetch code that formats decimals that way; the finally block restores the
        // previous locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            aReceivedPictureVoiceAndFileAreFetchedAndThePictureOpensInTheBrowser();
        } finally {
            Locale.setDefault(before);
        }
    }

    static View incomingPicture(MessageActivity chat) {
        ListView list = chat.findViewById(R.id.list_message);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh, and the first one with an incoming thumbnail is returned;
            // the result is null when no row has one.
            View thumb = list.getAdapter().getView(i, null, list).findViewById(R.id.iv_thumb_incoming);
            if (thumb != null) return thumb;
        }
        return null;
    }

    static void send(XMPPTCPConnection from, FileMessageExtention file) throws Exception {
        Message m = new Message(jid("13800000003"), Message.Type.chat);
        // The body is set to empty, not left unset, so the file extension is the message's only
        // content.
        m.setBody("");
        m.addExtension(file);
        from.sendPacket(m);
    }
}
