// Stand-in for com.yuyakaido card-stack-view (not served here): lays the adapter's items out as a stack, the item at the top position in front.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows up to visibleCount cards from topPosition on, each one below the other smaller by
 * scaleInterval and shifted by translationInterval dp towards stackFrom. The top card is moved by
 * CardStackView's touch handling; a swipe past swipeThreshold of the width takes it away.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final Context context;
    private final CardStackListener listener;
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8.0f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20.0f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private Interpolator overlayInterpolator = new LinearInterpolator();
    private int topPosition = 0;

    public CardStackLayoutManager(Context context) {
        this(context, CardStackListener.DEFAULT);
    }

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (topPosition > count) topPosition = count;
        int last = Math.min(count, topPosition + visibleCount) - 1;
        float density = context.getResources().getDisplayMetrics().density;
        // drawn back to front, so the top card is added last and lies above the others
        for (int position = last; position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int depth = position - topPosition;
            float scale = (float) Math.pow(scaleInterval, depth);
            float shift = depth * translationInterval * density;
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotation(0f);
            view.setTranslationX(horizontalSign() * shift);
            view.setTranslationY(verticalSign() * shift);
        }
    }

    private int horizontalSign() {
        switch (stackFrom) {
            case TopAndLeft: case BottomAndLeft: case Left: return -1;
            case TopAndRight: case BottomAndRight: case Right: return 1;
            default: return 0;
        }
    }

    private int verticalSign() {
        switch (stackFrom) {
            case Top: case TopAndLeft: case TopAndRight: return -1;
            case Bottom: case BottomAndLeft: case BottomAndRight: return 1;
            default: return 0;
        }
    }

    /** The front card, or null when the stack is empty. */
    View topView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Moves the front card with the finger: dx, dy in pixels from where the drag started. */
    void drag(float dx, float dy) {
        View top = topView();
        if (top == null || !swipeableMethod.canSwipeManually()) return;
        float x = canScrollHorizontal ? dx : 0f;
        float y = canScrollVertical ? dy : 0f;
        top.setTranslationX(x);
        top.setTranslationY(y);
        float ratio = getWidth() == 0 ? 0f : Math.max(-1f, Math.min(1f, x / getWidth()));
        top.setRotation(maxDegree * overlayInterpolator.getInterpolation(Math.abs(ratio)) * Math.signum(ratio));
    }

    /** Ends a drag: a card moved past the threshold in an allowed direction is swiped away, else put back. */
    void release(float dx, float dy) {
        View top = topView();
        if (top == null) return;
        Direction direction = Math.abs(dx) >= Math.abs(dy)
                ? (dx < 0 ? Direction.Left : Direction.Right)
                : (dy < 0 ? Direction.Top : Direction.Bottom);
        float distance = Math.abs(dx) >= Math.abs(dy) ? Math.abs(dx) / Math.max(1, getWidth()) : Math.abs(dy) / Math.max(1, getHeight());
        if (swipeableMethod.canSwipeManually() && directions.contains(direction) && distance >= swipeThreshold) {
            topPosition++;
            requestLayout();
            listener.onCardSwiped(direction);
        } else {
            requestLayout();
        }
    }

    public int getTopPosition() {
        return topPosition;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
    }

    public void setVisibleCount(int visibleCount) {
        if (visibleCount < 1) throw new IllegalArgumentException("VisibleCount must be greater than 0.");
        this.visibleCount = visibleCount;
    }

    public void setTranslationInterval(float translationInterval) {
        if (translationInterval < 0.0f) throw new IllegalArgumentException("TranslationInterval must be greater than or equal 0.0f");
        this.translationInterval = translationInterval;
    }

    public void setScaleInterval(float scaleInterval) {
        if (scaleInterval < 0.0f) throw new IllegalArgumentException("ScaleInterval must be greater than or equal 0.0f.");
        this.scaleInterval = scaleInterval;
    }

    public void setSwipeThreshold(float swipeThreshold) {
        if (swipeThreshold < 0.0f || 1.0f < swipeThreshold) throw new IllegalArgumentException("SwipeThreshold must be 0.0f to 1.0f.");
        this.swipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        if (maxDegree < -90.0f || 90.0f < maxDegree) throw new IllegalArgumentException("MaxDegree must be -90.0f to 90.0f");
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }
}
