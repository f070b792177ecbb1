package art.federicomoran.arcapture

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.Shadows.shadowOf

/** [v] and every view under it, depth first: the screens build their views in code. */
internal fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Presses the first button under [root] labelled [label] and runs what it posted to the main looper. */
internal fun click(root: View, label: String) {
    views(root).filterIsInstance<Button>().first { it.text == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
