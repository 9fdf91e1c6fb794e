/*
 * Mutable status holder: audio and play state start null, duration and position start at zero
 * until set.
 */
package com.tellera.quran.player.general

import com.tellera.quran.player.model.AzAudio

/**
 * What AzPlayerService reports: the audio, its state and its times in milliseconds.
 */
class AzStatus {
    var azAudio: AzAudio? = null
    var playState: PlayState? = null
    var duration = 0
    var currentPosition = 0

    enum class PlayState {
        PREPARING,
        PLAY,
        PLAYING,
        CONTINUE,
        PAUSE,
        STOP
    }
}
