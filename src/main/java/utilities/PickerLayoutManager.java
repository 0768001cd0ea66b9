/*
 * A LinearLayoutManager for a picker. It tells a listener when scrolling comes to rest and
 * computes the central visible position from the first and last visible positions. Horizontal
 * scrolling is only performed in horizontal orientation.
 */
package utilities;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class PickerLayoutManager extends LinearLayoutManager {

    public interface OnItemCenteredListener {
        void onItemCentered(int position);
    }

    private OnItemCenteredListener centerListener;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // In vertical orientation horizontal scroll requests are refused, with 0 pixels reported
        // as consumed.
        if (getOrientation() == HORIZONTAL) {
            return super.scrollHorizontallyBy(dx, recycler, state);
        }
        return 0;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Reported only when scrolling settles to idle, not during drag or fling. The value sent
        // is getCenterOffset, not getCenterPosition.
        if (state == RecyclerView.SCROLL_STATE_IDLE && centerListener != null) {
            centerListener.onItemCentered(getCenterOffset());
        }
    }

    /**
     * Half the span between the first and last visible positions, not the sum. For example, 4 and 8 give 2.
     */
    private int getCenterOffset() {
        int start = findFirstVisibleItemPosition();
        int end = findLastVisibleItemPosition();
        return (end - start) /  2;
    }

    /**
     * With first 4 and last 8 this gives 8-2=6. Integer division rounds toward the last, so 4 and 7 give
     * 6.
     */
    public int getCenterPosition(){
        int start = findFirstVisibleItemPosition();
        int end = findLastVisibleItemPosition();
        return (end - ((end - start) /  2));
    }

    /**
     * Replaces any earlier listener. Passing null stops the idle reports.
     */
    public void setCenterListener(OnItemCenteredListener listener) {
        centerListener = listener;
    }
}
