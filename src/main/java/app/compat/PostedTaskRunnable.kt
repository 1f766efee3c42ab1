/*
 * A Runnable that carries one target object and a kind number, and on run() casts the target to
 * the type that kind expects and performs one action on it. A target of the wrong type fails with
 * a ClassCastException at the cast. Most kinds are one-step calls: release, quit, cancel, close,
 * or a counter or flag change. Kind 28 is the large case. It compares the current semantics nodes
 * with the snapshots saved by its previous run, sends the accessibility events for each
 * difference, and then replaces those snapshots. Kind 15 delegates to loadEmojiMetadata, and any
 * kind number not listed drains a TaskQueue.
 */
package app.compat

import accessibility.NodeWrapper
import accessibility.ScrollScopeEntry
import accessibility.SemanticsNodeHolder
import accessibility.SemanticsObserver
import accessibility.SemanticsTreeUtils
import android.content.SharedPreferences
import android.os.HandlerThread
import android.os.Trace
import android.support.v4.media.session.b_2
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.platform.AndroidComposeView
import androidx.datastore.preferences.protobuf.q0_2
import camera.CameraController
import camera.CameraInternal
import camera.RequestHolder
import com.google.android.material.sidesheet.SideSheetBehavior
import coordination.Coordinator
import counters.Counter
import app.measurement.ObjectDelegate
import dispatch.Dispatcher
import drawing.Flusher
import emoji.EmojiMetadataLoader
import engine.EngineState
import engine.PrefetchHolder
import entries.QueueEntry
import functions.Thunk
import futures.CancelableTask
import io.flutter.embedding.engine.FlutterJNI
import java.util.ArrayDeque
import lifecycle.SessionHolder
import loading.Dispatchable
import loading.FileMapper
import loading.LoadQueue
import loading.PacketHolder
import loading.Refresher
import maps.CursorMap
import observers.ObserverTask
import popups.PopupController
import popups.PopupTask
import preview.PreviewConfig
import preview.PreviewHolder
import preview.PreviewTask
import queues.TaskQueue
import requests.RequestState
import resources.ResourceHolder
import semantics.LabeledAction
import semantics.RoleValue
import semantics.SemanticsActionKeys
import semantics.SemanticsKey
import semantics.SemanticsProps
import semantics.SemanticsTreeNode
import services.EmojiMetadata
import services.IntentTimeout
import session.SessionTask
import sets.CompactSet
import sets.CompactSetIterator
import sheets.SheetTask
import storage.CursorHolder
import storage.PrefsHolder
import strings.ListText
import tasks.LoadTask
import text.SelectionRange
import text.StyledText
import threading.ThreadCheck
import typeface.TypefaceFactory

