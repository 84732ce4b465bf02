// Stand-in for com.kennyc:multistateview's MultiStateView (not served): a FrameLayout whose direct children,
// tagged "content", "error", "empty", "loading" or "photo" in the layout, are its state views 0-4; only the
// current state's view is shown.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;
    private static final String[] TAGS = {"content", "error", "empty", "loading", "photo"};

    private int viewState = VIEW_STATE_CONTENT;
    private StateListener listener;

    /**
     * Only FrameLayout reads attrs here, while the library reads its state views and starting
     * state from msv_ layout attributes; here tags pick the views and the state starts as content.
     */
    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setViewState(viewState);
    }

    /** The state's view, or null when the layout gives none. */
    public View getView(int state) {
        for (int i = 0; i < getChildCount(); i++) {
            if (TAGS[state].equals(getChildAt(i).getTag())) return getChildAt(i);
        }
        return null;
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int state) {
        boolean changed = state != viewState;
        viewState = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(TAGS[state].equals(child.getTag()) ? VISIBLE : GONE);
        }
        if (changed && listener != null) listener.onStateChanged(state);
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
        void onStateChanged(int viewState);
    }
}
