/*
 * Sends the given Uri through the modifier's session, with no event.
 */
package app.input

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.SessionUriJob(
    arg : GlobalPositionModifier,
    uri: Uri) {

    arg.session.sendUri(uri)
}
