/*
 * Builds the XML request bodies for the public-account service calls, each a UTF-8 document with a
 * body root whose child elements carry the call's fields in a fixed order. Most builders stream
 * tags through Android's XmlSerializer into a StringWriter and return null if serialization
 * throws. The complaint builder instead assembles a DOM tree and writes it out through a
 * Transformer. Integers pass through toString before being written as text, and no state is kept
 * between calls.
 */
package com.bellarix.PublicAccount.sdk.data.request;

import android.text.TextUtils;
import android.util.Xml;

import com.bellarix.PublicAccount.sdk.data.request.entity.PublicAccountReqEntity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * @description 公众账号服务请求报文处理
 * **/
public class PublicAccountRequest {
	
	/**
	 * corporation_id is written only when corporationId is non-empty; keyword, order, pagesize and
	 * pagenum always follow in that order. Example: ("", "news", 1, 10, 2) gives keyword news,
	 * order 1, pagesize 10, pagenum 2 and no corporation_id element.
	 */
	public static String createXML_Getpubliclist(String corporationId, String keyword, int order, 
			int pagesize,int pagenum){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			// The true flag makes the declaration carry standalone="yes" next to the UTF-8
			// encoding.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "body");
			if(!TextUtils.isEmpty(corporationId)){
				serializer.startTag("", "corporation_id");
				serializer.text(corporationId);
				serializer.endTag("", "corporation_id");
			}
			serializer.startTag("", "keyword");
			serializer.text(keyword);
			serializer.endTag("", "keyword");
			serializer.startTag("", "order");
			serializer.text(toString(order));
			serializer.endTag("", "order");
			serializer.startTag("", "pagesize");
			serializer.text(toString(pagesize));
			serializer.endTag("", "pagesize");
			serializer.startTag("", "pagenum");
			serializer.text(toString(pagenum));
			serializer.endTag("", "pagenum");
			
			serializer.endTag("", "body");
			// endDocument closes open tags and flushes the serializer, so the writer holds the
			// full text only after this call.
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}

	/**
	 * Writes pa_uuid then updatetime, both taken as given with no emptiness check.
	 */
	public static String createXML_Getpublicdetail(String uuid, String updatetime){
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "body");
			
			serializer.startTag("", "pa_uuid");
			serializer.text(uuid);
			serializer.endTag("", "pa_uuid");
			serializer.startTag("", "updatetime");
			serializer.text(updatetime);
			serializer.endTag("", "updatetime");
			
			
			serializer.endTag("", "body");
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	/**
	 * Same layout as the detail request, with menutimestamp in place of updatetime.
	 */
	public static String createXML_Getpublicmenu(String uuid, String menutimestamp){
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "body");
			
			serializer.startTag("", "pa_uuid");
			serializer.text(uuid);
			serializer.endTag("", "pa_uuid");
			serializer.startTag("", "menutimestamp");
			serializer.text(menutimestamp);
			serializer.endTag("", "menutimestamp");
			
			
			serializer.endTag("", "body");
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	/**
	 * Fields go out as pa_uuid, timestamp, order, number; the two ints are turned into decimal
	 * text first.
	 */
	public static String createXML_Getpremessage(String uuid, String timestamp, int order, int number){
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "body");
			
			serializer.startTag("", "pa_uuid");
			serializer.text(uuid);
			serializer.endTag("", "pa_uuid");
			
			serializer.startTag("", "timestamp");
			serializer.text(timestamp);
			serializer.endTag("", "timestamp");
			
			serializer.startTag("", "order");
			serializer.text(toString(order));
			serializer.endTag("", "order");
			
