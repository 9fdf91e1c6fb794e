/*
 * Thrown by play for a URL it refuses, such as an ftp one; the message keeps the path.
 */
package com.tellera.quran.player.general.errors

class AudioUrlInvalidException(path: String) : Exception("Invalid audio URL: $path")
