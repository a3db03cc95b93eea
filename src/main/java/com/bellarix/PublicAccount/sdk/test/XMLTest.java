/*
 * Builds small XML documents in memory with the platform's XmlSerializer, feeds each one to an SDK
 * response parser, and asserts that selected fields come back with the expected text. Each test
 * calls one generator and passes the returned string to a parser constructor or to
 * MsgContent.parseMsgXml. It then reads the result through getters and list indexes that follow
 * the element order the generator wrote. The generators share no state; each creates its own
 * serializer and StringWriter. If writing throws, a generator returns null instead of a string,
 * and any exception raised inside a test's try block is reported through fail with its toString
 * text.
 */
package com.bellarix.PublicAccount.sdk.test;

import android.test.AndroidTestCase;
import android.util.Xml;

import com.bellarix.PublicAccount.sdk.data.MsgContent;
import com.bellarix.PublicAccount.sdk.data.response.entity.MediaArticle;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.bellarix.PublicAccount.sdk.data.response.parser.HistoryMsgResp;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountListResp;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountsDetailResp;
import com.bellarix.PublicAccount.sdk.data.response.parser.PublicAccountsMenuResp;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Runs under the Android JUnit 3 runner, which collects every public void method whose name starts
 * with test. The numeric prefixes are only part of the names, and no test depends on another
 * having run first.
 */
public class XMLTest extends AndroidTestCase{


    //测试getpublicmessages
    public void test01ParserGetPremessage(){
        // The history document holds four msg_content entries in a fixed order, so each index
        // asserted below refers to one of them. Index 0 is plain text, 1 has a pic element, 2 has
        // a video element, and 3 has an article element holding two mediaarticle entries.
        String xml = createXML_GetPremessage();

        try {
            // The parser receives the whole document in its constructor, so any exception thrown
            // while reading it lands in the catch block at the end of this method.
            HistoryMsgResp gmResp = new HistoryMsgResp(xml);

            // getMessages() has to keep document order. The four media_type values were written as
            // 10, 20, 30 and 50, and the four assertions check them at indexes 0 to 3. An index
            // past the end of the list throws and is reported through fail.
            String getMedia_type00 =gmResp.getMessages().get(0).getMedia_type();
            assertEquals("10",getMedia_type00);

            String getMedia_type01 =gmResp.getMessages().get(1).getMedia_type();
            assertEquals("20",getMedia_type01);

            String getMedia_type02 =gmResp.getMessages().get(2).getMedia_type();
            assertEquals("30",getMedia_type02);

            String getMedia_type03 =gmResp.getMessages().get(3).getMedia_type();
            assertEquals("50",getMedia_type03);

            // getBasic() is read for both the pic message (index 1) and the video message (index
            // 2), so the same accessor has to expose the nested element's fields whichever of the
            // two names wraps them. The expected pic_createtime_20 comes from the nested
            // createtime child, not from the outer create_time, which holds create_time_20.
            String getCreatetime_pic = gmResp.getMessages().get(1).getBasic().getCreatetime();
            assertEquals("pic_createtime_20",getCreatetime_pic);

            String getCreatetime_video =gmResp.getMessages().get(2).getBasic().getCreatetime();
            assertEquals("video_createtime_30",getCreatetime_video);

            // Article authors are taken from the mediaarticle children of message 3 in the order
            // written. The expected strings are copied verbatim from the generator, so a change on
            // one side has to be mirrored on the other.
            String getAuthor_article_01= gmResp.getMessages().get(3).getArticleList().get(0).getAuthor();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd01",getAuthor_article_01);

            String getAuthor_article_02= gmResp.getMessages().get(3).getArticleList().get(1).getAuthor();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd02",getAuthor_article_02);

            // Index 1 of the article list is the second mediaarticle, whose thumb_link was written
            // as thumb_link_50_02.
            String getThumb_link_article_02 =gmResp.getMessages().get(3).getArticleList().get(1).getThumb_link();
            assertEquals("thumb_link_50_02",getThumb_link_article_02);

            // These two thumb_link checks read the nested video and pic elements through
            // getBasic(), alongside the createtime checks above, so two separate fields confirm
            // that each wrapper element was picked up.
            String getThumb_link_video =gmResp.getMessages().get(2).getBasic().getThumb_link();
            assertEquals("video_thumb_link_30",getThumb_link_video);

            String getThumb_link_pic =gmResp.getMessages().get(1).getBasic().getThumb_link();
            assertEquals("pic_thumb_link_20",getThumb_link_pic);

            // Message 0 carries no pa_uuid and no nested media element. Only its text child is
            // checked, against the same literal the generator writes into the text element.
            String getText00 =gmResp.getMessages().get(0).getText();
            assertEquals("\u6769\ufffd\ufffd\ufffd\ufffd\u7efe\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u6dc7\u2103\ufffd\ufffd\u6d93\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7039\ufffd",getText00);


        } catch (Exception e) {
            // A failing assertEquals throws a JUnit assertion error, which is an Error and not an
            // Exception, so it bypasses this catch and fails the test directly. Only parser
            // exceptions, index errors or null dereferences arrive here and get reported through
            // fail.
            e.printStackTrace();
            fail(e.toString());
        }
    }

