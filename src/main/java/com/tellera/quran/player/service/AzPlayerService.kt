/*
 * A bound Android service that owns at most one MediaPlayer and plays an AzAudio from a URL, raw
 * resource, asset or file path, reporting each change to one optional AzPlayerServiceListener.
 * play checks the source, builds a player and prepares it asynchronously. onPrepared then starts
 * playback through updateStatus(PLAY) and launches a thread that polls once a second. updateStatus
 * is the one place that changes the shared AzStatus, currentAudio and the isPlaying/isPaused
 * flags, and that starts, pauses, stops or releases the player. stop releases the player and
 * clears currentAudio, so the next play always builds a fresh player.
 */
package com.tellera.quran.player.service

import android.app.Service
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import com.tellera.quran.player.general.AzStatus
import com.tellera.quran.player.general.Origin
import com.tellera.quran.player.general.errors.AudioAssetsInvalidException
import com.tellera.quran.player.general.errors.AudioFilePathInvalidException
import com.tellera.quran.player.general.errors.AudioRawInvalidException
import com.tellera.quran.player.general.errors.AudioUrlInvalidException
import com.tellera.quran.player.model.AzAudio
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class AzPlayerService : Service(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnErrorListener {

    /**
     * Holds the descriptor opened for RAW or ASSETS sources. Both validation and a new RAW/ASSETS
     * play close the previous descriptor before replacing it.
     */
    private var assetFileDescriptor: AssetFileDescriptor? = null
    private var mediaPlayer: MediaPlayer? = null

    private val binder = AzPlayerServiceBinder()
    /**
     * updateStatus mutates and returns this single instance, so a status a caller got earlier
     * changes with every later update.
     */
    private val azStatus = AzStatus()

    var serviceListener: AzPlayerServiceListener? = null

    /**
     * Every updateStatus call overwrites this, including stop, which passes null.
     */
    var currentAudio: AzAudio? = null; private set

    /**
     * The polling loop runs while this is true, and updateStatus ignores PLAYING ticks while it is
     * false.
     */
    var isPlaying = false; private set
    var isPaused = true; private set

    override fun onBind(intent: Intent): IBinder? = binder

    /**
     * Restarts from scratch when something is already playing or a different AzAudio object is
     * passed. The same object while stopped or paused resumes through CONTINUE, and while preparing
     * stays PREPARING. An IOException leaves no player and returns a blank status.
     */
    fun play(azAudio: AzAudio): AzStatus {
        // The old value is kept for the reference check below. An equal but distinct AzAudio
        // object counts as different and restarts playback.
        val prevAz: AzAudio? = currentAudio
        currentAudio = azAudio

        var azStatus = AzStatus()

        if (isAudioFileValid(azAudio.path, azAudio.origin)) {
            try {
                if (mediaPlayer != null) {
                    // Both restart branches call stop, which releases the player and nulls
                    // currentAudio, so the recursive play finds no player and builds a new one.
                    val handled = if (isPlaying) {
                        stop()
                        play(azAudio)
                    } else if (prevAz !== azAudio) {
                        stop()
                        play(azAudio)
                    } else if (this.azStatus.playState == AzStatus.PlayState.PREPARING) {
                        this.azStatus
                    } else {
                        // CONTINUE falls into the else branch of updateStatus, which starts the
                        // player and sets isPlaying; updateTime needs isPlaying set to keep
                        // polling.
                        azStatus = updateStatus(azAudio, AzStatus.PlayState.CONTINUE)

                        updateTime()

                        serviceListener?.onContinueListener(azStatus)
                        azStatus
                    }

                    return handled
                }

                // This local shadows the field, which is only assigned once setup succeeds, so an
                // IOException here leaves the field null.
                val mediaPlayer = MediaPlayer()

                when(azAudio.origin) {
                    Origin.URL -> mediaPlayer.setDataSource(azAudio.path)
                    Origin.RAW -> {
                        // For RAW sources the path holds a resource id as a decimal string;
                        // isAudioFileValid has already checked that it parses.
                        val assetFileDescriptor: AssetFileDescriptor =
                            applicationContext.resources.openRawResourceFd(azAudio.path.toInt())
                        mediaPlayer.setDataSource(
                            assetFileDescriptor.fileDescriptor,
                            assetFileDescriptor.startOffset,
                            assetFileDescriptor.length
                        )
                        // The descriptor is closed right after setDataSource returns. The
                        // descriptor opened during validation is then closed, and the field keeps
                        // this already-closed one.
                        assetFileDescriptor.close()
                        this.assetFileDescriptor?.close()
                        this.assetFileDescriptor = assetFileDescriptor
                    }
                    Origin.ASSETS -> {
                        val assetFileDescriptor: AssetFileDescriptor =
                            this.applicationContext.assets.openFd(azAudio.path)
                        mediaPlayer.setDataSource(
                            assetFileDescriptor.fileDescriptor,
                            assetFileDescriptor.startOffset,
                            assetFileDescriptor.length
                        )
                        assetFileDescriptor.close()
                        this.assetFileDescriptor?.close()
                        this.assetFileDescriptor = assetFileDescriptor
                    }
                    Origin.FILE_PATH -> mediaPlayer.setDataSource(applicationContext, Uri.parse(azAudio.path))
                }

                // Preparation finishes later in onPrepared, which starts playback; play itself
                // only reports PREPARING.
                mediaPlayer.prepareAsync()
                mediaPlayer.setOnPreparedListener(this)
                mediaPlayer.setOnBufferingUpdateListener(this)
                mediaPlayer.setOnCompletionListener(this)
                mediaPlayer.setOnErrorListener(this)

                // The field is still null at this point, so updateStatus skips reading duration
                // and position, and the shared status keeps its old values.
                azStatus = updateStatus(azAudio, AzStatus.PlayState.PREPARING)
                this.mediaPlayer = mediaPlayer
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            // Only an invalid URL throws out of play. Other origins print the error and return a
            // blank status.
            throwError(azAudio.path, azAudio.origin)
        }

        return azStatus
    }

    /**
     * Passing the same AzAudio object that was played keeps currentAudio identical, so a later
     * play with it resumes through CONTINUE.
     */
    fun pause(azAudio: AzAudio): AzStatus {
        val azStatus = this.updateStatus(azAudio, AzStatus.PlayState.PAUSE)
        serviceListener?.onPausedListener(azStatus)
        return azStatus
    }

    fun stop(): AzStatus {
        // No audio is passed, so currentAudio becomes null and the next play always restarts.
        val azStatus = this.updateStatus(status = AzStatus.PlayState.STOP)
        serviceListener?.onStoppedListener(azStatus)
        return azStatus
    }

    fun seekTo(time: Int) {
        // Position in milliseconds; does nothing when no player exists.
        mediaPlayer?.seekTo(time)
    }

    override fun onBufferingUpdate(mediaPlayer: MediaPlayer, percent: Int) { }

    @Synchronized
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        // Clearing isPlaying ends the polling loop. The player is kept, so a replay with the same
        // object goes through CONTINUE.
        isPlaying = false
        isPaused = true
        serviceListener?.onCompletedListener()
    }

    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false makes MediaPlayer call onCompletion after an error.
        return false
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        this.mediaPlayer = mediaPlayer

        // The PLAY branch starts the player and sets isPlaying before updateTime runs, which the
        // polling loop relies on.
        val azStatus = this.updateStatus(currentAudio, AzStatus.PlayState.PLAY)

        updateTime()

        serviceListener?.onPreparedListener(azStatus)
    }

    @Synchronized
    private fun updateStatus(
        azAudio: AzAudio? = null,
        status: AzStatus.PlayState
    ): AzStatus {
        // A polling tick that comes after pause, stop or the end leaves everything as it is
        if (status == AzStatus.PlayState.PLAYING && !isPlaying) return azStatus

        // Every call that gets past the guard replaces currentAudio, even with null.
        this.currentAudio = azAudio

        azStatus.azAudio = azAudio
        azStatus.playState = status

        // These values are read before the action below. A PLAY status shows the position before
        // start, and a STOP status shows the position at the moment of stopping.
        mediaPlayer?.let {
            azStatus.duration = it.duration
            azStatus.currentPosition = it.currentPosition
        }

        when (status) {
            AzStatus.PlayState.PLAY -> {
                try {
                    mediaPlayer?.start()

                    isPlaying = true
                    isPaused = false
                } catch (e: Exception) {
                    serviceListener?.onError(e)
                }
            }

            AzStatus.PlayState.STOP -> {
                mediaPlayer?.let {
                    it.stop()
                    it.reset()
                    it.release()

                    // A released player cannot be reused, so the field is cleared and the next
                    // play creates a new one.
                    mediaPlayer = null
                }

                isPlaying = false
                isPaused = true
            }

            AzStatus.PlayState.PAUSE -> {
                mediaPlayer?.pause()

                isPlaying = false
                isPaused = true
            }

            AzStatus.PlayState.PLAYING -> {
                // Reached only when isPlaying is already true, because of the guard above.
                isPlaying = true
                isPaused = false
            }

            AzStatus.PlayState.PREPARING -> {
                isPlaying = false
                isPaused = true
            }

            else -> {
                // CONTINUE and any other state resume the existing player.
                mediaPlayer?.start()

                isPlaying = true
                isPaused = false
            }
        }

        return azStatus
    }

    /**
     * Polls once a second on a new background thread until pause, stop or the end clears isPlaying.
     * The listener is called on that thread, not the main thread.
     */
    private fun updateTime() {
        // Each call starts its own thread, which ends once it reads isPlaying as false.
        object : Thread() {
            override fun run() {
                while (isPlaying) {
                    try {
                        // Going through the synchronized updateStatus refreshes duration and
                        // position without racing other status changes.
                        val azStatus: AzStatus = updateStatus(currentAudio, AzStatus.PlayState.PLAYING)
                        try {
                            serviceListener?.onTimeChangedListener(azStatus)
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }

                        // The sleep sits inside the try, so when updateStatus throws, the loop
                        // skips the wait and retries at once.
                        sleep(TimeUnit.SECONDS.toMillis(1))
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }
            }
        }.start()
    }

    private fun isAudioFileValid(
        path: String,
        origin: Origin
    ): Boolean {
        return when (origin) {
            // URL sources are checked by prefix only; no request is made.
            Origin.URL -> (path.startsWith("http") || path.startsWith("https"))
            Origin.RAW -> {
                // The previous descriptor is closed first. The one opened here stays in the field
                // until play closes it.
                this.assetFileDescriptor?.close()
                this.assetFileDescriptor = null

                try {
                    // A non-numeric path (NumberFormatException) or an unknown id
                    // (NotFoundException) makes the check return false.
                    this.assetFileDescriptor =
                        applicationContext.resources.openRawResourceFd(path.toInt())

                    assetFileDescriptor != null
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    false
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                    false
                }
            }
            Origin.ASSETS -> {
                this.assetFileDescriptor?.close()
                this.assetFileDescriptor = null

                try {
                    this.assetFileDescriptor = applicationContext.assets.openFd(path)
                    assetFileDescriptor != null
                } catch (e: IOException) {
                    e.printStackTrace()
                    false
                }
            }
            // The file's existence is checked on disk, while play passes the same path through
            // Uri.parse.
            Origin.FILE_PATH -> File(path).exists()
        }
    }

    /**
     * Only URL errors reach the caller. The other branches throw and catch their own exception
     * just to print it.
     */
    private fun throwError(
        path: String,
        origin: Origin
    ) {
        when (origin) {
            Origin.ASSETS ->
                try {
                    throw AudioAssetsInvalidException(path)

                } catch (e: AudioAssetsInvalidException) {
                    e.printStackTrace()
                }

            Origin.FILE_PATH ->
                try {
                    throw AudioFilePathInvalidException(path)

                } catch (e: AudioFilePathInvalidException) {
                    e.printStackTrace()
                }

            Origin.RAW ->
                try {
                    throw AudioRawInvalidException(path)

                } catch (e: AudioRawInvalidException) {
                    e.printStackTrace()
                }

            Origin.URL -> throw AudioUrlInvalidException(path)
        }
    }

    /**
     * Returns the live player, or null before play and after stop.
     */
    fun getMediaPlayer() = mediaPlayer

    inner class AzPlayerServiceBinder : Binder() {
        /**
         * Returns the service instance itself, so clients call its methods directly.
         */
        fun getService() = this@AzPlayerService
    }

    override fun onDestroy() {
        // Stops and releases the player and notifies the listener before the service goes away.
        stop()
        super.onDestroy()
    }

    fun finalize() {
        onDestroy()
        stopSelf()
    }
}
