/*
 * A single-method predicate that decides whether an Android View matches.
 */
package app.capture2;

import android.view.View;

public interface ViewMatcher {
    boolean matches(View view);
}
