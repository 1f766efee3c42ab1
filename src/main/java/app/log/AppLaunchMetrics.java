/*
 * Value class for one app launch: three timing fields and a start type. toMap, equals, hashCode
 * and toString all cover these four fields. WindowFocusListener writes timeToInteractive as
 * System.currentTimeMillis minus the tracker's startTime, clamped at 0.
 */
package app.log;

import app.helpers.IteratorHelper;
import app.util.StringUtil;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppLaunchMetrics {
    /**
     * Unit is whatever the writer uses. The value WindowFocusListener stores in timeToInteractive
     * is never negative.
     */
    public long timeToStart;
    public long timeToInitialDisplay;
    public long timeToInteractive;
    public String startType;

    /**
     * Builds a read-only map with Kotlin mapOf, which keeps the pair order; the times are boxed as
     * Long. A null startType is kept as a null value under its key, not left out.
     */
    public final Map toMap() {
        Pair[] entryArr = new Pair[4];
        entryArr[0] = new Pair("startType", this.startType);
        entryArr[1] = new Pair("timeToStart", Long.valueOf(this.timeToStart));
        entryArr[2] = new Pair("timeToInitialDisplay", Long.valueOf(this.timeToInitialDisplay));
        entryArr[3] = new Pair("timeToInteractive", Long.valueOf(this.timeToInteractive));
        return MapsKt.mapOf(entryArr);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppLaunchMetrics)) {
            return false;
        }
        AppLaunchMetrics other = (AppLaunchMetrics) obj;
        if (this.timeToStart != other.timeToStart) {
            return false;
        }
        if (this.timeToInitialDisplay != other.timeToInitialDisplay) {
            return false;
        }
        if (this.timeToInteractive != other.timeToInteractive) {
            return false;
        }
        // Intrinsics.areEqual counts two null start types as equal, so null is a valid state for
        // equality.
        return Intrinsics.areEqual(this.startType, other.startType);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier hash chain over the three times, then startType, which counts 0 when
        // null, as equals accepts a null startType.
        int startHash = Long.hashCode(this.timeToStart) * 31;
        int initialDisplayHash = IteratorHelper.hashStep(this.timeToInitialDisplay, startHash, 31);
        int interactiveHash = IteratorHelper.hashStep(this.timeToInteractive, initialDisplayHash, 31);
        return (this.startType == null ? 0 : this.startType.hashCode()) + interactiveHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AppLaunchMetrics(timeToStart=");
        sb.append(this.timeToStart);
        sb.append(", timeToInitialDisplay=");
        sb.append(this.timeToInitialDisplay);
        sb.append(", timeToInteractive=");
        sb.append(this.timeToInteractive);
        sb.append(", startType=");
        // The text before startType reads, e.g., AppLaunchMetrics(timeToStart=10,
        // timeToInitialDisplay=20, timeToInteractive=30, startType= ; StringUtil.appendAndClose
        // supplies the rest.
        return StringUtil.appendAndClose(sb, this.startType, ')');
    }
}
