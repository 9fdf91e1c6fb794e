package com.tellera.quran.player.model

import com.tellera.quran.player.general.Origin
import java.io.Serializable

/**
 * One audio to play; Serializable so that an Intent can carry it.
 */
data class AzAudio(
    val path: String,
    val origin: Origin
) : Serializable
