package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recalculated from the RecyclerView's measured width whenever it is
 * attached or first laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself first so it runs only once. Otherwise setSpanCount() would
         * trigger layouts that call it again. Below API 16 only the older method name exists.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged while no view is attached or the view has no width yet.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // not laid out yet, so compute the span count again once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView)
            );

            return spanCount;
        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.adjustColumns(context)) {
                int width = recyclerView.getWidth();
                int currentBestSpan = spanCount;

                // the item width aimed for with the requested span count
                int itemColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
                int currentItemWidth;

                int increment = 0;
                int lastItemWidth = Integer.MAX_VALUE;
                int lowestDifference = Integer.MAX_VALUE;

                // try span counts from spanCount up to spanCount + 8 and keep the one whose
                // item width is closest to the aimed width
                while (increment < 9) {
                    int nextSpan = spanCount + increment;
                    // item width produced by the current span count
                    currentItemWidth = width / nextSpan;
                    int itemDifference = Math.abs(currentItemWidth - itemColumnWidth);
                    if (itemDifference < lowestDifference) {
                        currentBestSpan = nextSpan;
                        lowestDifference = itemDifference;
                    } else {
                        // once the difference grows again, the best span has been passed
                        if (itemDifference > lastItemWidth) {
                            break;
                        }
                    }
                    increment++;
                    lastItemWidth = itemDifference;
                }
                return currentBestSpan;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // The span count stored by the setSpanCount() override, including the value from the
        // constructor, is the starting point. The computed count bypasses the override, so each
        // reattach starts from the requested count, not the last computed one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
