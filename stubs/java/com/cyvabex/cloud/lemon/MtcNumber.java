// Stand-in for the VoIP SDK's MtcNumber (com.cyvabex.cloud.lemon, native, not served): an int
// out-parameter.
package com.cyvabex.cloud.lemon;

public class MtcNumber {
    int value;

    public int getValue() {
        return value;
    }
}
