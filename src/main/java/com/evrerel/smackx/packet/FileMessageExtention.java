/*
 * Carries a file's metadata in a message extension, not the file itself: its name, numeric type,
 * original link and an optional middle-size link, all fixed at construction. toXML writes them as
 * child elements of an x element in this class's own namespace and escapes the string values.
 */
package com.evrerel.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 文件消息扩展包 只传文件信息，不传文件本身
 */
public class FileMessageExtention implements PacketExtension {

    /** 命名空间 */
    public static final String NAMESPACE = "jabber:x:fileMessageExtention";

    /** 根元素的Element名称 */
    public static final String ELEMENT_NAME = "x";

    /**
     * Child element names that toXML writes inside the x element.
     */
    public static final String FILENAME = "fileName";
    public static final String FILETYPE = "fileType";
    public static final String SMALL = "small_link";
    public static final String MIDDLE = "middle_link";
    public static final String ORIGINAL = "original_link";
    /** 发送的文件的名字 */
    private String fileName;
    /** 发送的文件的类型 */
    private int fileType = -1;
    /** 中图链接 */
    private String middle_link;
    /** 原图链接 */
    private String original_link;

    /**
     * Every field is set here, so the -1 default for fileType is always replaced by the argument.
     */
    public FileMessageExtention(String fileName, int fileType, String original_link, String middle_link) {
        this.fileName = fileName;
        this.middle_link = middle_link;
        this.original_link = original_link;
        this.fileType = fileType;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOriginal_link() {
        return original_link;
    }

    public String getMiddle_link() {
        return middle_link;
    }

    public int getFileType() { return fileType; }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\">");
        buf.append("<" + FILENAME + ">" + StringUtils.escapeForXML(this.fileName) + "</" + FILENAME + ">");
        // The type is written as a decimal number; for example, 2 gives a fileType element with
        // the text 2.
        buf.append("<"+ FILETYPE +">" + this.fileType + "</"+ FILETYPE +">");
        buf.append("<" + ORIGINAL + ">" + StringUtils.escapeForXML(this.original_link) + "</" + ORIGINAL + ">");

        // The middle link element is written only when the link is non-null and non-empty. The
        // file name and the original link are written whatever their value.
        if (this.middle_link != null && !this.middle_link.equals("")) {
            buf.append("<" + MIDDLE + ">" + StringUtils.escapeForXML(this.middle_link) + "</" + MIDDLE + ">");
        }
        buf.append("</" + ELEMENT_NAME + ">");

        return buf.toString();
    }
}
