/*
 * Binds a context to AzPlayerService and passes the binder to a callback once connected. connect
 * stores the callbacks and binds with auto-create only when not already bound. onServiceConnected
 * sets the flag and forwards the binder, onServiceDisconnected clears it, and disconnect unbinds
 * only while bound.
 */
package com.tellera.quran.player.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.tellera.quran.player.model.AzAudio

class AzServiceConnection(private val context: Context) : ServiceConnection {
    /**
     * Each connect replaces both callbacks, even when already bound; the new onConnected then runs
     * only on a later connection.
     */
    private var onConnected: ((AzPlayerService.AzPlayerServiceBinder) -> Unit?)? = null

    private var onDisconnected: ((Unit) -> Unit?)? = null

    private var serviceBound = false

    override fun onServiceDisconnected(name: ComponentName?) {
        serviceBound = false
        onDisconnected?.invoke(Unit)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        serviceBound = true

        // The cast assumes the binder is the in-process AzPlayerServiceBinder.
        onConnected?.invoke(service as AzPlayerService.AzPlayerServiceBinder)
    }

    fun connect(
        playlist: ArrayList<AzAudio>? = null,
        currentAudio: AzAudio? = null,
        onConnected: ((AzPlayerService.AzPlayerServiceBinder) -> Unit?)? = null,
        onDisconnected: ((Unit) -> Unit?)? = null
    ) {
        this.onConnected = onConnected
        this.onDisconnected = onDisconnected

        if (!serviceBound) {

            Intent(context.applicationContext, AzPlayerService::class.java).also { serviceIntent ->
                serviceIntent.putExtra("azplayer.PLAYLIST", playlist)
                serviceIntent.putExtra("azplayer.CURRENT_AUDIO", currentAudio)

                context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            }
        }
    }

    fun disconnect() {
        if (serviceBound)
            try {
                context.unbindService(this)
                serviceBound = false
            } catch (e: IllegalArgumentException) { }
    }
}
