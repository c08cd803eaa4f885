/*
 * Checks that CommonUtil.ipVerify rejects malformed IPv4 text: octets out of range, wrong part
 * counts, empty parts, letters, spaces, commas, signs and the empty string.
 */
package com.evledex.dzfs.common.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class CommonUtilTest {

    @Test
    public void ipVerifyRefusesOtherText() {
        String[] wrong = {"256.1.1.1", "1.2.3.300", "1.2.3", "1.2.3.4.5", "1.2.3.", ".1.2.3",
                "1..2.3", "a.b.c.d", "1.2.3.4 ", "1,2,3,4", "-1.2.3.4", ""};
        for (String ip : wrong) {
            // The entry is the message, so a failure names the string that got through.
            assertFalse(ip, CommonUtil.ipVerify(ip));
        }
    }
}
