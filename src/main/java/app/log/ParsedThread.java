/*
 * Value pairing a JSON array of threads with a top-of-stack string. equals, hashCode and toString
 * follow the Kotlin data-class pattern over both fields.
 */
package app.log;

import app.util.StringUtil;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

public final class ParsedThread {
    public final JSONArray threads;
    public final String topOfStack;

    public ParsedThread(JSONArray jsonArray, String str) {
        this.threads = jsonArray;
        this.topOfStack = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedThread)) {
            return false;
        }
        ParsedThread parsedThread = (ParsedThread) obj;
        // JSONArray does not override equals, so two arrays with equal contents still count as
        // different here.
        if (Intrinsics.areEqual(this.threads, parsedThread.threads) && Intrinsics.areEqual(this.topOfStack, parsedThread.topOfStack)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // equals accepts null fields through areEqual, but hashCode needs both fields non-null or
        // it throws NullPointerException.
        return this.topOfStack.hashCode() + (this.threads.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("JsonParsedThread(threads=");
        sb.append(this.threads);
        sb.append(", topOfStack=");
        return StringUtil.appendAndClose(sb, this.topOfStack, ')');
    }
}
