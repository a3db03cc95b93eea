package com.cyvabex.cloud.lemon;

/**
 * Notification names, payload keys and action codes for Call Push. Each string's value is the same
 * as its constant's name, so a logged value points straight back to the constant.
 */
public interface MtcCpConstants {
	/*!
	 @name Call Push notifications
	 @{
	 */
	//! Infor: Sent on Call Push request succeeded. @ingroup cp
	static final String MtcCpOkNotification = "MtcCpOkNotification";
	//! Infor: Sent on Call Push service can't be fully operated. @ingroup cp
	static final String MtcCpDidFailNotification = "MtcCpDidFailNotification";
	//! Infor: Sent on Call Push service expired. @ingroup cp
	static final String MtcCpExpiredNotification = "MtcCpExpiredNotification";
	//! Infor: Sent on Call Push notification received. @ingroup cp
	static final String MtcCpEucaReceivedNotification = "MtcCpEucaReceivedNotification";
	//! Infor: Sent on reCall Push notification received. @ingroup cp
	static final String MtcCpEucrReceivedNotification = "MtcCpEucrReceivedNotification";
	//! Infor: Sent on reCall Push PIN entering notification received. @ingroup cp
	static final String MtcCpEucrPinReceivedNotification = "MtcCpEucrPinReceivedNotification";
	//! Infor: Sent on name&number Push notification received. @ingroup cp
	static final String MtcCpEunrReceivedNotification = "MtcCpEunrReceivedNotification";
	//! Infor: Sent on Call Push CP_CFG_TYPE_SMS_INT configuration message indication received.
	/*! It is an opportunity to enable auto-confirmation of One Time Password (OTP) SMS message using platform specific SMS interface. @ingroup cp*/
	static final String MtcCpConfigureIndicationNotification = "MtcCpConfigureIndicationNotification";
	//! Infor: Sent on Call Push CP_CFG_TYPE_SMS_INT re-configuration message indication received. @ingroup cp
	static final String MtcCpReConfigureIndicationNotification = "MtcCpReConfigureIndicationNotification";
	//! Infor: Sent on client mobile number acquisition request. @ingroup cp
	static final String MtcCpPromptMsisdnNotification = "MtcCpPromptMsisdnNotification";
	//! Infor: Sent on client One Time Password (OTP) acquisition request. @ingroup cp
	static final String MtcCpPromptOtpNotification = "MtcCpPromptOtpNotification";
	//! Infor: Sent on client One Time Password (OTP) PIN code acquisition request. @ingroup cp
	static final String MtcCpPromptOtpPinNotification = "MtcCpPromptOtpPinNotification";
	//! Infor: Sent on client SMS One Time Password (OTP) acquisition request. @ingroup cp
	static final String MtcCpPromptOtpSmsNotification = "MtcCpPromptOtpSmsNotification";
	//! Infor: Sent on Call Push message received. @ingroup cp
	static final String MtcCpMessageReceivedNotification = "MtcCpMessageReceivedNotification";
	/*!
	 @}
	 */
	
	static final String MtcCpTitleKey = "MtcCpTitleKey";
	static final String MtcCpTextKey = "MtcCpTextKey";
	static final String MtcCpSubjectKey = "MtcCpSubjectKey";
	static final String MtcCpNeedPinKey = "MtcCpNeedPinKey";
	/**
	 * These payload keys are plain strings. A sender and a receiver only agree when both use the
	 * same constant, so changing one of these values also changes what receivers look up.
	 */
	static final String MtcCpIdKey = "MtcCpIdKey";
	static final String MtcCpStatusCodeKey = "MtcCpStatusCodeKey";
	static final String MtcCpMessageKey = "MtcCpMessageKey";
	static final String MtcCpMessageIdKey = "MtcCpMessageIdKey";
	static final String MtcCpRejectTextKey = "MtcCpRejectTextKey";
	static final String MtcCpAcceptTextKey = "MtcCpAcceptTextKey";

	/**
	 * These action codes are plain values (0 and 1), not bit flags like the capability IDs, so
	 * they must not be combined. ACPT is 0 and DECL is 1.
	 */
	static final int EN_MTC_CP_ACT_ACPT = 0;
	static final int EN_MTC_CP_ACT_DECL = 1;
}