			serializer.startTag("", "number");
			serializer.text(toString(number));
			serializer.endTag("", "number");
			
			
			serializer.endTag("", "body");
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	
	/**
	 * Builds the same kind of body root with pa_uuid and reason children, but through a DOM
	 * Document and a Transformer instead of the streaming serializer.
	 */
	public static String createXML_Complainpublic(String uuid, String reason){
		String xml = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
		
			Element body = doc.createElement("body");
			Element pa_uuid = doc.createElement("pa_uuid");
			pa_uuid.setTextContent(uuid);
			Element reasonE = doc.createElement("reason");
			reasonE.setTextContent(reason);
			
			body.appendChild(pa_uuid);
			body.appendChild(reasonE);
			doc.appendChild(body);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// The source is the root element, so the Transformer writes the body element and its
			// children.
			DOMSource source = new DOMSource(doc.getDocumentElement());
			
			OutputStream os = new ByteArrayOutputStream();
			StreamResult sr = new StreamResult(os);
			transformer.transform(source,sr);
			// ByteArrayOutputStream.toString() decodes the bytes with the platform default
			// charset.
			xml = os.toString();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	//////////////////////////////////////////////////////////////////////////
	//个人公众账号服务
	////////////////////////////////////////////////////////////////////////////////
	public static String createXML_Addsubscribe(int num, List<PublicAccountReqEntity> pids){
		// num is written exactly as passed and is not checked against pids.size(); each entity
		// adds one publicaccounts element holding its pa_uuid. Example: num 2 with two entities
		// gives a num of 2 followed by two publicaccounts blocks.
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			// The writer is attached before the list check, so when nothing is serialized toString
			// still returns the writer's content instead of failing.
			serializer.setOutput(writer);
			// an empty or missing list yields an empty string
			if(pids != null && !pids.isEmpty()){
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "body");
				
				serializer.startTag("", "num");
				serializer.text(toString(num));
				serializer.endTag("", "num");
				
				for (int i = 0; i < pids.size(); i++) {
					serializer.startTag("", "publicaccounts");
					
					serializer.startTag("", "pa_uuid");
					serializer.text(pids.get(i).getPa_uuid());
					serializer.endTag("", "pa_uuid");
					
					serializer.endTag("", "publicaccounts");
				}
				
				serializer.endTag("", "body");
				serializer.endDocument();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	/**
	 * Produces the same layout as createXML_Addsubscribe for the given num and entities.
	 */
	public static String createXML_Cancelsubscribe(int num, List<PublicAccountReqEntity> pids){
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// an empty or missing list yields an empty string
			if(pids != null && !pids.isEmpty()){
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "body");
				
				serializer.startTag("", "num");
				serializer.text(toString(num));
				serializer.endTag("", "num");
				
				for (int i = 0; i < pids.size(); i++) {
					serializer.startTag("", "publicaccounts");
					
					serializer.startTag("", "pa_uuid");
					serializer.text(pids.get(i).getPa_uuid());
					serializer.endTag("", "pa_uuid");
					
					serializer.endTag("", "publicaccounts");
				}
				
				serializer.endTag("", "body");
				serializer.endDocument();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	
	/**
	 * Writes order, pagesize, pagenum, then corporation_id; unlike the search builder,
	 * corporation_id is always present here, even when empty.
	 */
	public static String createXML_Querysubscribe(int order, int pageSize, int pageNum,String Corporation_id){
		XmlSerializer serializer = Xml.newSerializer();;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "body");
			
			serializer.startTag("", "order");
			serializer.text(toString(order));
			serializer.endTag("", "order");
			
			serializer.startTag("", "pagesize");
			serializer.text(toString(pageSize));
			serializer.endTag("", "pagesize");
			
			serializer.startTag("", "pagenum");
			serializer.text(toString(pageNum));
			serializer.endTag("", "pagenum");
			 
			serializer.startTag("", "corporation_id");
			serializer.text(Corporation_id);
			serializer.endTag("", "corporation_id");
			
			serializer.endTag("", "body");
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
	
	
	/**
	 * Returns defValue whenever parsing fails, e.g. toInt("12", 0) gives 12, while toInt("abc", 5)
	 * and toInt(null, 5) give 5.
	 */
	public static int toInt(String value, int defValue){
		int num = defValue;
		try {
			num = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Gives the plain decimal form of the int, e.g. 10 becomes "10" and -3 becomes "-3".
	 */
	public static String toString(int value){
		String num = null;
		try {
			num = String.valueOf(value);
		} catch (Exception e) {
		}
		return num;
	}

}
