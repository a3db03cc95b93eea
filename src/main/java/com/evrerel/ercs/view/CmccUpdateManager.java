/*
 * Checks whether both given ids exactly match two fixed string constants.
 */
package com.evrerel.ercs.view;

public class CmccUpdateManager {
	
	public static boolean isChinaMobile(String cid,String gid){
		String CMCC_GID="2346150430";
		String CMCC_CID="3983";
		return cid.equals(CMCC_CID)&&gid.equals(CMCC_GID);
	}
	

}
