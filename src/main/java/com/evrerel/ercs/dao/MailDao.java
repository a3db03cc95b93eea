package com.evrerel.ercs.dao;

/**
 * Email本地数据访问接口
 */
public class MailDao {

}
