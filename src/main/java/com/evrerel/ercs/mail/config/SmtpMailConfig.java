package com.evrerel.ercs.mail.config;

/**
 *发送地址信息配置
 */
public class SmtpMailConfig {
    /**
     * 发送邮件服务器地址
     */
    public static final String[] smtpHosts = {"smtp.tom.com", "smtp.live.com", "smtp-mail.outlook.com", "smtp.qq.com", "smtp.qq.com", "smtp.mail.yahoo.com", "smtp.chinamobile.com", "smtp.gmail.com"};
    /**
     * 发送邮件服务器端口
     */
    public static final int[] smtpPorts = {25, 25, 25, 25, 25, 25, 25, 25};
    /**
     * 发送邮件服务器是否使用ssl
     */
    public static final boolean[] smtpUseSSLs = {false, false, false, false, false, false, false, false};
    /**
     * 发送邮件服务器是否使用starttls
     */
    public static final boolean[] smtpUseStarttlss = {false, true, true, false, false, true, false, true};
}
