/*
 * Message extension that describes an attached file: name, type code, size, links and either a
 * duration or pixel dimensions. One constructor takes a duration and the other takes width and
 * height. toXML writes every field as a child element of an x element in the extension namespace.
 */
package com.evrerel.ercs.smack.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class FileMessageExtention implements PacketExtension {
    public static final String NAMESPACE = "jabber:x:fileMessageExtention";
    public static final String ELEMENT_NAME = "x";
    private String fileName;
    /**
     * -1 marks an unset type, width or height. The duration constructor leaves width and height at
     * -1, and the dimension constructor leaves duration at 0.
     */
    private int fileType = -1;
    private long fileSize;
    private int width = -1;
    private int height = -1;
    private int duration = 0;
    private String original_link;
    private String middle_link;
    public static final String FILENAME = "fileName";
    public static final String FILETYPE = "fileType";
    /**
     * The size is written under the element name fileLength.
     */
    public static final String FILESIZE = "fileLength";
    public static final String DURATION = "duration";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String ORIGINAL = "original_link";
    public static final String MIDDLE = "middle_link";
    public static final String SMALL = "small_link";

    /**
     * Constructor for media with a duration; width and height keep their -1 defaults.
     */
    public FileMessageExtention(String fileName, int type, long size,
            String original_link, String middle_link, int duration) {
        super();
        this.fileName = fileName;
        this.middle_link = middle_link;
        this.original_link = original_link;
        this.fileSize = size;
        this.fileType = type;
        this.duration = duration;
    }

    /**
     * Constructor for media with pixel dimensions; duration keeps its 0 default.
     */
    public FileMessageExtention(String fileName, int type, long size,
            String original_link, String middle_link, int width, int height) {
        super();
        this.fileName = fileName;
        this.middle_link = middle_link;
        this.original_link = original_link;
        this.fileSize = size;
        this.fileType = type;
        this.width = width;
        this.height = height;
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
        return this.fileName;
    }

    public String getOriginal_link() {
        return this.original_link;
    }

    public String getMiddle_link() {
        return this.middle_link;
    }

    public int getFileType() {
        return this.fileType;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<x xmlns=\"").append(NAMESPACE).append("\">");
        // The text fields go through escapeForXML; the numeric fields are appended as plain
        // numbers.
        buf.append("<" + FILENAME + ">").append(StringUtils.escapeForXML(fileName)).append("</" + FILENAME + ">");
        buf.append("<" + FILETYPE + ">" + fileType + "</" + FILETYPE + ">");
        buf.append("<" + FILESIZE + ">" + fileSize + "</" + FILESIZE + ">");
        // Duration, width and height are always written, even when unset. An image built with the
        // second constructor therefore carries a duration of 0.
        buf.append("<" + DURATION + ">" + this.duration + "</" + DURATION + ">");
        buf.append("<" + WIDTH + ">" + this.width + "</" + WIDTH + ">");
        buf.append("<" + HEIGHT + ">" + this.height + "</" + HEIGHT + ">");
        buf.append("<" + ORIGINAL + ">").append(StringUtils.escapeForXML(original_link)).append("</" + ORIGINAL + ">");
        // The middle link is written only when it is non-null and non-empty. The original link
        // element is always present.
        if (this.middle_link != null && !this.middle_link.equals("")) {
            buf.append("<" + MIDDLE + ">").append(StringUtils.escapeForXML(middle_link)).append("</" + MIDDLE + ">");
        }
        buf.append("</x>");
        return buf.toString();
    }

}
