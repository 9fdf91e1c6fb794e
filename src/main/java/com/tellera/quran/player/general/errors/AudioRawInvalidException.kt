/*
 * Exception whose message carries the rejected raw resource path for display or logging.
 */
package com.tellera.quran.player.general.errors

class AudioRawInvalidException(path: String) : Exception("Invalid audio raw resource: $path")
