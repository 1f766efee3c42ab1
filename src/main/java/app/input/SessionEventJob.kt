/*
 * Forwards one input event, tagged with the Uri, to the modifier's session.
 */
package app.input

import android.net.Uri
import android.view.InputEvent
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.SessionEventJob(
    arg: GlobalPositionModifier,
    uri: Uri,
    event: InputEvent) {

    arg.session.sendEvent(uri, event)
}
