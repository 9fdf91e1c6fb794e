/*
 * Robolectric tests that drive AzPlayerService through a real AzServiceConnection bind. Setup
 * registers the running service's binder, connects, and then installs a listener that turns every
 * callback into a Call snapshot. Tests call play, pause, stop and seekTo, then advance the main
 * looper with idle so the shadow MediaPlayer can prepare, play and complete. They compare the
 * ordered callback names, the snapshots and player identity. The connection must finish before the
 * listener is set, and each test ends with stop.
 */
package com.tellera.quran.player.service

import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import com.tellera.quran.player.general.AzStatus
import com.tellera.quran.player.general.AzStatus.PlayState
import com.tellera.quran.player.general.Origin
import com.tellera.quran.player.general.errors.AudioUrlInvalidException
import com.tellera.quran.player.model.AzAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AzPlayerServiceTest {
    /**
     * Gives playsAFile a real file on disk, deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Most tests reuse this one instance, because resuming depends on passing the same object
     * again.
     */
    private val stream = AzAudio("https://example.com/surah.mp3", Origin.URL)
    /**
     * Set by the onConnected callback in connect; it is uninitialised until the looper has
     * delivered the connection.
     */
    private lateinit var service: AzPlayerService

    // What each listener call saw; the status itself is shared and changes later
    private data class Call(val name: String, val audio: AzAudio?, val duration: Int, val position: Int)

    /**
     * Ordered log of callback snapshots; copy-on-write, so reading it while callbacks add entries
     * can't throw ConcurrentModificationException.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    /**
     * Reaches zero after two time callbacks; only the progress test waits on it.
     */
    private val ticks = CountDownLatch(2)
    /**
     * Last exception passed to onError; only aFailedStartReachesOnError reads it.
     */
    private var error: Exception? = null

    private val listener = object : AzPlayerServiceListener {
        override fun onPreparedListener(status: AzStatus) = record("prepared", status)
        // Completion carries no status, so its Call holds null audio and zeros.
        override fun onCompletedListener() { calls.add(Call("completed", null, 0, 0)) }
        override fun onContinueListener(status: AzStatus) = record("continue", status)
        override fun onPausedListener(status: AzStatus) = record("paused", status)
        override fun onStoppedListener(status: AzStatus) = record("stopped", status)
        override fun onTimeChangedListener(status: AzStatus) {
            record("time", status)
            ticks.countDown()
        }
        override fun onError(exception: Exception) { error = exception }
    }

    /**
     * For example, the prepared call of a fresh play logs 3000 and 0 and keeps those values even
     * after playback moves on.
     */
    private fun record(name: String, status: AzStatus) {
        calls.add(Call(name, status.azAudio, status.duration, status.currentPosition))
    }

    /**
     * Drops progress ticks, whose count depends on elapsed time, so sequences of calls compare
     * exactly.
     */
    private fun names() = calls.map { it.name }.filter { it != "time" }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due, such
     * as preparation or completion.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Android's part: the service, its binder for bindService, and 3 s of media for any source. */
    @Before
    fun connect() {
        // The second argument is a 100 ms preparation delay, which is why tests idle 100 ms before
        // prepared arrives.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 100) }
        val running = Robolectric.setupService(AzPlayerService::class.java)
        // Makes bindService for this component return the running service's binder instead of
        // starting another instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AzPlayerService::class.java), running.onBind(Intent())
        )
        AzServiceConnection(app).connect(onConnected = { service = it.getService() })
        // Delivers onServiceConnected, so service is assigned only after this call.
        shadowOf(Looper.getMainLooper()).idle()
        // Set after connecting, so only callbacks caused by the tests themselves are recorded.
        service.serviceListener = listener
    }

    @After
    fun stopPlayback() {
        service.stop()
    }

    /**
     * Play returns PREPARING at once without playing; after the 100 ms delay exactly one prepared
     * call must appear with the audio, duration 3000 and position 0, and both service and player
     * report playing.
     */
    private fun assertPlays(audio: AzAudio) {
        assertEquals(PlayState.PREPARING, service.play(audio).playState)
        assertFalse(service.isPlaying)
        idle(100)

        assertEquals(listOf(Call("prepared", audio, 3000, 0)), calls.filter { it.name == "prepared" })
        assertTrue(service.isPlaying)
        assertTrue(service.getMediaPlayer()!!.isPlaying)
    }

    /**
     * Returns the player so callers can check identity and position; for example, playFor(500)
     * leaves it at 500.
     */
    private fun playFor(ms: Long): MediaPlayer {
        assertPlays(stream)
        idle(ms)
        return service.getMediaPlayer()!!
    }

    @Test
    fun playsAStream() = assertPlays(stream)

    @Test
    fun playsARawResource() {
        // The raw resource id, written as a decimal string, is the RAW path; getIdentifier gives 0
        // when no raw resource named tone exists.
        val id = app.resources.getIdentifier("tone", "raw", app.packageName)
        assertPlays(AzAudio(id.toString(), Origin.RAW))
    }

    @Test
    fun playsAnAsset() = assertPlays(AzAudio("tone.wav", Origin.ASSETS))

    /**
     * An empty file is enough, because the media info provider supplies 3 s for any source.
     */
    @Test
    fun playsAFile() = assertPlays(AzAudio(folder.newFile("surah.wav").path, Origin.FILE_PATH))

    @Test
    fun pausePausesThePlayer() {
        val player = playFor(500)

        // Pause returns PAUSE and fires paused at once, without idling the looper.
        assertEquals(PlayState.PAUSE, service.pause(stream).playState)
        assertEquals("paused", names().last())
        assertTrue(service.isPaused)
        assertFalse(player.isPlaying)
    }

    @Test
    fun playingTheSameObjectAfterPauseContinuesWhereItStopped() {
        val player = playFor(500)
        service.pause(stream)
        // A second passes while paused, yet the position must still be 500 after resuming.
        idle(1000)

        // Resuming the same object is synchronous: continue fires, no new preparation happens and
        // the player instance stays the same.
        service.play(stream)
        assertEquals(listOf("prepared", "paused", "continue"), names())
        assertSame(player, service.getMediaPlayer())
        assertTrue(player.isPlaying)
        assertEquals(500, player.currentPosition)
    }

    @Test
    fun playingAnotherAudioStopsTheCurrentOneAndPreparesIt() {
        val player = playFor(500)
        val other = AzAudio("https://example.com/other.mp3", Origin.URL)

        // Stopped fires before play returns, and a new player is built at once; its prepared call
        // arrives only after the 100 ms delay.
        assertEquals(PlayState.PREPARING, service.play(other).playState)
        assertEquals(listOf("prepared", "stopped"), names())
        assertNotSame(player, service.getMediaPlayer())
        idle(100)

        assertEquals(Call("prepared", other, 3000, 0), calls.last { it.name == "prepared" })
        assertSame(other, service.currentAudio)
    }

    @Test
    fun resumingNeedsTheSameObjectWithOrWithoutAListener() {
        val player = playFor(500)
        service.pause(stream)

        // An equal but distinct AzAudio restarts
        val copy = stream.copy()
        service.play(copy)
        // The copy gets a new player and a stopped call, but no prepared call yet, because the
        // looper hasn't run.
        assertEquals(listOf("prepared", "paused", "stopped"), names())
        assertNotSame(player, service.getMediaPlayer())

        // The same object again while it prepares; a real player can't start before that
        shadowOf(service.getMediaPlayer()).invalidStateBehavior =
            ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        // Repeating play on the object still preparing returns PREPARING, and after the delay only
        // one more prepared call is logged.
        assertEquals(PlayState.PREPARING, service.play(copy).playState)
        idle(100)
        assertEquals(listOf("prepared", "paused", "stopped", "prepared"), names())

        val restarted = service.getMediaPlayer()!!
        // With no listener set, pause and play on the same object still resume the restarted
        // player rather than building another.
        service.serviceListener = null
        service.pause(stream)
        service.play(stream)
        assertSame(restarted, service.getMediaPlayer())
        assertTrue(restarted.isPlaying)
    }

    @Test
    fun stopReleasesThePlayerAndTheNextPlayBuildsANewOne() {
        val player = playFor(500)

        // The returned status still holds the 3000 ms duration, while the current audio and the
        // player are cleared.
        val status = service.stop()
        assertEquals(PlayState.STOP, status.playState)
        assertEquals(3000, status.duration)
        assertEquals("stopped", names().last())
        assertNull(service.currentAudio)
        assertNull(service.getMediaPlayer())
        assertFalse(service.isPlaying)

        service.play(stream)
        assertNotNull(service.getMediaPlayer())
        assertNotSame(player, service.getMediaPlayer())

        // Android destroys the service once the last client unbinds
        idle(100)
        // Called directly because nothing unbinds here; the player must be released and no longer
        // playing.
        service.onDestroy()
        assertNull(service.getMediaPlayer())
        assertFalse(service.isPlaying)
    }

    @Test
    fun seekToMovesThePosition() {
        val player = playFor(500)

        service.seekTo(2000)
        // Zero runs pending looper tasks without moving the clock, so the position is exactly the
        // 2000 sought.
        idle(0)
        assertEquals(2000, player.currentPosition)
    }

    @Test
    fun progressIsReportedAboutOnceASecondWhilePlaying() {
        playFor(500)

        // Waits in real time, up to 3 s, for two ticks; the last one must carry the stream, 3000
        // and position 500, where playFor left the player.
        assertTrue(ticks.await(3, TimeUnit.SECONDS))
        assertEquals(Call("time", stream, 3000, 500), calls.last { it.name == "time" })
    }

    @Test
    fun theEndOfTheAudioIsReported() {
        // Advancing 3000 ms reaches the end of the 3 s media, so completed is the last call
        // logged.
        playFor(3000)
        assertEquals("completed", names().last())
        assertFalse(service.isPlaying)
    }

    @Test
    fun badInputIsRefused() {
        try {
            service.play(AzAudio("ftp://example.com/surah.mp3", Origin.URL))
            throw AssertionError("no AudioUrlInvalidException")
        } catch (e: AudioUrlInvalidException) {
            assertTrue(e.message!!.contains("ftp://example.com/surah.mp3"))
        }

        // These bad inputs don't throw: "tone" isn't a number and "0" names no resource. Play
        // returns a status with a null state and builds no player.
        for (audio in listOf(
            AzAudio("missing.wav", Origin.ASSETS), AzAudio("/no/such.wav", Origin.FILE_PATH),
            AzAudio("tone", Origin.RAW), AzAudio("0", Origin.RAW)
        )) {
            assertNull(service.play(audio).playState)
            assertNull(service.getMediaPlayer())
        }
    }

    @Test
    fun aFailedStartReachesOnError() {
        // A prepared player whose start throws, handed straight to onPrepared to fake a prepare
        // that succeeds but can't start.
        val failing = object : MediaPlayer() {
            override fun start() = throw IllegalStateException("no audio output")
        }.apply {
            setDataSource(stream.path)
            prepare()
        }
        // Makes stream the current audio before the fake prepared callback arrives.
        service.play(stream)

        // MediaPlayer reports the player prepared, but it can't start
        service.onPrepared(failing)
        // The exception thrown by start must reach onError with its message unchanged, and nothing
        // may count as playing.
        assertEquals("no audio output", error?.message)
        assertFalse(service.isPlaying)
    }
}
