/*
 * Robolectric tests of AzServiceConnection's bind bookkeeping against a registered AzPlayerService
 * binder. A connection binds once and hands the running service to onConnected after the looper
 * idles. A repeated connect while bound only replaces the callbacks. Disconnect unbinds only while
 * bound, a later connect binds again, and onServiceDisconnected reaches the latest onDisconnected
 * callback.
 */
package com.tellera.quran.player.service

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AzServiceConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, AzPlayerService::class.java)
    private lateinit var service: AzPlayerService

    @Before
    fun registerService() {
        service = Robolectric.setupService(AzPlayerService::class.java)
        // bindService for this component now yields this service's binder, so getService must
        // return the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
    }

    @Test
    fun connectHandsOutTheRunningServiceAndASecondConnectOnlyReplacesCallbacks() {
        val connection = AzServiceConnection(app)
        var first: AzPlayerService.AzPlayerServiceBinder? = null
        connection.connect(onConnected = { first = it })
        // Binding completes only when the main looper delivers onServiceConnected.
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(service, first!!.getService())

        var second: AzPlayerService.AzPlayerServiceBinder? = null
        var lost = false
        // While bound, this adds no second binding and never calls the new onConnected, but the
        // new onDisconnected does take effect.
        connection.connect(onConnected = { second = it }, onDisconnected = { lost = true })
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(second)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // Called directly to simulate Android reporting the service as lost.
        connection.onServiceDisconnected(component)
        assertTrue(lost)
    }

    @Test
    fun disconnectUnbindsOnlyWhileBoundAndALostServiceIsReported() {
        val connection = AzServiceConnection(app)
        // Nothing is bound yet, so disconnect must not unbind anything.
        connection.disconnect()
        assertTrue(shadowOf(app).unboundServiceConnections.isEmpty())

        var lost = false
        connection.connect(onDisconnected = { lost = true })
        shadowOf(Looper.getMainLooper()).idle()
        connection.disconnect()
        // Exactly one unbind, and it is for this connection.
        assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)

        // A later connect binds again
        var again: AzPlayerService.AzPlayerServiceBinder? = null
        // After a disconnect the flag is cleared, so connect binds again and hands out the same
        // service.
        connection.connect(onConnected = { again = it }, onDisconnected = { lost = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(service, again?.getService())

        // Android reports a lost service, not an unbind, through onServiceDisconnected
        connection.onServiceDisconnected(component)
        assertTrue(lost)
    }
}