// Runs one of several posted tasks on [target], chosen by [kind].
class PostedTaskRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {
    /**
     * Each branch of the when handles exactly one kind, and nothing runs after the when. The
     * result therefore depends only on kind and on the state of target at the moment run() is
     * called.
     */
    override fun run() {
        when (kind) {
            0 -> (target as HandlerThread).quit()
            1 -> (target as ResourceHolder).release()
            2 -> {
                // The completer is completed with null and then cleared. If this runs a second
                // time it finds null and does nothing, so the completer is set at most once
                // through this path.
                val y = target as SessionTask
                val completer = y.completer
                if (completer != null) {
                    completer.set(null)
                    y.completer = null
                }
            }
            3 -> {
                // Everything here runs under y.token's monitor. The runnable marker is cleared
                // first, and any waiting pending value is detached before it is handed to request.
                // Each stored value is therefore requested once only.
                val y = target as LoadQueue
                synchronized(y.token) {
                    y.pendingRunnable = null
                    val pending = y.pending
                    if (pending != null) {
                        y.pending = null
                        y.request(pending)
                    }
                }
            }
            4 -> (target as Refresher).refresh()
            5 -> {
                val y = target as Coordinator
                // The coordinator is not changed here. A DeferredRunnable built with kind 11 is
                // posted to its dispatcher, so that work happens later, on whatever the dispatcher
                // runs.
                val task = DeferredRunnable(y, 11)
                (y.dispatcher as Dispatcher).post(task)
            }
            6 -> {
                // A null state or a null packet chain ends the work without effect. Only a
                // non-null RequestState can have its flags touched.
                val state = ((target as PacketHolder).packet as RequestHolder).state as RequestState?
                if (state != null) {
                    val flags = state.flags
                    // The thread check runs before the flags are read or written.
                    ThreadCheck.verify()
                    // requested is set only when the request is neither done nor already
                    // requested. Repeated runs, or runs after completion, therefore leave the
                    // flags unchanged.
                    if (!flags.done && !flags.requested) {
                        flags.requested = true
                    }
                }
            }
            7 -> {
                val y = target as CameraController
                // The close(false) call is made only when the camera state is 4 or 5. Any other
                // state leaves the camera as it is.
                if (y.camera.state == 4 || y.camera.state == 5) {
                    y.camera.close(false)
                }
            }
            8 -> {
                val y = target as ObjectDelegate
                if ((y.camera as CameraInternal).state == 10) {
                    (y.camera as CameraInternal).reopen()
                }
            }
            9 -> (target as CancelableTask).cancel(true)
            10 -> {
                val counter = target as Counter
                counter.pendingCount--
            }
            11 -> {
                val y = target as PrefsHolder
                // The cache deque's monitor is held for the whole serialization. The values are
                // read in deque order and written in one commit.
                synchronized(y.cache as ArrayDeque<*>) {
                    val editor = (y.prefs as SharedPreferences).edit()
                    val key = y.key as String
                    val builder = StringBuilder()
                    // Every value, including the last one, is followed by the separator. For
                    // example, the values "a" and "b" with separator "," are stored as "a,b,". An
                    // empty deque stores "".
                    for (value in y.cache as ArrayDeque<String>) {
                        builder.append(value)
                        builder.append(y.separator as String)
                    }
                    // commit() writes the preferences synchronously on the calling thread and
                    // returns when the write has finished.
                    editor.putString(key, builder.toString()).commit()
                }
            }
            12 -> {
                val y = target as IntentTimeout
                // A warning naming the intent's action is logged first, and then the pending
                // result is finished with null.
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + y.intent.action + " finishing.")
                y.result.finish(null)
            }
            13 -> {
                val y = target as SheetTask
                // Animation is turned off before either path runs. The width update below is
                // therefore applied without it.
                y.isAnimationEnabled = false
                val behavior = y.host as SideSheetBehavior<*>
                val helper = behavior.i
                // If the helper is still settling, the pending width is published through y.
                // Otherwise pendingWidth is passed to behavior.r, but only when behavior.h equals
                // 2.
                if (helper != null && helper.continueSettling()) {
                    y.publishWidth(y.pendingWidth)
                } else if (behavior.h == 2) {
                    behavior.r(y.pendingWidth)
                }
            }
            14 -> (((target as PrefetchHolder).host as EngineState).jni as FlutterJNI).prefetchDefaultFontManager()
            15 -> loadEmojiMetadata()
            16 -> (target as PreviewHolder).close()
            17 -> {
                val y = target as PreviewTask
                // destroyed is set before onStop runs, so onStop and anything it calls already see
                // the task as destroyed.
                y.destroyed = true
                y.onStop()
            }
            18 -> (target as Dispatchable).emit()
            19 -> (target as Flusher).notifyDrawn()
            20 -> {
                // A null map means nothing is cancelled. Otherwise every PreviewConfig among the
                // map's values gets cancel().
                val map = (target as CursorHolder).streams as CursorMap<*, *>?
                if (map != null) {
                    for (config in map.values as Collection<PreviewConfig>) {
                        config.cancel()
                    }
                }
            }
            21 -> (target as PopupController).preShow(true)
            22 -> {
                val y = target as PopupTask
                // The popup's showing state is read once. The same value feeds both syncWithPopup
                // and quietReLayout, so the two always agree.
                val popupShowing = y.origin.isPopupShowing
                y.syncWithPopup(popupShowing)
                y.quietReLayout = popupShowing
            }
            23 -> {
                val session = (target as SessionHolder).session
                // forceDestroy is called only on a session that reports itself created. Any other
                // session is left alone.
                if (session.isCreated()) {
                    session.forceDestroy()
                }
            }
            24 -> {
                val y = target as LoadTask
                // cancelled is set before onCancelled runs, so the callback sees the task as
                // cancelled.
                y.cancelled = true
                y.onCancelled()
            }
            25 -> {
                // This matches kind 20, except that the CursorMap comes from the PrefsHolder's
                // cache field. Every PreviewConfig value is cancelled, and a null map is skipped.
                val map = (target as PrefsHolder).cache as CursorMap<*, *>?
                if (map != null) {
                    for (config in map.values as Collection<PreviewConfig>) {
                        config.cancel()
                    }
                }
            }
            26 -> {
                val y = target as AndroidComposeView
                // N0 is cleared first. After that, the stored event must be non-null and have
                // masked action 10, or this throws before y.x receives it.
                y.N0 = false
                val event = y.H0_3!!
                if (event.actionMasked != 10) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
                y.x(event)
            }
            27 -> (target as Thunk).invoke()
            28 -> {
                val y = target as SemanticsObserver
                // view.m(true) runs first. The current tree is then diffed against y.root, and the
                // node map is fetched afterwards, so the comparison below works on nodes taken
                // after those two calls.
                val view = y.view
                view.m(true)
                y.diffTree(view.semanticsOwner.a(), y.root)
                val nodes = y.semanticsNodes()
                val scrollScopes = y.scrollScopes
                // The scroll scopes from the last pass are copied before the live list is cleared.
                // Each scroll entry below can then reuse its old scope by id or get a new one, and
                // the rebuilt list ends up holding only scopes for nodes that still scroll.
                val oldScrollScopes = ArrayList(scrollScopes)
                scrollScopes.clear()
                val idToNode = y.idToNode
                for (nodeKey in nodes.keys) {
                    val id = (nodeKey as Number).toInt()
                    // Only ids that had a snapshot from the previous run are compared. A node that
                    // appears for the first time skips this diff and is captured when idToNode is
                    // rebuilt below.
                    val oldHolder = idToNode[id] as SemanticsNodeHolder? ?: continue
                    val node = (nodes[id] as NodeWrapper?)?.node!!
                    val unmerged = node.unmergedConfig
                    var changed = false
                    val oldConfig = oldHolder.config
                    // Each unmerged property of the current node is checked against the old
                    // snapshot's config. The first matching key branch decides which event is
                    // sent.
                    for (entry in unmerged) {
                        val entryKey: Any? = entry.key
                        val horizontal = SemanticsProps.horizontalScroll
                        val newScope: Boolean
                        if (entryKey != horizontal && entryKey != SemanticsProps.verticalScroll) {
                            newScope = false
                        } else {
                            // Every horizontal or vertical scroll entry puts a scope into
                            // scrollScopes, either reused from oldScrollScopes or newly created.
                            // Because of this, the later !! lookup for a scroll key always finds
                            // one.
                            var scope = SemanticsTreeUtils.findWrapper(id, oldScrollScopes)
                            if (scope != null) {
                                newScope = false
                            } else {
                                scope = ScrollScopeEntry(id, scrollScopes)
                                newScope = true
                            }
                            scrollScopes.add(scope)
                        }
                        // An entry counts as changed either when its scroll scope is new or when
                        // its value differs from what q0_2.k gives for the old config. A freshly
                        // created scope therefore forces a report even if the value is equal.
                        if (newScope || entry.value != q0_2.k(oldConfig, entry.key as SemanticsKey)) {
                            val changedKey = entry.key as SemanticsKey
                            val paneTitle = SemanticsProps.paneTitle
                            // A changed pane title is forwarded through setNodeValue with code 8,
                            // but only when oldConfig.b(paneTitle) holds.
                            if (changedKey == paneTitle) {
                                val title = entry.value as String
                                if (oldConfig.b(paneTitle)) {
                                    y.setNodeValue(id, 8, title)
                                }
                            } else if (changedKey == SemanticsProps.stateDescription
                                    || changedKey == SemanticsProps.toggleableState) {
                                // State description and toggle state changes each send two
                                // sendEvent calls, one with 64 and one with 0 in the third
                                // argument. Progress range changes below do the same.
                                SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 64, 8)
                                SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 0, 8)
                            } else if (changedKey == SemanticsProps.progressRange) {
                                SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 64, 8)
                                SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 0, 8)
                            } else {
                                val selected = SemanticsProps.selected
                                if (changedKey == selected) {
                                    // The role check decides how a selection change is reported. A
                                    // node that passes and is now selected gets a built event. One
                                    // that passes but is not selected gets a single sendEvent. A
                                    // node that fails gets the same pair of calls as a state
                                    // change.
                                    if (if ((q0_2.k(node.mergedConfig(), SemanticsProps.role) as RoleValue?) == null) false else RoleValue.matches(4)) {
                                        if (q0_2.k(node.mergedConfig(), selected) == true) {
                                            val event = y.createEvent(y.toAndroidId(id), 4)
                                            // The description and text come from a freshly built
                                            // SemanticsTreeNode over the same source, created with
                                            // true. Each list is joined with ListText.join, and a
                                            // null list adds nothing to the event.
                                            val mergedNode = SemanticsTreeNode(node.source, true)
                                            val descriptions = q0_2.k(mergedNode.mergedConfig(), SemanticsProps.contentDescription) as List<*>?
                                            val description = if (descriptions != null) ListText.join(descriptions) else null
                                            val texts = q0_2.k(mergedNode.mergedConfig(), SemanticsProps.text) as List<*>?
                                            val joinedText = if (texts != null) ListText.join(texts) else null
                                            if (description != null) {
                                                event.contentDescription = description
                                            }
                                            if (joinedText != null) {
                                                event.text.add(joinedText)
                                            }
                                            y.dispatchEvent(event)
                                        } else {
                                            SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 0, 8)
                                        }
                                    } else {
                                        SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 64, 8)
                                        SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 0, 8)
                                    }
                                } else if (changedKey == SemanticsProps.contentDescription) {
                                    val androidId = y.toAndroidId(id)
                                    // A content description change passes the new description list
                                    // straight to sendContentEvent together with the node's
                                    // Android id.
                                    y.sendContentEvent(androidId, 2048, 4, entry.value as List<String>)
                                } else {
                                    val editableText = SemanticsProps.editableText
                                    var selectionText = ""
                                    if (changedKey == editableText) {
                                        // A full text diff is built only for nodes whose unmerged
                                        // config carries the setText action. Other editable-text
                                        // changes get a single sendEvent call.
                                        if (unmerged.b(SemanticsActionKeys.setText)) {
                                            // A missing old or new editable text is treated as the
                                            // empty string. An added or cleared text then shows up
                                            // as a pure insertion or a pure removal.
                                            val before: CharSequence = (q0_2.k(oldConfig, editableText) as StyledText?) ?: ""
                                            val after: CharSequence = (q0_2.k(unmerged, editableText) as StyledText?) ?: ""
                                            val trimmedText = SemanticsObserver.truncate(after)
                                            val beforeLength = before.length
                                            val afterLength = after.length
                                            val commonLength = if (beforeLength > afterLength) afterLength else beforeLength
                                            var prefix = 0
                                            // prefix counts the leading characters the two texts
                                            // share. suffix then counts shared trailing
                                            // characters, limited to commonLength - prefix so the
                                            // two runs never overlap.
                                            while (prefix < commonLength && before[prefix] == after[prefix]) {
                                                prefix++
                                            }
                                            var suffix = 0
                                            while (suffix < commonLength - prefix
                                                    && before[beforeLength - 1 - suffix] == after[afterLength - 1 - suffix]) {
                                                suffix++
                                            }
                                            // Example: for "cat" becoming "cart", commonLength is
                                            // 3 and prefix is 2. The suffix limit is 1, and 't'
                                            // equals 't', so suffix is 1. removedChars is 3-1-2 =
                                            // 0 and addedChars is 4-1-2 = 1, so the event reports
                                            // one character inserted at index 2.
                                            val removedChars = beforeLength - suffix - prefix
                                            val addedChars = afterLength - suffix - prefix
                                            val oldNode = oldHolder.node
                                            // becamePassword holds when the old node is a text
                                            // field, b(password) is false on its merged config,
                                            // and b(password) is true on the new merged config.
                                            // leftPassword is the reverse case, checked only when
                                            // the old node's unmerged config had setText.
                                            val becamePassword = if (SemanticsTreeUtils.isTextField(oldNode)) {
                                                val oldMerged = oldNode.mergedConfig()
                                                val password = SemanticsProps.password
                                                !oldMerged.b(password) && node.mergedConfig().b(password)
                                            } else {
                                                false
                                            }
                                            val setText = SemanticsActionKeys.setText
                                            val leftPassword = if (oldNode.unmergedConfig.b(setText)) {
                                                val oldMerged = oldNode.mergedConfig()
                                                val password = SemanticsProps.password
                                                oldMerged.b(password) && !node.mergedConfig().b(password)
                                            } else {
                                                false
                                            }
                                            val event: AccessibilityEvent
                                            // When the password state did not flip, the event
                                            // carries the exact diff: start index, removed count,
                                            // added count, the old text, and the truncated new
                                            // text. When it did flip, a text event is built from
                                            // 0, 0, the new length and the truncated text.
                                            if (!becamePassword && !leftPassword) {
                                                event = y.createEvent(y.toAndroidId(id), 16)
                                                event.fromIndex = prefix
                                                event.removedCount = removedChars
                                                event.addedCount = addedChars
                                                event.beforeText = before
                                                event.text.add(trimmedText)
                                            } else {
                                                event = y.createTextEvent(y.toAndroidId(id), 0, 0, afterLength, trimmedText)
                                            }
                                            // Both paths label the event with the EditText class
                                            // name before it is dispatched.
                                            event.className = "android.widget.EditText"
                                            y.dispatchEvent(event)
                                            if (becamePassword || leftPassword) {
                                                // When the password state flipped, the same event
                                                // object is sent a second time with the selection
                                                // attached. The packed range keeps the start in the
                                                // high 32 bits and the end in the low 32 bits, so (3
                                                // shl 32) or 7 gives fromIndex 3 and toIndex 7.
                                                val range = (unmerged.d(SemanticsProps.textSelectionRange) as SelectionRange).packed
                                                event.fromIndex = (range shr 32).toInt()
                                                event.toIndex = (range and 0xffffffffL).toInt()
                                                y.dispatchEvent(event)
                                            }
                                        } else {
                                            SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 2, 8)
                                        }
                                    } else {
                                        val selectionKey = SemanticsProps.textSelectionRange
                                        val isSelection = changedKey == selectionKey
                                        val nodeId = node.id
                                        if (isSelection) {
                                            // The selection text falls back to "" when the node
                                            // has no editable text or its text is null. The event
                                            // then reports length 0 with the packed start and end.
                                            val styled = q0_2.k(unmerged, editableText) as StyledText?
                                            if (styled != null) {
                                                val raw: String? = styled.text
                                                if (raw != null) {
                                                    selectionText = raw
                                                }
                                            }
                                            val range = unmerged.d(selectionKey) as SelectionRange
                                            val androidId = y.toAndroidId(id)
                                            val packed = range.packed
                                            y.dispatchEvent(y.createTextEvent(androidId, (packed shr 32).toInt(), (packed and 0xffffffffL).toInt(),
                                                    selectionText.length, SemanticsObserver.truncate(selectionText)))
                                            // onSelectionChanged receives node.id, while the
                                            // dispatched event uses the id converted by
                                            // toAndroidId.
                                            y.onSelectionChanged(nodeId)
                                        } else if (changedKey == horizontal || changedKey == SemanticsProps.verticalScroll) {
                                            // notifySubtreeChanged runs on the node's layout node
                                            // before its scroll scope is looked up again in the
                                            // rebuilt scrollScopes.
                                            y.notifySubtreeChanged(node.layoutNode)
                                            val scope = SemanticsTreeUtils.findWrapper(id, scrollScopes)!!
                                            // scroll range values of an unexpected type cannot be handled
                                            if (q0_2.k(unmerged, horizontal) != null) {
                                                throw ClassCastException()
                                            }
                                            if (q0_2.k(unmerged, SemanticsProps.verticalScroll) != null) {
                                                throw ClassCastException()
                                            }
                                            // The scope is registered with the snapshot observer,
                                            // together with y.observedCallback and a new
                                            // ObserverTask, only while its allScopes list still
                                            // contains it.
                                            if (scope.allScopes.contains(scope)) {
                                                val snapshotObserver = view.snapshotObserver
                                                val task = ObserverTask(scope, y)
                                                snapshotObserver.observe(scope, y.observedCallback, task)
                                            }
                                        } else if (changedKey == SemanticsProps.focused) {
                                            // A focus change dispatches an extra createEvent with
                                            // 8 only when the new value is true. The sendEvent
                                            // with 0 is sent both on gaining and on losing focus.
                                            if (entry.value as Boolean) {
                                                y.dispatchEvent(y.createEvent(y.toAndroidId(nodeId), 8))
                                            }
                                            SemanticsObserver.sendEvent(y, y.toAndroidId(nodeId), 2048, 0, 8)
                                        } else {
                                            val customActions = SemanticsActionKeys.customActions
                                            if (changedKey == customActions) {
                                                val newActions = unmerged.d(customActions) as List<*>
                                                val oldActions = q0_2.k(oldConfig, customActions) as List<*>?
                                                if (oldActions != null) {
                                                    val newLabels = LinkedHashSet<Any?>()
                                                    // custom action entries of an unexpected type cannot be compared
                                                    if (newActions.size > 0) {
                                                        newActions[0]!!.javaClass
                                                        throw ClassCastException()
                                                    }
                                                    val oldLabels = LinkedHashSet<Any?>()
                                                    if (oldActions.size > 0) {
                                                        oldActions[0]!!.javaClass
                                                        throw ClassCastException()
                                                    }
                                                    changed = !(newLabels.containsAll(oldLabels) && oldLabels.containsAll(newLabels))
                                                    continue
                                                }
                                                // With no previous action list, an empty new list is
                                                // skipped. A non-empty one falls through to the line
                                                // that marks the node changed.
                                                if (newActions.isEmpty()) {
                                                    continue
                                                }
                                            } else if (entry.value is LabeledAction) {
                                                val action = entry.value as LabeledAction
                                                val previous = q0_2.k(oldConfig, entry.key as SemanticsKey)
                                                val same: Boolean
                                                // Two actions count as the same when they are the
                                                // identical object, or when their labels are equal
                                                // and their handlers are either both null or both
                                                // non-null. A handler that appears or disappears
                                                // makes them differ.
                                                if (action !== previous) {
                                                    if (previous is LabeledAction) {
                                                        val previousLabel = previous.label
                                                        if (action.label == previousLabel) {
                                                            val previousHandler = previous.handler
                                                            val handler = action.handler
                                                            same = (handler != null || previousHandler == null)
                                                                    && (handler == null || previousHandler != null)
                                                        } else {
                                                            same = false
                                                        }
                                                    } else {
                                                        same = false
                                                    }
                                                } else {
                                                    same = true
                                                }
                                                changed = !same
                                                continue
                                            }
                                            // Any other key whose value differs marks the node
                                            // changed without an event of its own. The single
                                            // summary event is sent after all entries have been
                                            // checked.
                                            changed = true
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!changed) {
                        // a property that was removed from the node also counts as a change
                        for (oldEntry in oldConfig) {
                            // This check runs only when no entry set changed, and it stops at the
                            // first old key that is missing from the new merged config.
                            if (!node.mergedConfig().b(oldEntry.key as SemanticsKey)) {
                                changed = true
                                break
                            }
                        }
                    }
                    if (changed) {
                        // At most one summary event is sent for each compared node, however many
                        // of its properties changed.
                        SemanticsObserver.sendEvent(y, y.toAndroidId(id), 2048, 0, 8)
                    }
                }
                // Pane ids are first gathered into removedPanes and only taken out of paneIds
                // after the loop. This keeps paneIds unchanged while its iterator is walking it.
                val removedPanes = CompactSet<Int>(0)
                val paneIds = y.paneIds
                val paneIterator = CompactSetIterator(paneIds)
                while (paneIterator.hasNext()) {
                    val paneId = paneIterator.next() as Int
                    val current = (y.semanticsNodes()[paneId] as NodeWrapper?)?.node
                    // A pane stays tracked while its node still exists and b(paneTitle) holds on
                    // its merged config. Otherwise the title saved in the old snapshot, or null if
                    // there is none, goes to setNodeValue with 32.
                    if (current != null && current.mergedConfig().b(SemanticsProps.paneTitle)) {
                        continue
                    }
                    removedPanes.add(paneId)
                    val holder = idToNode[paneId] as SemanticsNodeHolder?
                    val holderConfig = holder?.config
                    val title = if (holderConfig != null) q0_2.k(holderConfig, SemanticsProps.paneTitle) as String? else null
                    y.setNodeValue(paneId, 32, title)
                }
                val removedCount = removedPanes.count
                for (i in 0 until removedCount) {
                    paneIds.remove(removedPanes.items[i])
                }
                // The snapshots are rebuilt from the current nodes so the next run compares
                // against this state. Any node that is no longer present loses its snapshot here.
                idToNode.clear()
                for (entry in y.semanticsNodes().entries) {
                    val config = (entry.value as NodeWrapper).node.mergedConfig()
                    val paneTitle = SemanticsProps.paneTitle
                    // setNodeValue with 16 runs only when the node has a pane title and
                    // paneIds.add reports true. An id that is already tracked therefore does not
                    // trigger it again.
                    if (config.b(paneTitle) && paneIds.add(entry.key as Int)) {
                        y.setNodeValue((entry.key as Number).toInt(), 16,
                                (entry.value as NodeWrapper).node.unmergedConfig.d(paneTitle) as String)
                    }
                    idToNode[entry.key as Int] = SemanticsNodeHolder((entry.value as NodeWrapper).node, y.semanticsNodes())
                }
                // The root snapshot is replaced last, and pendingUpdate is cleared only after the
                // whole pass has finished.
                y.root = SemanticsNodeHolder(view.semanticsOwner.a(), y.semanticsNodes())
                y.pendingUpdate = false
            }
            else -> while (true) {
                // The queue is drained from the front in order. Each entry runs before it is
                // removed, so it is still at index 0 while it runs. If it throws, it stays queued.
                val y = target as TaskQueue
                val tasks = y.tasks
                // Draining stops as soon as the list is empty or y.executing is non-null. If a
                // task sets executing, the tasks after it stay queued.
                if (tasks.isEmpty() || y.executing != null) {
                    return
                }
                (tasks[0] as QueueEntry).runnable.run()
                tasks.removeAt(0)
            }
        }
    }

    /**
     * The font is fetched and turned into emoji metadata, and the result or the error is delivered
     * to y.callback. Every path after the early check ends with y.finish().
     */
    private fun loadEmojiMetadata() {
        val y = target as EmojiMetadataLoader
        synchronized(y.lock) {
            // If no callback is registered, the method returns before loading, and finish() is not
            // called.
            if (y.callback == null) {
                return
            }
        }
        try {
            val font = y.load()
            val resultCode = font.resultCode
            if (resultCode == 2) {
                synchronized(y.lock) {}
            }
            // Any non-zero result code throws here. The catch below turns that into onError
            // followed by finish().
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadata = try {
                // Each Trace.beginSection is closed in a finally block, so the sections stay
                // balanced when creating the typeface, mapping the file or building the metadata
                // throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = y.context
                val fonts = arrayOf(font)
                Trace.beginSection(b_2.I("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceFactory.impl.createFromFontInfo(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = FileMapper.mapFile(y.context, font.uri)
                // Either a null buffer or a null typeface fails the load with the same exception.
                // The metadata is built only when both are present.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadata(typeface, b_2.u(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The callback is read again under the lock when the result is delivered. If it has
            // been cleared since the start, the metadata is dropped, but finish() still runs.
            synchronized(y.lock) {
                val callback = y.callback
                if (callback != null) {
                    callback.onLoaded(metadata)
                }
            }
            y.finish()
        } catch (e: Throwable) {
            // Any Throwable from the load, the checks or the delivery is passed to the current
            // callback, if there is one, under the same lock, and then finish() runs.
            synchronized(y.lock) {
                val callback = y.callback
                if (callback != null) {
                    callback.onError(e)
                }
            }
            y.finish()
        }
    }
}
