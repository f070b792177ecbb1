/*
 * Drives SessionRecorder with frames from a resumed ARCore session on the simulated device, then
 * reads back the time stream it writes. It checks that a frame with a repeated timestamp is
 * refused. It also checks that frames the app never saw are counted both in the time line and in
 * the budget's lost-frame total.
 */
package art.federicomoran.arcapture

import com.google.ar.core.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Huecos y slots tal como los escribe SessionRecorder en la línea de tiempo. */
@RunWith(RobolectricTestRunner::class)
class RecorderTimeLineTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun framesTheAppMissedShowAsLostAndSkippedSlots() {
        val s = Settings()
        val session = Session(RuntimeEnvironment.getApplication()).apply { resume() }
        val budget = Budget()
        val registry = ProviderRegistry(ProviderCatalog.arcore(ArcoreFlags(false, false, false, false, true), s))
        // The recorder writes under the temporary folder, so streams/time.jsonl is later read from
        // tmp.root.
        val rec = SessionRecorder(tmp.root, "20260101-000000-abcd", s, session, budget, 30.0, registry)
        val first = session.update()
        assertTrue(rec.onFrame(first, 0L, 0L))
        assertFalse(rec.onFrame(first, 0L, 0L))     // mismo timestamp: no es frame nuevo
        session.update(); session.update()          // dos frames que la app no vio
        // Two updates went unseen, so this frame is recorded with seq 1, lost_before 2 and slot 3.
        // The first frame had 0, 0, 0, so slots count every session frame while seq counts only
        // recorded ones.
        assertTrue(rec.onFrame(session.update(), 0L, 0L))
        rec.writer.close()

        val lines = File(tmp.root, "streams/time.jsonl").readLines().map { MiniJson.parse(it) as Map<*, *> }
        assertEquals(listOf(listOf(0.0, 0.0, 0.0, 1.0), listOf(1.0, 2.0, 3.0, 1.0)),
            lines.map { l -> listOf("seq", "lost_before", "slot", "ar_epoch").map { l[it] } })
        val lost = (MiniJson.parse(budget.toJson().toString()) as Map<*, *>)["lost_frames"] as Map<*, *>
        // The budget counts the same two skipped frames as lost_frames.total; MiniJson returns
        // numbers as Double, hence 2.0.
        assertEquals(2.0, lost["total"])
    }
}
