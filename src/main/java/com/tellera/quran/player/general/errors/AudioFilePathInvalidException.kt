/*
 * Exception whose message carries the rejected file path for display or logging.
 */
package com.tellera.quran.player.general.errors

class AudioFilePathInvalidException(path: String) : Exception("Invalid audio file path: $path")
