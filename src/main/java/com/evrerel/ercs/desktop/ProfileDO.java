/*
 * Holds the signed-in user's profile and company fields in one lazily created, process-wide
 * instance. getInstance creates it on first use and hands it to RCSApp through setProfileDO. clean
 * drops the static reference, so the next getInstance starts again from the defaults and registers
 * the new object.
 */
package com.evrerel.ercs.desktop;

import com.evrerel.ercs.RCSApp;

import java.io.Serializable;

public class ProfileDO implements Serializable {
	private static final long serialVersionUID = 1476912141615447940L;

	public boolean isOneCompany = true;
    
    public String loginTime = "";// 登录时间

    public String uid = "";// 用户UID

    public String name = "";// 姓名

    public String[] duty = null;// 职务


    public String[] departmentName = null;// 部门名字

    public String email = "";// email

    public String avatarUrl = "";// 用户头像

    public String shortNum = "";// 短号

    public String mobilePhone = "";// 手机号

    public String qrCardImgUrl = "";// 二维码地址

    public String companyId = null;// 公司id

    public String groupCode = null;// 公司编码

    public String[] departmentIds = null;// 部门id

    public String companyName = null;// 公司名字

    public String companyLogoUrl = null;// 公司icon地址
    
    public String imacct = "";
    
    /**
     * Static, so it is never part of the serialized state.
     */
    private static ProfileDO profileDO = null;

    private ProfileDO() {
    }

    public static ProfileDO getInstance() {

        if (profileDO == null) {

            profileDO = new ProfileDO();
            RCSApp.getInstance().setProfileDO(profileDO);
        }

        return profileDO;
    }

    public static void clean() {
        profileDO = null;
    }
}
