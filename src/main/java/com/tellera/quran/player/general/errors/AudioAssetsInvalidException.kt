/*
 * Exception whose message carries the rejected asset path for display or logging.
 */
package com.tellera.quran.player.general.errors

class AudioAssetsInvalidException(path: String) : Exception("Invalid audio asset: $path")
