/*
 * Holds a single untyped value whose runtime type depends on kind, which is set by the constructor
 * used. The FragmentOperation constructor gives kind 2 and the MeasurementService constructor
 * gives kind 7. The codec constructor gives kind 4, and the int constructor gives an ItemWindow
 * for 3, a lock for 5 and the Integer 0 otherwise. The (Object, int) constructor accepts any
 * pairing. Kind-specific methods cast value to the type they expect, so calling one on the wrong
 * kind throws ClassCastException. setValue stores the new value and then calls the subclass hook
 * onValueChanged; moveItem works only when the instance is also a PlaybackEngine.
 */
package util.observable;

import source.ContextSource;
import source.ItemOrder;

import checks.NullChecks;

import reflect.GlobalPositionModifier;

import common.Guards;

import android.content.Context;
import android.media.MediaCodecInfo;

import androidx.fragment.app.FragmentOperation;

import com.google.android.gms.internal.measurement.ViewStates;

import media.PacketRegistry;
import media.ItemWindow;
import media.ItemSequence;
import media.LayoutNodeBase;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import utils.Checks;
import utils.ListUtils;

import playback.PlaybackEngine;
import playback.MoveItemsMessage;
import playback.PlaybackWorker;
import playback.PlayerState;
import playback.ItemListSequence;

import app.measurement.PositionInfo;
import app.measurement.MeasurementWorker;
import app.measurement.MeasurementService;
import app.measurement.MeasurementScope;

import app.util.StringUtil;

import codec.CodecQueryException;

import config.ServiceConfig;

import timing.TimeSource;

public abstract class ObservableProperty implements ReadWriteProperty, PacketRegistry, MeasurementScope {

	public Object value;

	/**
	 * Runs after the new value is stored, so this.value already equals newValue inside the hook.
	 */
	public abstract void onValueChanged(Object oldValue, GlobalPositionModifier property, Object newValue);

	public final int kind;

	@Override
	public ServiceConfig getConfig() { throw null; }

	@Override
	public PositionInfo getPositionInfo() { throw null; }

	@Override
	public MeasurementWorker getWorker() { throw null; }

	@Override
	public TimeSource getTimeSource() { throw null; }

	@Override
	public Context getContext() { throw null; }

	public ObservableProperty(Object value, int kind) {this.value = value; this.kind = kind;}

	@Override
	public Object getValue(Object receiver, GlobalPositionModifier property) {
		// Rejects a null property; the receiver is never checked or used.
		NullChecks.checkParameter(property, "property");
		return this.value;
	}

	@Override
	public void setValue(Object receiver, GlobalPositionModifier property, Object value) {
		NullChecks.checkParameter(property, "property");
		Object oldValue = this.value;
		// The hook runs even when the old and new values are equal.
		this.value = value;
		onValueChanged(oldValue, property, value);
	}

	/**
	 * A fragment without a view counts as state 0. For example, current state 0 with final state 1
	 * matches, while current state 2 with final state 0 does not.
	 */
	public boolean matchesTargetState() {
		FragmentOperation operation = (FragmentOperation) value;

		int currentState = operation.fragment.view != null ? ViewStates.stateOf(operation.fragment.view) : 0;

		// state 2 marks a visible view
		return currentState == operation.finalState ||
			   currentState != 2 && operation.finalState != 2;
	}

	@Override
	public String toString() {
		// Only kind 0 prints the value; every other kind falls back to Object.toString.
		switch (kind) {
			case 0: return "ObservableProperty(value=" + value + ")";
			default: return super.toString();
		}
	}

	public ObservableProperty(FragmentOperation operation) {
		this.kind = 2;

		NullChecks.checkParameter(operation, "operation");
		this.value = operation;
	}

	public ObservableProperty(MeasurementService value) {
		this.kind = 7;
		Guards.checkNotNull(value);
		this.value = value;
	}

	public ObservableProperty(MediaCodecInfo codec, String mimeType) {
		this.kind = 4;
		// Any runtime failure, including a null result caught by requireNonNull, is wrapped in a
		// CodecQueryException naming the mime type and thrown unchecked through sneakyThrow.
		try {
			value = Objects.requireNonNull(codec.getCapabilitiesForType(mimeType));
		} catch (RuntimeException e) {
			throw sneakyThrow(new CodecQueryException(StringUtil.concat("Unable to get CodecCapabilities for mime: ", mimeType), e));
		}
	}

	public ObservableProperty(int kind) {
		this.kind = kind;
		// Kinds 3 and 5 get fresh objects; every other kind starts with the boxed Integer 0.
		switch (kind) {
			case 3: this.value = new ItemWindow(); break;
			case 5: this.value = new ReentrantReadWriteLock(); break;
			default: this.value = 0;
		}
	}

	/**
	 * Expects a kind-5 instance whose write lock is held by the calling thread; otherwise
	 * ReentrantReadWriteLock throws IllegalMonitorStateException.
	 */
	public void unlockWrite() {((ReadWriteLock) (ReentrantReadWriteLock) value).writeLock().unlock();}

	/**
	 * Casts value to a MeasurementService and calls process on its worker once checkInitialized
	 * has accepted that worker.
	 */
	public void release() {
		MeasurementService messenger = (MeasurementService) value;
		MeasurementWorker serverThread = messenger.worker;
		MeasurementService.checkInitialized(serverThread);
		serverThread.process();
	}

	// moves the single item at index "from" so that it lands at index "to"
	public void moveItem(int from, int to) {
		// Moving an item onto its own index does nothing, so nothing is counted or sent.
		if (from != to) {
			int end = from + 1;
			PlaybackEngine player = (PlaybackEngine) this;
			player.checkThread();
			// from <= end always holds because end is from + 1, so this effectively requires both
			// indices to be non-negative.
			Checks.checkArgument(from >= 0 && from <= end && to >= 0);
			ArrayList list = player.items;
			int size = list.size();
			int clampedEnd = Math.min(end, size);
			// The target is clamped so the moved range still fits. With 5 items, from 1 and to 9
			// give clampedEnd 2 and target 5 - 1 = 4, the last slot.
			int target = Math.min(to, size - (clampedEnd - from));
			// Skips the move when from is past the end of the list or the clamped target equals
			// from; with 3 items, from 3 changes nothing.
			if (from < size && from != clampedEnd && from != target) {
				// Captured before the list is changed, so the new position can be computed from
				// the old sequence to the new one.
				ItemSequence oldSequence = player.currentSequence();
				player.pendingOperations++;
				ListUtils.moveRange(list, from, clampedEnd, target);
				ItemListSequence newSequence = new ItemListSequence(list, player.order);
				PlayerState state = player.state;
				PlayerState newState = player.withSequence(state, newSequence,
						player.computePosition(oldSequence, newSequence, player.itemIndexOf(state), player.contentPositionOf(player.state)));
				ItemOrder order = player.order;
				PlaybackWorker worker = player.worker;
				MoveItemsMessage message = new MoveItemsMessage(from, clampedEnd, target, order);
				// The worker receives the clamped end and target, not the raw to argument.
				worker.handler.obtain(19, message).send();
				player.updateState(newState, 0, false, 5, -9223372036854775807L, -1, false);
			}
		}
	}

	public abstract LayoutNodeBase getState();

	public abstract ContextSource create(Context context);

	public abstract void seekTo(int index, long position, boolean repeat);

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
