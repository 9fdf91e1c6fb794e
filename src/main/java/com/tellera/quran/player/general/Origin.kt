/*
 * The service picks how to open an AzAudio's path from these four constants.
 */
package com.tellera.quran.player.general

/**
 * Where an AzAudio's path points: a URL, a raw resource id, an asset name or a file path.
 */
enum class Origin {
    URL,
    RAW,
    ASSETS,
    FILE_PATH
}
