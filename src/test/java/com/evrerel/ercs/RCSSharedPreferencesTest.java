/*
 * Checks that RCSSharedPreferences stores a string differently from its plain value yet returns it
 * unchanged through its own getString.
 */
package com.evrerel.ercs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RCSSharedPreferencesTest {

    @Test
    public void stringIsStoredEncryptedAndReadBackPlain() {
        RCSSharedPreferences.putString(RCSSharedPreferences.PASSWORD, "abc123");
        // A raw read from the underlying preferences shows the stored form.
        String stored = RCSSharedPreferences.getInstance().getString(RCSSharedPreferences.PASSWORD, null);
        assertNotEquals("abc123", stored);
        assertEquals("abc123", RCSSharedPreferences.getString(RCSSharedPreferences.PASSWORD, ""));
    }
}
