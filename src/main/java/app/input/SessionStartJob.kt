/*
 * Starts the modifier's session and returns whatever that start call returns.
 */
package app.input

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.SessionStartJob(
    arg : GlobalPositionModifier) =

    arg.session.start()
