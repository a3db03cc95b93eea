package com.cyvabex.cloud.lemon;

/**
 * Keys and notification names for capability queries. Each MTC_CAP_* value is a single bit, so
 * several capabilities can be combined with bitwise OR in one int.
 */
public interface MtcCapConstants {
	static final String MtcCapUriKey = "MtcCapUriKey";
	static final String MtcCapTypeKey = "MtcCapTypeKey";
	static final String MtcCapStatusCodeKey = "MtcCapStatusCodeKey";
	
	static final String MtcCapQueryOkNotification = "MtcCapQueryOkNotification";
	static final String MtcCapQueryFailedNotification = "MtcCapQueryFailedNotification";
	static final String MtcCapChangedNotification = "MtcCapChangedNotification";

	// Capabilities IDs
	static final int MTC_CAP_IM = 0x00000001; // IM service
	static final int MTC_CAP_FT = 0x00000002; // File transfer service
	static final int MTC_CAP_IS = 0x00000004; // Image share service
	static final int MTC_CAP_VS = 0x00000008; // Video share service
	static final int MTC_CAP_SP = 0x00000010; // Social presence (user profile) service
	static final int MTC_CAP_DP = 0x00000020; // Device profile service
	static final int MTC_CAP_STDMSG = 0x00000040; // Standalone messaging service
	static final int MTC_CAP_VSOUTVC = 0x00000080; // Video share outside voice call service
	static final int MTC_CAP_VOICECALL = 0x00000100; // Voice call service
	static final int MTC_CAP_VIDEOCALL = 0x00000200; // Video call service
	static final int MTC_CAP_GEOPULL = 0x00000400; // Geolocation pull service
	static final int MTC_CAP_GEOPUSH = 0x00000800; // Geolocation push service
	static final int MTC_CAP_FTTHUMB = 0x00002000; // FT thumbnail service
	static final int MTC_CAP_FTSTFWD = 0x00004000; // FT store & forward service
	static final int MTC_CAP_FTHTTP = 0x00008000; // FT HTTP service
	static final int MTC_CAP_GEOPULLFT = 0x00010000; // Geolocation pull via FT service
	/**
	 * This flag is declared last but uses the bit between GEOPUSH (0x0800) and FTTHUMB (0x2000).
	 * Any new flag must take a bit that no other flag uses.
	 */
	static final int MTC_CAP_FSTFWDGP = 0x00001000; // Group chat store & forward service
}
