/*
 * A GridLayoutManager that, on large screens, may raise the span count above a target so that each
 * column's width comes close to a target tile width. The target is kept in spanCount and set
 * through the overridden setSpanCount. The manager's own recomputations call super.setSpanCount so
 * that they never replace the target. The count is recomputed when the view is attached, and if
 * the view has not been measured yet, again after its first global layout through
 * SpanCountUpdater.
 */
package com.lormerel.rapklash;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager 
     extends GridLayoutManager 
    {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = 
        new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) 
        { super(context, spanCount); }
    
    /**
     * Returns the target unchanged when no view is attached, when the screen is not large, or
     * while the view's width is still 0.
     */
    protected final int computeSpanCount(int targetSpanCount)
        {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) 
            { return targetSpanCount; }
        // A width of 0 means the view has not been laid out yet, so a one-shot listener retries
        // after layout; each such call adds its own listener.
        if (recyclerView.getWidth() == 0)
            {
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return targetSpanCount;
            }
        Context context = recyclerView.getContext();
        
        int spanCount;
        if(ScreenUtils.isLargeScreen(context))
            {
            // Pick the span count whose column width comes closest to the
            // screen width split into targetSpanCount columns.
            int screenWidth = recyclerView.getWidth();
            // Example: recycler width 2000, a screen width of 1000 and a target of 2 give a tile
            // width of 500; counts 2, 3, 4 and 5 give deviations 500, 166, 0 and 100, and the rise
            // at 5 stops the loop, so the result is 4.
            int targetTileWidth = ScreenUtils.getScreenWidth(context) / targetSpanCount;
            // Acts as "no candidate yet", so the first count tried is always taken.
            final int maxDeviationThreshold = Integer.MAX_VALUE;
            int minDeviation = maxDeviationThreshold;
            int previousDeviation = maxDeviationThreshold;
            spanCount = targetSpanCount;
            // Tries at most nine counts, from the target to the target plus 8, and stops early
            // once the deviation starts to grow.
            for(int sc = targetSpanCount; sc < (targetSpanCount + 9); sc++)
                {
                int gridWidth = screenWidth / sc;
                int deviation = gridWidth - targetTileWidth;
                int deviationAbs = Math.abs(deviation);
                if(deviationAbs < minDeviation) 
                    {
                    spanCount = sc;
                    minDeviation = deviationAbs;
                    }
                else if(deviationAbs > previousDeviation)
                    { break; }
                previousDeviation = deviationAbs;
                }
            }
            else
                { spanCount = targetSpanCount; }
        
        
        return spanCount;
        }
    
    @Override 
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Stored before computing, because computeSpanCount reads this reference.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Goes through super so the computed count does not overwrite the target kept in
        // spanCount.
        super.setSpanCount(computeSpanCount(spanCount));
        }
    
    @Override 
    public void onDetachedFromWindow(RecyclerView recyclerView, 
                       RecyclerView.Recycler recycler) 
        {
        super.onDetachedFromWindow(recyclerView, recycler); 
        // With the reference cleared, later calls to computeSpanCount return the target unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
        }
    
    @Override 
    public void setSpanCount( int spanCount )
        {
        super.setSpanCount(spanCount);
        // A count the app sets becomes the target; the manager's own recomputations call
        // super.setSpanCount, so each one starts from that target.
        this.spanCount = spanCount;
        }

    /**
     * Removes itself on its first callback, so each instance recomputes the count once.
     */
    protected final class SpanCountUpdater 
                 implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        
        public SpanCountUpdater(RecyclerView recyclerView) 
            { this.recyclerView = recyclerView; }

        @Override
        public final void onGlobalLayout() 
            {
            // Before Jelly Bean only the older removeGlobalOnLayoutListener method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
                { recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
            else 
                { recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this); }
            
            ColumnGridLayoutManager.super
                .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
            }
        }
    
    }
