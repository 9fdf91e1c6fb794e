/*
 * Callbacks through which AzPlayerService reports preparation, resume, pause, stop, completion,
 * once-a-second progress and errors from starting playback.
 */
package com.tellera.quran.player.service

import com.tellera.quran.player.general.AzStatus

interface AzPlayerServiceListener {
    fun onPreparedListener(status: AzStatus)

    fun onCompletedListener()

    fun onContinueListener(status: AzStatus)

    fun onPausedListener(status: AzStatus)

    fun onStoppedListener(status: AzStatus)

    fun onTimeChangedListener(status: AzStatus)

    fun onError(exception: Exception)
}
