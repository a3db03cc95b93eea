package com.evrerel.ercs.mail.config;

/**
 *	邮箱地址/接收地址信息配置
 */
public class Pop3MailConfig {
    /**
     * 邮件服务商后缀
     */
    public static final String[] servers = {"@tom.com", "@hotmail.com", "@outlook.com", "@qq.com", "@foxmail.com", "@yahoo.com", "@chinamobile.com", "@gmail.com"};
    /**
     * 用户名后缀，以接收地址长度保持对应
     */
    public static final String[] users = {"@tom.com", "@hotmail.com", "@outlook.com", "", "@foxmail.com", "", "@chinamobile.com", "@gmail.com"};
    /**
     * 接收邮件服务器地址
     */
    public static final String[] receiveHosts = {"pop.tom.com", "pop3.live.com", "pop-mail.outlook.com", "pop.qq.com", "pop.qq.com", "pop.mail.yahoo.com", "pop.chinamobile.com", "pop.gmail.com"};
    /**
     * 接收邮件服务器端口
     */
    public static final int[] receivePorts = {110, 995, 995, 995, 995, 995, 110, 995};
    /**
     * 接收邮件服务器是否使用ssl
     */
    public static final boolean[] receiveUseSSLs = {false, true, true, true, true, true, false, true};
}
