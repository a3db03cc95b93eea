/*
 * Checks that an address at a domain the config knows yields two guessed configurations: the first
 * uses that domain's POP3 host on 995 with SSL and its SMTP host, with the address's local part as
 * user name, and the second uses the full address as user name.
 */
package com.evrerel.ercs.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrerel.ercs.mail.config.MailConfigDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailConfigGuessTest {

    @Test
    public void knownDomainGivesItsServerSettings() {
        MailConfigDO config = new MailConfigDO();
        config.setMailAddress("alice@qq.com");
        config.setPassword("secret");
        MailConfigDO[] guesses = config.getAllGuessConfigs();

        assertEquals(2, guesses.length);
        MailConfigDO first = guesses[0];
        assertEquals("pop.qq.com", first.getReceiveHost());
        assertEquals(995, first.getReceivePort());
        assertTrue(first.isReceiveUseSSL());
        assertTrue(first.isPop3());
        assertEquals("smtp.qq.com", first.getSmtpHost());
        assertEquals("alice", first.getUser());
        assertEquals("alice@qq.com", guesses[1].getUser());
    }
}
