/*
 * Holds fixed message settings: the useCPM flag, broadcastCenter SIP URI and maxVuser limit.
 */
package com.evrerel.ercs.message;

public class MessageConstants {

    public final static boolean useCPM = false;

    public final static String broadcastCenter = "sip:msg.psi.carrier.example";

    public final static int maxVuser = 65535;


}
