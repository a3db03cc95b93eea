/*
 * Holds two visibility strings, each starting at "0". The setters refuse null, empty and "0",
 * while the constructor stores whatever it is given.
 */
package com.evrerel.ercs.contact.bean;

public class Visibility {
	
	/** 对普通员工的可见性 **/
	private String leaderVisibility ="0";
	/** 对领导的可见性 **/
	private String staffVisibility ="0";
	
	/** 部门来划分可见性,例如 群体A的通讯录可见范围是部门1.2.3
	 *  leaderVisibility = "1,2,3"
	 *  **/
	
	public Visibility(String leaderVisibility,String staffVisibility){
		this.leaderVisibility=leaderVisibility;
		this.staffVisibility=staffVisibility;
	}
	
	public String getStaffVisibility() {
		return staffVisibility;
	}
	
	public void setStaffVisibility(String staffVisibility) {
		// Null, "" and "0" are ignored, so once a real value is stored the setter cannot bring the
		// field back to "0"; only a new instance can.
		if(staffVisibility==null||staffVisibility.equals("")||staffVisibility.equals("0")){
			return;
		}
		this.staffVisibility = staffVisibility;
	}
	
	public String getLeaderVisibility() {
		return leaderVisibility;
	}
	
	public void setLeaderVisibility(String leaderVisibility) {
		if(leaderVisibility==null||leaderVisibility.equals("")||leaderVisibility.equals("0")){
			return;
		}
		this.leaderVisibility = leaderVisibility;
	}

}
