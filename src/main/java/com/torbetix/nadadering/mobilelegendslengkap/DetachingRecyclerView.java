/*
 * A RecyclerView that drops its adapter whenever it is removed from a window, so the adapter is no
 * longer attached once the view leaves the screen.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views while the adapter is
        // cleared.
        swapAdapter(null, true);
    }
}
