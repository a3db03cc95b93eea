/*
 * Process-wide holder of server hosts and of the full addresses built from them. The host setters
 * also rebuild the matching address, while setEas and setRCSConfigPara assign the two separately.
 * loadConfig fills the fields from SharedPreferences, falling back to a map of defaults, and
 * saveConfig writes back only the EAS host. setRCSConfigPara takes the map directly and builds its
 * addresses differently. The instance is created on the first getInstance call.
 */
package com.evrerel.smackx;

import android.content.SharedPreferences;

import java.util.HashMap;

public class XMPPLoginConfig{

	private static XMPPLoginConfig loginConfig;

	/**
	 * Keys shared by SharedPreferences and by the parameter maps given to loadConfig and
	 * setRCSConfigPara.
	 */
	public static final String XMPP_HOST = "XMPP_HOST";
	public static final String EAS_HOST = "EAS_HOST";
	public static final String APPCENTER_HOST = "APPCENTER_HOST";
	public static final String OPENFIRE_FILE_HOST = "OPENFIRE_FILE_HOST";
	public static final String TASK_FLOW_HOST = "TASK_FLOW_HOST";
	public static final String PA_HOST = "PA_HOST";
	public static final String VOIP_HOST = "VOIP_HOST";
	public static String PA_ADDRESS = "";

	// RCS完整服务器地址
	private String xmppHost = "";
	private String easHost = "";
	private String appCenterHost = "";
	private String openfireFileHost = "";
	private String taskFlowHost = "";
	private String paAddress;
	private String xmppPort = "";
	private String voIPAddress;
	
	private String xmppAddress;
	private String easAddress;
	private String openfireFileAddress;
	private String appCenterAddress;

	private static final String HMS_HOST = "203.0.113.10";
	/**
	 * Starts at a fixed default, and only setHmsAddress changes it.
	 */
	private String hmsAddress = HMS_HOST;
	
	private String xmppServiceName = "";
	private String xmppConferenceServiceName = "";

	@Override
	public String toString() {
		return "XMPPLoginConfig [xmppHost=" + xmppHost + ", easHost=" + easHost 
				+ ", appCenterHost=" + appCenterHost +", openfireFileHost=" + openfireFileHost
				+ ", taskFlowHost=" + taskFlowHost + ", xmppPort=" + xmppPort
				+ ", voIPAddress=" + voIPAddress + ", xmppAddress=" + xmppAddress
				+ ", easAddress=" + easAddress + ", openfireFileAddress=" + openfireFileAddress
				+ ", appCenterAddress=" + appCenterAddress + ", xmppServiceName=" + xmppServiceName
				+ ", xmppConferenceServiceName=" + xmppConferenceServiceName + "]";
	}

	private XMPPLoginConfig() {
		super();
	}

	public String getPaAddress() {
		return paAddress;
	}

	public void setPaAddress(String paAddress) {
		this.paAddress = paAddress;
	}

	public static XMPPLoginConfig getInstance() {
		if (loginConfig == null) {
			loginConfig = new XMPPLoginConfig();
		}
		return loginConfig;
	}

	/**
	 * xmppPort is empty until setRCSConfigPara sets it; an empty or non-numeric value falls back
	 * to 5222, the standard XMPP client port.
	 */
	public int getXmppPort() {
		int port = 5222;
		try{
			port = Integer.parseInt(xmppPort);
		} catch(Exception e){
			
		}
		return port;
	}
	
	public String getHmsAddress() {
		return hmsAddress;
	}

	public void setHmsAddress(String hmsAddress) {
		this.hmsAddress = hmsAddress;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
		// The XMPP address is the bare host, with no scheme or path.
		this.xmppAddress = xmppHost;
	}

	public String getXmppHost() {
		return this.xmppHost;
	}

	public void setEasHost(String easHost) {
		this.easHost = easHost;
		this.easAddress = "http://" + this.easHost	+ "/eas/";
	}
	
	public void setEasHost(String easHost, String dir) {
		this.easHost = easHost;
		// Same as the one-argument form, but dir replaces "eas" in the path.
		this.easAddress = "http://" + this.easHost	+ "/" + dir+ "/";
	}

	/**
	 * Host and address are set independently, so the address need not be built from the host.
	 */
	public void setEas(String host, String address) {
		this.easHost = host;
		this.easAddress = address;
	}

