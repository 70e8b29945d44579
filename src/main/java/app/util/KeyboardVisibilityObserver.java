/*
 * Watches the layout passes of a root view and reports when the soft keyboard appears or goes
 * away. The constructor registers the observer at once. Each pass compares the root height with
 * the visible window frame and, using keyboardOpen as the last known state, notifies listeners
 * only when that state flips.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }

    private final View rootView;
    /**
     * Raw pixels when the two-argument constructor is used; the Context constructor replaces it
     * with 100dp converted to pixels.
     */
    float thresholdPx = 100;

    public KeyboardVisibilityObserver(Context context, View rootView) {
        this(rootView, false);
        // e.g. at a display density of 2.0 this gives 200 px.
        this.thresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
    }

    public KeyboardVisibilityObserver(View rootView, boolean isKeyboardOpen) {
        this.rootView = rootView;
        this.keyboardOpen = isKeyboardOpen;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private boolean keyboardOpen;
    private int keyboardHeight;
    private final List<KeyboardListener> listeners = new LinkedList<>();

    /**
     * Null entries in the list are skipped rather than called.
     */
    private void notifyHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    private void notifyShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect displayFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(displayFrame);
        // Height covered below the visible frame; e.g. a root of 1920 px with a frame from 0 to
        // 1100 gives 820, above a 200 px threshold, so shown(820) fires once.
        int height = rootView.getRootView().getHeight() - (displayFrame.bottom - displayFrame.top);
        // A height exactly equal to the threshold changes neither state, and repeated passes on
        // the same side send nothing.
        if (!keyboardOpen && height > thresholdPx) {
            keyboardOpen = true;
            notifyShown(height);
        } else if (keyboardOpen && height < thresholdPx){
            keyboardOpen = false;
            notifyHidden();
        }
    }
}
