/*
 * Checks that UserCommStore keeps a seen flag per comm id: an id starts unseen, marking one leaves
 * others unseen, and the flag can be set back to false.
 */
package ads

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserCommStoreTest {
    @Test
    fun seenCommsAreKeptPerId() {
        assertFalse(UserCommStore.hasSeenComm("welcome"))
        UserCommStore.setHasSeenComm("welcome", true)
        assertTrue(UserCommStore.hasSeenComm("welcome"))
        assertFalse(UserCommStore.hasSeenComm("survey"))
        UserCommStore.setHasSeenComm("welcome", false)
        assertFalse(UserCommStore.hasSeenComm("welcome"))
    }
}
