/*
 * Checks that the sign-up, sign-in and profile calls report failures: a wrong password gives the
 * server's message, signing the same phone up again is refused, and an unknown driver id yields no
 * profile.
 */
package com.syrafen.driver

import com.syrafen.driver.data.driverSignInByPhone
import com.syrafen.driver.data.driverSignUp
import com.syrafen.driver.data.fetchDriverProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest {
    init { Backend }

    @Test
    fun errorPathsGiveTheServersMessageOrNull() = runBlocking {
        val phone = newPhone()
        val created = driverSignUp(phone, "secret1")

        val wrong = driverSignInByPhone(phone, "not-it")
        assertNull(wrong.token)
        assertEquals("Invalid login credentials", wrong.error)

        val again = driverSignUp(phone, "secret1")
        assertNull(again.token)
        assertTrue(again.error!!.contains("already"))

        // No matching row makes rows return an empty list, so firstOrNull gives null.
        assertNull(fetchDriverProfile("no-such-driver", created.token!!))
    }
}
