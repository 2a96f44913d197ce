/*
 * A HashSet of weak references whose add method stores an object only once.
 */
package eu.pelnemex.conversations.utils;

import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class WeakReferenceSet<T> extends HashSet<WeakReference<T>> {
    @SuppressWarnings("unchecked")
    public final void addWeakReferenceTo(RelativeLayout object) {
        // The scan compares referents by identity, because WeakReference keeps identity equality
        // and the set alone would accept two references to one object.
        for(WeakReference<T> weakRef: this) {
            if(object == weakRef.get()) {
                return;
            }
        }
        add(new WeakReference<>((T) object));
    }
}