    //测试找回订阅号queryscribe
    public void test02ParserQuerysubscribe(){
        // The subscription document has five publicaccounts siblings under body, each with logo,
        // name and pa_uuid, so the parser is expected to return a five-entry list in document
        // order.
        String xml = createXML_Querysubscribe();

        try {
            // The account list is built in the constructor from the repeated publicaccounts
            // elements; this test reads nothing else from it.
            PublicAccountListResp gpalResp = new PublicAccountListResp(xml);

            // Only the name of each entry is asserted. Entries 1 to 4 have name literals that
            // differ from one another only in the digit embedded in them, so a shifted or
            // reordered list fails at the first index that does not match.
            String name =gpalResp.getAccountsList().get(0).getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\ufffd",name);

            String name1 =gpalResp.getAccountsList().get(1).getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd1\u6d93\ufffd\u5a34\ufffd\u7487\ufffd",name1);

            String name2 =gpalResp.getAccountsList().get(2).getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd2\u6d93\ufffd\u5a34\ufffd\u7487\ufffd",name2);

            String name3 =gpalResp.getAccountsList().get(3).getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd3\u6d93\ufffd\u5a34\ufffd\u7487\ufffd",name3);

            String name4 =gpalResp.getAccountsList().get(4).getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd4\u6d93\ufffd\u5a34\ufffd\u7487\ufffd",name4);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }

    //测试公众号名片getpublicaccountdetail
    public void test03ParserGetpublicdetail(){
        // The detail document has one publicaccount element under body with account, company,
        // intro, logo, name, pa_uuid, qrcode and updatetime children.
        String xml = createXML_Getpublicdetail();

        try {
            PublicAccountsDetailResp ppaDetail = new PublicAccountsDetailResp(xml);

            // The company and name elements carry the identical literal, so this one check does
            // not show which of the two the parser maps to getName().
            String account =ppaDetail.getName();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\ufffd",account);

        } catch (Exception e) {
            // Any exception from parsing, including a null document string, is turned into a test
            // failure carrying the exception's text.
            e.printStackTrace();
            fail(e.toString());
        }
    }

    //测试公众号菜单getpublicmenu
    public void test04ParserPublicGetpublicmenu(){
        // The menu document nests menus. The first top-level menu carries a submenu holding three
        // menu entries, and two more top-level menus without submenus follow it.
        String xml = createXML_Getpublicmenu();

        try {
            PublicAccountsMenuResp gamResp = new PublicAccountsMenuResp(xml);

            // getMenus() has to list only the three top-level menus. If the menus nested inside
            // submenu were flattened into the same list, index 1 would hold a submenu title
            // instead of the second top-level title checked next.
            String getTile01 =gamResp.getMenus().get(0).getTitle();
            assertEquals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7490\ufffd\ufffd\ufffd\ufffd",getTile01);

            String getTile02 =gamResp.getMenus().get(1).getTitle();
            assertEquals("\ufffd\ufffd\ufffd\u7490\u3221\ufffd\u30e8\ufffd\ufffd",getTile02);

            String getTile03 =gamResp.getMenus().get(2).getTitle();
            assertEquals("\ufffd\ufffd\ufffd\u7455\ufffd\ufffd\ufffd\ufffd\u7ec1\ufffd",getTile03);

            // getSubMenuList() on the first top-level menu returns the submenu children in order.
            // Index 0 was written with commandid yecx.
            String getsubMenuCommandid =gamResp.getMenus().get(0).getSubMenuList().get(0).getCommandid();
            assertEquals("yecx",getsubMenuCommandid);

            // Index 1 is checked through getTitle, against the title literal written for the
            // submenu entry whose commandid is zdfq.
            String getsubMenuCommandid01 =gamResp.getMenus().get(0).getSubMenuList().get(1).getTitle();
            assertEquals("\u7490\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",getsubMenuCommandid01);


        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }

    }

    /**
     * Parses a single msg_content root without a body wrapper through the static
     * MsgContent.parseMsgXml, which returns one MsgContentEntity rather than a list.
     */
    public void test05ParserMsgContent(){
        String xml = createXML_MsgContent();
        try {

            // In this document create_time comes before media_type, while the history and article
            // documents write media_type first, so between them the tests cover both child orders.
            MsgContentEntity msg = MsgContent.parseMsgXml(xml);
            // The timestamp is compared as the raw string the generator wrote; the getter returns
            // text and no date conversion takes part in the check.
            String getCreate_time =msg.getCreate_time();
            assertEquals("2014-05-09 11:01:26",getCreate_time);

            String getMedia_type =msg.getMedia_type();
            assertEquals("10",getMedia_type);

            // The text literal is compared exactly, so the parser must return the element's
            // character data unchanged, as the serializer wrote it.
            String getText =msg.getText();
            assertEquals("\u5a34\ufffd\u7487\ufffd\u5a11\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\u6d63\ufffd",getText);

            // Here pa_uuid is a direct child of msg_content, written last after text.
            String getPa_uuid =msg.getPa_uuid();
            assertEquals("text_pa_uuid",getPa_uuid);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }

    }



    /**
     * Parses the standalone article message, which unlike entry 3 of the history document also
     * carries a top-level pa_uuid child.
     */
    public void test06ParserMsgContent(){
        String xml = createXML_MsgContent50();
        try {

            MsgContentEntity msg = MsgContent.parseMsgXml(xml);

            String getCreate_time =msg.getCreate_time();
            assertEquals("article_create_time",getCreate_time);

            String getMedia_type =msg.getMedia_type();
            assertEquals("50",getMedia_type);

            // article_pa_uuid is written between msg_uuid and article, outside any mediaarticle,
            // so it has to come from the top-level child.
            String getPa_uuid =msg.getPa_uuid();
            assertEquals("article_pa_uuid",getPa_uuid);

            // The two mediaarticle entries become getArticleList() indexes 0 and 1; their author
            // literals end in 01 and 02.
            String getAuthor01 =msg.getArticleList().get(0).getAuthor();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd01",getAuthor01);

            String getAuthor02 =msg.getArticleList().get(1).getAuthor();
            assertEquals("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd02",getAuthor02);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }

    /**
     * Tests 07, 08 and 09 run the same generator with the nested element named audio, video and
     * pic and make identical assertions. All three pass only if the parser maps each of those
     * names onto getBasic().
     */
    public void test07ParserMsgContent(){
        String xml = createXML_MsgContent40("audio");
        try {

            // With tagName audio, the root msg_content holds create_time, media_type 40, msg_uuid
            // and pa_uuid, then an audio element whose children include thumb_link, filesize and a
            // second pa_uuid.
            MsgContentEntity msg = MsgContent.parseMsgXml(xml);

            String getMedia_type =msg.getMedia_type();
            assertEquals("40",getMedia_type);

            // The outer pa_uuid basic_pa_uuid and the inner pa_uuid demousertest share an element
            // name at different depths. This assertion and the getBasic() one below require the
            // parser to keep them apart rather than let the later one overwrite the earlier.
            String getPa_uuid =msg.getPa_uuid();
            assertEquals("basic_pa_uuid",getPa_uuid);

            String getThumb_link =msg.getBasic().getThumb_link();
            assertEquals("basic_40_thumb_link",getThumb_link);

            String getPa_uuid_basic =msg.getBasic().getPa_uuid();
            assertEquals("demousertest",getPa_uuid_basic);

            // filesize stays the text 256M; the getter returns a string and no numeric conversion
            // is expected.
            String getFilesize =msg.getBasic().getFilesize();
            assertEquals("256M",getFilesize);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }

    /**
     * Same document shape as test07, with the nested element named video. The expected values are
     * unchanged because only the wrapper name differs.
     */
    public void test08ParserMsgContent(){
        String xml = createXML_MsgContent40("video");
        try {

            MsgContentEntity msg = MsgContent.parseMsgXml(xml);

            String getMedia_type =msg.getMedia_type();
            assertEquals("40",getMedia_type);

            String getPa_uuid =msg.getPa_uuid();
            assertEquals("basic_pa_uuid",getPa_uuid);

            String getThumb_link =msg.getBasic().getThumb_link();
            assertEquals("basic_40_thumb_link",getThumb_link);

            String getPa_uuid_basic =msg.getBasic().getPa_uuid();
            assertEquals("demousertest",getPa_uuid_basic);

            String getFilesize =msg.getBasic().getFilesize();
            assertEquals("256M",getFilesize);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }


    /**
     * Same shape again, with the wrapper named pic.
     */
    public void test09ParserMsgContent(){
        String xml = createXML_MsgContent40("pic");
        try {

            // This pic wrapper also holds duration, pa_uuid and media_uuid children, which the pic
            // entry of the history document lacks, so the parser meets extra children under that
            // name.
            MsgContentEntity msg = MsgContent.parseMsgXml(xml);

            String getMedia_type =msg.getMedia_type();
            assertEquals("40",getMedia_type);

            String getPa_uuid =msg.getPa_uuid();
            assertEquals("basic_pa_uuid",getPa_uuid);

            String getThumb_link =msg.getBasic().getThumb_link();
            assertEquals("basic_40_thumb_link",getThumb_link);

            String getPa_uuid_basic =msg.getBasic().getPa_uuid();
            assertEquals("demousertest",getPa_uuid_basic);

            String getFilesize =msg.getBasic().getFilesize();
            assertEquals("256M",getFilesize);

        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }



    //公众号菜单
    public static String createXML_Getpublicmenu(){
        // Each generator gets a new serializer from the platform's Xml factory and writes into its
        // own StringWriter, so repeated calls produce independent strings.
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            // setOutput has to come before startDocument, because the serializer needs a
            // destination before it can write anything.
            xmlserializer.setOutput(stringwriter);
            // Writes the XML declaration naming UTF-8 with standalone set to yes. The StringWriter
            // stores characters, so the encoding appears only in that declaration and no bytes are
            // encoded here.
            xmlserializer.startDocument("UTF-8", true);

            // The brace blocks between startTag and endTag only mirror the XML nesting for
            // readability. Every startTag still has to be closed by an endTag with the same name,
            // in reverse order of opening.
            xmlserializer.startTag("", "body");
            {
                // menutimestamp is a sibling of menulist directly under body; no test asserts on
                // it.
                xmlserializer.startTag("", "menutimestamp");
                {
                    xmlserializer.text("demotimestamp");
                }
                xmlserializer.endTag("", "menutimestamp");

                // menulist holds the top-level menu elements. Top-level menus and submenu entries
                // both use the name menu, so only their depth tells them apart.
                xmlserializer.startTag("", "menulist");
                {
                    // The first top-level menu has type 1 and priority 1. It is the only top-level
                    // menu carrying a submenu.
                    xmlserializer.startTag("", "menu");
                    {
                        xmlserializer.startTag("", "commandid");
                        {
                            xmlserializer.text("");
                        }
                        xmlserializer.endTag("", "commandid");

                        xmlserializer.startTag("", "title");
                        {
                            xmlserializer.text("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7490\ufffd\ufffd\ufffd\ufffd");
                        }
                        xmlserializer.endTag("", "title");

                        xmlserializer.startTag("", "type");
                        {
                            xmlserializer.text("1");
                        }
                        xmlserializer.endTag("", "type");

                        // Priorities 1, 2 and 3 are written on the three top-level menus and again
                        // on the three submenu entries, matching their document order in each
                        // group.
                        xmlserializer.startTag("", "priority");
                        {
                            xmlserializer.text("1");
                        }
                        xmlserializer.endTag("", "priority");
                        //子菜单
                        xmlserializer.startTag("", "submenu");
                        {
                            // Submenu entry 0 has commandid yecx and type 0. test04 reads this
                            // commandid through getSubMenuList().get(0).
                            xmlserializer.startTag("", "menu");
                            {
                                xmlserializer.startTag("", "commandid");
                                {
                                    xmlserializer.text("yecx");
                                }
                                xmlserializer.endTag("", "commandid");
                                xmlserializer.startTag("", "title");
                                {
                                    xmlserializer.text("\u6d63\ufffd\u68f0\ufffd\ufffd\ufffd\u30e8\ufffd\ufffd");
                                }
                                xmlserializer.endTag("", "title");
                                xmlserializer.startTag("", "type");
                                {
                                    xmlserializer.text("0");

                                }
                                xmlserializer.endTag("", "type");

                                xmlserializer.startTag("", "priority");
                                {
                                    xmlserializer.text("1");
                                }
                                xmlserializer.endTag("", "priority");
                            }
                            xmlserializer.endTag("", "menu");

                            // Submenu entry 1, commandid zdfq; test04 checks its title at submenu
                            // index 1.
                            xmlserializer.startTag("", "menu");
                            {
                                xmlserializer.startTag("", "commandid");
                                {
                                    xmlserializer.text("zdfq");
                                }
                                xmlserializer.endTag("", "commandid");
                                xmlserializer.startTag("", "title");
                                {
                                    xmlserializer.text("\u7490\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                                }
                                xmlserializer.endTag("", "title");
                                xmlserializer.startTag("", "type");
                                {
                                    xmlserializer.text("0");

                                }
                                xmlserializer.endTag("", "type");

                                xmlserializer.startTag("", "priority");
                                {
                                    xmlserializer.text("2");
                                }
                                xmlserializer.endTag("", "priority");
                            }
                            xmlserializer.endTag("", "menu");

                            // Submenu entry 2 stores a web address in commandid and is the only
                            // submenu entry with type 1. No test asserts on it.
                            xmlserializer.startTag("", "menu");
                            {
                                xmlserializer.startTag("", "commandid");
                                {
                                    xmlserializer.text("http://www.bank.example");
                                }
                                xmlserializer.endTag("", "commandid");
                                xmlserializer.startTag("", "title");
                                {
                                    xmlserializer.text("\ufffd\ufffd\u5ba0\ufffd\ufffd\ufffd\ufffd\u2033\ufffd\ufffd");
                                }
                                xmlserializer.endTag("", "title");
                                xmlserializer.startTag("", "type");
                                {
                                    xmlserializer.text("1");

                                }
                                xmlserializer.endTag("", "type");

                                xmlserializer.startTag("", "priority");
                                {
                                    xmlserializer.text("3");
                                }
                                xmlserializer.endTag("", "priority");
                            }
                            xmlserializer.endTag("", "menu");
                        }
                        // Closing submenu before the parent menu keeps the three entries nested
                        // inside the first top-level menu.
                        xmlserializer.endTag("", "submenu");
                    }
                    xmlserializer.endTag("", "menu");

                    // Second top-level menu, commandid LCCX; its title is what test04 expects at
                    // getMenus().get(1).
                    xmlserializer.startTag("", "menu");//菜单
                    {
                        xmlserializer.startTag("", "commandid");
                        {
                            xmlserializer.text("LCCX");
                        }
                        xmlserializer.endTag("", "commandid");
                        xmlserializer.startTag("", "title");
                        {
                            xmlserializer.text("\ufffd\ufffd\ufffd\u7490\u3221\ufffd\u30e8\ufffd\ufffd");
                        }
                        xmlserializer.endTag("", "title");
                        xmlserializer.startTag("", "type");
                        {
                            xmlserializer.text("0");
                        }
                        xmlserializer.endTag("", "type");

                        xmlserializer.startTag("", "priority");
                        {
                            xmlserializer.text("2");
                        }
                        xmlserializer.endTag("", "priority");
                    }
                    xmlserializer.endTag("", "menu");

                    // Third and last top-level menu, commandid WYTP, checked by title at index 2.
                    xmlserializer.startTag("", "menu");
                    {
                        xmlserializer.startTag("", "commandid");
                        {
                            xmlserializer.text("WYTP");
                        }
                        xmlserializer.endTag("", "commandid");
                        xmlserializer.startTag("", "title");
                        {
                            xmlserializer.text("\ufffd\ufffd\ufffd\u7455\ufffd\ufffd\ufffd\ufffd\u7ec1\ufffd");
                        }
                        xmlserializer.endTag("", "title");
                        xmlserializer.startTag("", "type");
                        {
                            xmlserializer.text("0");
                        }
                        xmlserializer.endTag("", "type");

                        xmlserializer.startTag("", "priority");
                        {
                            xmlserializer.text("3");
                        }
                        xmlserializer.endTag("", "priority");
                    }
                    xmlserializer.endTag("", "menu");

                }
                xmlserializer.endTag("", "menulist");
            }
            xmlserializer.endTag("", "body");

            // endDocument closes any start tags still open and flushes the serializer into the
            // StringWriter, so the writer is read only after this call.
            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If any call throws while writing, the stack trace is printed and null is returned,
            // and the calling test then passes that null to its parser.
            return null;
        }
        // Returns the complete document text held in the writer.
        return stringwriter.toString();
    }//GetpublicmenuXML



    //公众号名片
    public static String createXML_Getpublicdetail(){
        // Builds the account detail document used by test03.
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("", "body");
            {

                // The detail document wraps its fields in one publicaccount element (singular),
                // whereas the subscription document repeats publicaccounts (plural) siblings.
                xmlserializer.startTag("", "publicaccount");
                {
                    xmlserializer.startTag("", "account");
                    {
                        xmlserializer.text("sampleaccount");
                    }
                    xmlserializer.endTag("", "account");
                    xmlserializer.startTag("", "company");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\ufffd");
                    }
                    xmlserializer.endTag("", "company");
                    xmlserializer.startTag("", "intro");
                    {
                        xmlserializer.text("\ufffd\ufffd\ufffd\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uffe0\ufffd\ufffd\ufffd\ufffd\u3220\ufffd\ufffd\ufffd\ufffd\u54e5\ufffd\u6751\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u70d8\ufffd\ufffd,\u6d63\ufffd\u6d93\u8f70\u8151\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3126\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u626e\ufffd\ufffd\u5bee\ufffd\ufffd\ufffd\ufffd");
                    }
                    xmlserializer.endTag("", "intro");//intro
                    xmlserializer.startTag("", "logo");//logo
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");//logo
                    xmlserializer.startTag("", "name");//name
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\ufffd");
                    }
                    xmlserializer.endTag("", "name");//name
                    // The same pa_uuid value appears on the first entry of the subscription
                    // document.
                    xmlserializer.startTag("", "pa_uuid");//pa_uuid
                    {
                        xmlserializer.text("534c9edc9863261e38a5d742");
                    }
                    xmlserializer.endTag("", "pa_uuid");//pa_uuid
                    xmlserializer.startTag("", "qrcode");//qrcode
                    {
                        xmlserializer.text("qrcodeqrcodeqrcodeqrcode");
                    }
                    xmlserializer.endTag("", "qrcode");
                    // updatetime, qrcode, logo and intro are written but not asserted; test03
                    // checks only the name.
                    xmlserializer.startTag("", "updatetime");
                    {
                        xmlserializer.text("201404222222");
                    }
                    xmlserializer.endTag("", "updatetime");
                }
                xmlserializer.endTag("", "publicaccount");

            }
            xmlserializer.endTag("", "body");

            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }//publicdetailXML





    //找回订阅关系
    public static String createXML_Querysubscribe(){
        // Generates the five-entry subscription list used by test02.
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("", "body");
            {

                // Every publicaccounts entry has the same logo. The pa_uuid values differ only in
                // the last character, running from 742 to 746, one per entry.
                xmlserializer.startTag("", "publicaccounts");
                {
                    xmlserializer.startTag("", "logo");
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");
                    xmlserializer.startTag("", "name");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\ufffd");
                    }
                    xmlserializer.endTag("", "name");
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("534c9edc9863261e38a5d742");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                }
                xmlserializer.endTag("", "publicaccounts");

                xmlserializer.startTag("", "publicaccounts");
                {
                    xmlserializer.startTag("", "logo");
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");
                    xmlserializer.startTag("", "name");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd1\u6d93\ufffd\u5a34\ufffd\u7487\ufffd");
                    }
                    xmlserializer.endTag("", "name");
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("534c9edc9863261e38a5d743");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                }
                xmlserializer.endTag("", "publicaccounts");

                xmlserializer.startTag("", "publicaccounts");
                {
                    xmlserializer.startTag("", "logo");
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");
                    xmlserializer.startTag("", "name");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd2\u6d93\ufffd\u5a34\ufffd\u7487\ufffd");
                    }
                    xmlserializer.endTag("", "name");
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("534c9edc9863261e38a5d744");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                }
                xmlserializer.endTag("", "publicaccounts");

                xmlserializer.startTag("", "publicaccounts");
                {
                    xmlserializer.startTag("", "logo");
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");
                    xmlserializer.startTag("", "name");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd3\u6d93\ufffd\u5a34\ufffd\u7487\ufffd");
                    }
                    xmlserializer.endTag("", "name");
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("534c9edc9863261e38a5d745");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                }
                xmlserializer.endTag("", "publicaccounts");

                xmlserializer.startTag("", "publicaccounts");
                {
                    xmlserializer.startTag("", "logo");
                    {
                        xmlserializer.text("http://10.2.48.149/pafs/upload/picture/small/old_small.jpg");
                    }
                    xmlserializer.endTag("", "logo");
                    xmlserializer.startTag("", "name");
                    {
                        xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\u3129\ufffd\ufffd\u6dc7\uff04\ufffd\ufffd\u7ecc\u5815\ufffd\u3223\ufffd\ufffd\ufffd\ufffd\ufffd\u7ed7\ufffd4\u6d93\ufffd\u5a34\ufffd\u7487\ufffd");
                    }
                    xmlserializer.endTag("", "name");
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("534c9edc9863261e38a5d746");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                }
                xmlserializer.endTag("", "publicaccounts");
            }
            xmlserializer.endTag("", "body");

            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }//GetQuerysubscribeXML





    //历史记录XML
    private String createXML_GetPremessage(){
        // Unlike the static generators this is a private instance method, called only from test01.
        // It builds body, then msglist, then four msg_content entries.
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();

        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("","body");
            {
                xmlserializer.startTag("","msglist");
                {
                    // Entry 0 has media_type, create_time and text, but no pa_uuid and no nested
                    // media element.
                    xmlserializer.startTag("", "msg_content");//第一条text
                    {
                        xmlserializer.startTag("", "media_type");
                        {
                            xmlserializer.text("10");
                        }
                        xmlserializer.endTag("", "media_type");
                        xmlserializer.startTag("", "create_time");
                        {
                            xmlserializer.text("time10");
                        }
                        xmlserializer.endTag("", "create_time");
                        xmlserializer.startTag("", "text");
                        {
                            xmlserializer.text("\u6769\ufffd\ufffd\ufffd\ufffd\u7efe\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u6dc7\u2103\ufffd\ufffd\u6d93\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u7039\ufffd");
                        }
                        xmlserializer.endTag("", "text");
                    }
                    xmlserializer.endTag("", "msg_content");


                    // Entry 1 wraps its media details in a pic element. Its outer create_time
                    // create_time_20 and inner createtime pic_createtime_20 are distinct, and
                    // test01 expects the inner one from getBasic().
                    xmlserializer.startTag("", "msg_content"); //第二压缩图片
                    {
                        xmlserializer.startTag("", "media_type");
                        {
                            xmlserializer.text("20");
                        }
                        xmlserializer.endTag("", "media_type");
                        // Entry 1 is the only history entry written with a pa_uuid child.
                        xmlserializer.startTag("", "pa_uuid");
                        {
                            xmlserializer.text("pa_uuid_20");
                        }
                        xmlserializer.endTag("", "pa_uuid");
                        xmlserializer.startTag("", "create_time");
                        {
                            xmlserializer.text("create_time_20");
                        }
                        xmlserializer.endTag("", "create_time");
                        xmlserializer.startTag("", "pic");
                        {
                            xmlserializer.startTag("", "thumb_link");
                            {
                                xmlserializer.text("pic_thumb_link_20");
                            }
                            xmlserializer.endTag("", "thumb_link");
                            xmlserializer.startTag("", "original_link");
                            {
                                xmlserializer.text("pic_original_link_20");
                            }
                            xmlserializer.endTag("", "original_link");
                            xmlserializer.startTag("", "title");
                            {
                                xmlserializer.text("pic");
                            }
                            xmlserializer.endTag("", "title");
                            xmlserializer.startTag("", "filesize");
                            {
                                xmlserializer.text("pic_filesize_20");
                            }
                            xmlserializer.endTag("", "filesize");
                            xmlserializer.startTag("", "filetype");
                            {
                                xmlserializer.text("pic_filetype_20");
                            }
                            xmlserializer.endTag("", "filetype");
                            xmlserializer.startTag("", "createtime");
                            {
                                xmlserializer.text("pic_createtime_20");
                            }
                            xmlserializer.endTag("", "createtime");
                        }
                        xmlserializer.endTag("", "pic");
                    }
                    xmlserializer.endTag("", "msg_content");


                    // Entry 2 wraps its details in a video element, which adds a duration child
                    // that the pic entry lacks, and carries msg_uuid instead of pa_uuid at the top
                    // level.
                    xmlserializer.startTag("", "msg_content"); //第三压缩视频
                    {
                        xmlserializer.startTag("", "media_type");
                        {
                            xmlserializer.text("30");
                        }
                        xmlserializer.endTag("", "media_type");
                        xmlserializer.startTag("", "create_time");
                        {
                            xmlserializer.text("video_create_time");
                        }
                        xmlserializer.endTag("", "create_time");
                        xmlserializer.startTag("", "msg_uuid");
                        {
                            xmlserializer.text("video_msg_uuid");
                        }
                        xmlserializer.endTag("", "msg_uuid");
                        xmlserializer.startTag("", "video");
                        {
                            xmlserializer.startTag("", "thumb_link");
                            {
                                xmlserializer.text("video_thumb_link_30");
                            }
                            xmlserializer.endTag("", "thumb_link");
                            xmlserializer.startTag("", "original_link");
                            {
                                xmlserializer.text("video_original_link_30");
                            }
                            xmlserializer.endTag("", "original_link");
                            xmlserializer.startTag("", "title");
                            {
                                xmlserializer.text("video_title_30");
                            }
                            xmlserializer.endTag("", "title");
                            xmlserializer.startTag("", "filesize");
                            {
                                xmlserializer.text("video_filesize_30");
                            }
                            xmlserializer.endTag("", "filesize");
                            xmlserializer.startTag("", "duration");
                            {
                                xmlserializer.text("video_duration_30");
                            }
                            xmlserializer.endTag("", "duration");
                            xmlserializer.startTag("", "filetype");
                            {
                                xmlserializer.text("video_filetype_30");
                            }
                            xmlserializer.endTag("", "filetype");
                            xmlserializer.startTag("", "createtime");
                            {
                                xmlserializer.text("video_createtime_30");
                            }
                            xmlserializer.endTag("", "createtime");
                        }
                        xmlserializer.endTag("", "video");
                    }
                    xmlserializer.endTag("", "msg_content");


                    // Entry 3 has sms_digest and msg_uuid at the top level and an article element
                    // holding two mediaarticle children.
                    xmlserializer.startTag("", "msg_content"); //第四多图
                    {
                        xmlserializer.startTag("", "media_type");
                        {
                            xmlserializer.text("50");
                        }
                        xmlserializer.endTag("", "media_type");
                        xmlserializer.startTag("", "create_time");
                        {
                            xmlserializer.text("article_create_time");
                        }
                        xmlserializer.endTag("", "create_time");
                        xmlserializer.startTag("", "sms_digest");
                        {
                            xmlserializer.text("article_sms_digest");
                        }
                        xmlserializer.endTag("", "sms_digest");
                        xmlserializer.startTag("", "msg_uuid");
                        {
                            xmlserializer.text("article_msg_uuid");
                        }
                        xmlserializer.endTag("", "msg_uuid");
                        xmlserializer.startTag("", "article");

                        {
                            // Each mediaarticle has Title, author, thumb_link, original_link,
                            // source_link and media_uuid. The values carry a _50_01 or _50_02
                            // suffix, so each field can be traced back to its entry.
                            xmlserializer.startTag("", "mediaarticle");//第一条多媒体

                            {
                                // The article title element is written as Title with a capital T,
                                // while the menu and media elements use lowercase title. XML names
                                // are case-sensitive, so to a parser these are different elements.
                                xmlserializer.startTag("", "Title");
                                {
                                    xmlserializer.text("\u7ed7\ufffd\u6d93\ufffd\ufffd\ufffd\uff04\ufffd\ufffd\u6dc7\ufffd");
                                }
                                xmlserializer.endTag("", "Title");
                                xmlserializer.startTag("", "author");
                                {
                                    xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd01");
                                }
                                xmlserializer.endTag("", "author");
                                xmlserializer.startTag("", "thumb_link");
                                {
                                    xmlserializer.text("thumb_link_50_01");
                                }
                                xmlserializer.endTag("", "thumb_link");
                                xmlserializer.startTag("", "original_link");
                                {
                                    xmlserializer.text("original_link_50_01");
                                }
                                xmlserializer.endTag("", "original_link");
                                xmlserializer.startTag("", "source_link");
                                {
                                    xmlserializer.text("source_link_50_01");
                                }
                                xmlserializer.endTag("", "source_link");
                                xmlserializer.startTag("", "media_uuid");
                                {
                                    xmlserializer.text("media_uuid_50_01");
                                }
                                xmlserializer.endTag("", "media_uuid");
                            }
                            xmlserializer.endTag("", "mediaarticle");

                            xmlserializer.startTag("", "mediaarticle");//第二条多媒体
                            {
                                xmlserializer.startTag("", "Title");
                                {
                                    xmlserializer.text("\u7ed7\ufffd\u6d5c\ufffd\ufffd\ufffd\uff04\ufffd\ufffd\u6dc7\ufffd");
                                }
                                xmlserializer.endTag("", "Title");
                                xmlserializer.startTag("", "author");
                                {
                                    xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd02");
                                }
                                xmlserializer.endTag("", "author");
                                xmlserializer.startTag("", "thumb_link");
                                {
                                    xmlserializer.text("thumb_link_50_02");
                                }
                                xmlserializer.endTag("", "thumb_link");
                                xmlserializer.startTag("", "original_link");
                                {
                                    xmlserializer.text("original_link_50_02");
                                }
                                xmlserializer.endTag("", "original_link");
                                xmlserializer.startTag("", "source_link");
                                {
                                    xmlserializer.text("source_link_50_02");
                                }
                                xmlserializer.endTag("", "source_link");
                                xmlserializer.startTag("", "media_uuid");
                                {
                                    xmlserializer.text("media_uuid_50_02");
                                }
                                xmlserializer.endTag("", "media_uuid");
                            }
                            xmlserializer.endTag("", "mediaarticle");
                        }
                        xmlserializer.endTag("", "article");
                    }
                    xmlserializer.endTag("", "msg_content");

                }
                xmlserializer.endTag("","msglist");
            }
            xmlserializer.endTag("","body");
            // Closing body and then ending the document completes the four-entry history string
            // returned below.
            xmlserializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }

    /**
     * Generates a lone text message with no body wrapper, for test05.
     */
    public static String createXML_MsgContent(){
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("", "msg_content");//第一条text
            {
                xmlserializer.startTag("", "create_time");
                {
                    xmlserializer.text("2014-05-09 11:01:26");
                }
                xmlserializer.endTag("", "create_time");

                xmlserializer.startTag("", "media_type");
                {
                    xmlserializer.text("10");
                }
                xmlserializer.endTag("", "media_type");

                xmlserializer.startTag("", "text");
                {
                    xmlserializer.text("\u5a34\ufffd\u7487\ufffd\u5a11\ufffd\ufffd\ufffd\ufffd\u7039\ufffd\u6d63\ufffd");
                }
                xmlserializer.endTag("", "text");

                xmlserializer.startTag("", "pa_uuid");
                {
                    xmlserializer.text("text_pa_uuid");
                }
                xmlserializer.endTag("", "pa_uuid");
            }
            xmlserializer.endTag("", "msg_content");

            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }//textXML



    /**
     * Generates a lone article message for test06. Its article part repeats entry 3 of the history
     * document, with a top-level pa_uuid added.
     */
    public static String createXML_MsgContent50(){
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("", "msg_content"); //第四多图
            {
                xmlserializer.startTag("", "media_type");
                {
                    xmlserializer.text("50");
                }
                xmlserializer.endTag("", "media_type");

                xmlserializer.startTag("", "create_time");
                {
                    xmlserializer.text("article_create_time");
                }
                xmlserializer.endTag("", "create_time");

                xmlserializer.startTag("", "sms_digest");
                {
                    xmlserializer.text("article_sms_digest");
                }
                xmlserializer.endTag("", "sms_digest");

                xmlserializer.startTag("", "msg_uuid");
                {
                    xmlserializer.text("article_msg_uuid");
                }
                xmlserializer.endTag("", "msg_uuid");

                // This pa_uuid is what sets the document apart from history entry 3, and test06
                // asserts it.
                xmlserializer.startTag("", "pa_uuid");
                {
                    xmlserializer.text("article_pa_uuid");
                }
                xmlserializer.endTag("", "pa_uuid");

                xmlserializer.startTag("", "article");

                {
                    xmlserializer.startTag("", "mediaarticle");//第一条多媒体公众号

                    {
                        xmlserializer.startTag("", "Title");
                        {
                            xmlserializer.text("\u7ed7\ufffd\u6d93\ufffd\ufffd\ufffd\uff04\ufffd\ufffd\u6dc7\ufffd");
                        }
                        xmlserializer.endTag("", "Title");
                        xmlserializer.startTag("", "author");
                        {
                            xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd01");
                        }
                        xmlserializer.endTag("", "author");
                        xmlserializer.startTag("", "thumb_link");
                        {
                            xmlserializer.text("thumb_link_50_01");
                        }
                        xmlserializer.endTag("", "thumb_link");
                        xmlserializer.startTag("", "original_link");
                        {
                            xmlserializer.text("original_link_50_01");
                        }
                        xmlserializer.endTag("", "original_link");
                        xmlserializer.startTag("", "source_link");
                        {
                            xmlserializer.text("source_link_50_01");
                        }
                        xmlserializer.endTag("", "source_link");
                        xmlserializer.startTag("", "media_uuid");
                        {
                            xmlserializer.text("media_uuid_50_01");
                        }
                        xmlserializer.endTag("", "media_uuid");
                    }
                    xmlserializer.endTag("", "mediaarticle");

                    xmlserializer.startTag("", "mediaarticle");//第二条多媒体公众号
                    {
                        xmlserializer.startTag("", "Title");
                        {
                            xmlserializer.text("\u7ed7\ufffd\u6d5c\ufffd\ufffd\ufffd\uff04\ufffd\ufffd\u6dc7\ufffd");
                        }
                        xmlserializer.endTag("", "Title");
                        xmlserializer.startTag("", "author");
                        {
                            xmlserializer.text("\u6d93\ufffd\ufffd\ufffd\u754c\u0429\ufffd\ufffd\ufffd02");
                        }
                        xmlserializer.endTag("", "author");
                        xmlserializer.startTag("", "thumb_link");
                        {
                            xmlserializer.text("thumb_link_50_02");
                        }
                        xmlserializer.endTag("", "thumb_link");
                        xmlserializer.startTag("", "original_link");
                        {
                            xmlserializer.text("original_link_50_02");
                        }
                        xmlserializer.endTag("", "original_link");
                        xmlserializer.startTag("", "source_link");
                        {
                            xmlserializer.text("source_link_50_02");
                        }
                        xmlserializer.endTag("", "source_link");
                        xmlserializer.startTag("", "media_uuid");
                        {
                            xmlserializer.text("media_uuid_50_02");
                        }
                        xmlserializer.endTag("", "media_uuid");
                    }
                    xmlserializer.endTag("", "mediaarticle");
                }
                xmlserializer.endTag("", "article");
            }
            xmlserializer.endTag("", "msg_content");

            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }//MsgContent50XML


    /**
     * Generates a message with media_type 40 whose media details sit under an element named by
     * tagName. Tests 07 to 09 call it with audio, video and pic.
     */
    public static String createXML_MsgContent40(String tagName){
        XmlSerializer xmlserializer = Xml.newSerializer();
        StringWriter stringwriter = new StringWriter();
        try {
            xmlserializer.setOutput(stringwriter);
            xmlserializer.startDocument("UTF-8", true);

            xmlserializer.startTag("", "msg_content");
            {
                // As in the text document, create_time comes before media_type here.
                xmlserializer.startTag("", "create_time");
                {
                    xmlserializer.text("basic_create_time");
                }
                xmlserializer.endTag("", "create_time");
                xmlserializer.startTag("", "media_type");
                {
                    xmlserializer.text("40");
                }
                xmlserializer.endTag("", "media_type");
                xmlserializer.startTag("", "msg_uuid");
                {
                    xmlserializer.text("basic_msgid");
                }
                xmlserializer.endTag("", "msg_uuid");
                xmlserializer.startTag("", "pa_uuid");
                {
                    xmlserializer.text("basic_pa_uuid");
                }
                xmlserializer.endTag("", "pa_uuid");

                // tagName is used unchanged as the element name. With audio, the output contains
                // an audio element holding the nine media children written below.
                xmlserializer.startTag("", tagName);
                {
                    xmlserializer.startTag("", "thumb_link");
                    {
                        xmlserializer.text("basic_40_thumb_link");
                    }
                    xmlserializer.endTag("", "thumb_link");
                    xmlserializer.startTag("", "original_link");
                    {
                        xmlserializer.text("basic_40_original_link");
                    }
                    xmlserializer.endTag("", "original_link");
                    xmlserializer.startTag("", "title");
                    {
                        xmlserializer.text("title_basic");
                    }
                    xmlserializer.endTag("", "title");
                    xmlserializer.startTag("", "filesize");
                    {
                        xmlserializer.text("256M");
                    }
                    xmlserializer.endTag("", "filesize");
                    // duration and filetype are written for every wrapper name, including pic, so
                    // the nested element carries the same nine children whatever tagName is.
                    xmlserializer.startTag("", "duration");
                    {
                        xmlserializer.text("2000");
                    }
                    xmlserializer.endTag("", "duration");
                    xmlserializer.startTag("", "filetype");
                    {
                        xmlserializer.text(".doc");
                    }
                    xmlserializer.endTag("", "filetype");
                    // The nested pa_uuid demousertest is what tests 07 to 09 expect from
                    // getBasic().getPa_uuid(), kept apart from the outer basic_pa_uuid.
                    xmlserializer.startTag("", "pa_uuid");
                    {
                        xmlserializer.text("demousertest");
                    }
                    xmlserializer.endTag("", "pa_uuid");
                    xmlserializer.startTag("", "createtime");
                    {
                        xmlserializer.text("mediacreatetime");
                    }
                    xmlserializer.endTag("", "createtime");
                    xmlserializer.startTag("", "media_uuid");
                    {
                        xmlserializer.text("media_media_uuid");
                    }
                    xmlserializer.endTag("", "media_uuid");
                }
                // endTag is given the same tagName as the matching startTag, so the closing tag
                // always matches the element opened for it.
                xmlserializer.endTag("", tagName);
            }
            xmlserializer.endTag("", "msg_content");

            xmlserializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return stringwriter.toString();
    }


}
