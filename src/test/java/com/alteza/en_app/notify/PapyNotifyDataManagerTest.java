/*
 * Plain JUnit test of checkUsc, which compares two USC values and returns one of three result
 * codes.
 */
package com.alteza.en_app.notify;

import static com.alteza.en_app.notify.PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH;
import static com.alteza.en_app.notify.PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN;
import static com.alteza.en_app.notify.PapyNotifyDataManager.checkUsc;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PapyNotifyDataManagerTest {
    /** New login, account switch, and "no change" (same value, empty, or the logged-out "off"). */
    @Test
    public void checkUscResults() {
        assertEquals(USC_CHK_RESULT_NEWLOGIN, checkUsc("", "abc"));
        assertEquals(USC_CHK_RESULT_IS_NOTMATCH, checkUsc("abc", "xyz"));
        // There is no constant for "no change" here, so the result for two equal values serves as
        // the reference.
        int noChange = checkUsc("abc", "abc");
        assertEquals(noChange, checkUsc("", "off"));
        assertEquals(noChange, checkUsc("abc", ""));
        // A set of size 3 proves the three codes are distinct.
        assertEquals(3, java.util.Set.of(USC_CHK_RESULT_NEWLOGIN, USC_CHK_RESULT_IS_NOTMATCH, noChange).size());
    }
}