	public String getEasHost() {
		return this.easHost;
	}
	
	public String getTaskFlowHost() {
		return taskFlowHost;
	}

	public void setTaskFlowHost(String taskFlowHost) {
		this.taskFlowHost = taskFlowHost;
	}
	
	public void setAppCenterHost(String appCenterHost) {
		this.appCenterHost = appCenterHost;
		this.appCenterAddress = "http://" + this.appCenterHost + "/adc/check";
	}

	public String getAppCenterHost() {
		return this.appCenterHost;
	}
	
	public void setOpenfireFileHost(String openfireFileHost) {
		this.openfireFileHost = openfireFileHost;
		this.openfireFileAddress = "http://" + this.openfireFileHost
				+ "/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4";
	}

	public String getOpenfireFileHost() {
		return this.openfireFileHost;
	}

	public String getEasAddress() {
		return easAddress;
	}

	public String getXmppAddress() {
		return xmppAddress;
	}

	public String getOpenfireFileAddress() {
		return openfireFileAddress;
	}

	public String getAppCenterAddress() {
		return appCenterAddress;
	}
	
	public String getXmppServiceName() {
		return xmppServiceName;
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public String getXmppConferenceServiceName() {
		return xmppConferenceServiceName;
	}

	public void setXmppConferenceServiceName(String xmppConferenceServiceName) {
		this.xmppConferenceServiceName = xmppConferenceServiceName;
	}

	/**
	 * 存放地址
	 * 
	 * @param sp
	 */
	public void saveConfig(SharedPreferences sp) {
		// Only the EAS host is persisted; commit writes synchronously.
		SharedPreferences.Editor editor = sp.edit();
		 editor.putString(EAS_HOST, easHost);
		 editor.commit();
	}

	/**
	 * 读取地址
	 * 
	 * @param sp
	 */
	public void loadConfig(SharedPreferences sp, HashMap<String, String> paras) {
		 // Each value comes from preferences first and from the map second, and going through the
		 // setters rebuilds the derived addresses. A key missing from both gives null.
		 this.setXmppHost(sp.getString(XMPP_HOST, paras.get(XMPP_HOST)));
		 this.setEasHost(sp.getString(EAS_HOST,  paras.get(EAS_HOST)));
		 this.setTaskFlowHost(sp.getString(TASK_FLOW_HOST,paras.get(TASK_FLOW_HOST)));
		 this.setAppCenterHost(sp.getString(APPCENTER_HOST,  paras.get(APPCENTER_HOST)));
		 this.setOpenfireFileHost(sp.getString(OPENFIRE_FILE_HOST, paras.get(OPENFIRE_FILE_HOST)));
		 this.setVoIPAddress(sp.getString(VOIP_HOST, paras.get(VOIP_HOST)));
		 this.setPaAddress(sp.getString(PA_HOST, paras.get(PA_HOST)));
	}

	public void setRCSConfigPara(HashMap<String, String> paras) {

		// The XMPP_HOST entry must have the form host:port. Splitting "h:5223" gives the host "h"
		// and the port string "5223", which getXmppPort parses later; with no colon, the index
		// access throws ArrayIndexOutOfBoundsException.
		String hostParas[] = paras.get(XMPP_HOST).split("\\:");
		this.xmppPort = hostParas[1].substring(0, hostParas[1].length());
		this.xmppHost = hostParas[0];
		this.xmppAddress = hostParas[0]; 

		this.setTaskFlowHost(paras.get(TASK_FLOW_HOST));
		this.appCenterHost = paras.get(APPCENTER_HOST);
		this.appCenterAddress = this.appCenterHost + "check";	
		
		this.setVoIPAddress(paras.get(VOIP_HOST));
		this.setPaAddress(paras.get(PA_HOST));
		
		this.openfireFileHost = paras.get(OPENFIRE_FILE_HOST);
		this.openfireFileAddress = this.openfireFileHost
				+ "rest/uploadservices/uploadbynewimagetype?newimagetype=4";
	}

	public String getVoIPAddress() {
		return voIPAddress;
	}

	public void setVoIPAddress(String voIPAddress) {
		this.voIPAddress = voIPAddress;
	}
	
	
}
