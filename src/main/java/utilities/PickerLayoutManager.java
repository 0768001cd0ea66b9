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
    public int a(int dx, RecyclerView.o recycler, RecyclerView.t state) {
        if (f() == 0) {
            return super.a(dx, recycler, state);
        }
        return 0;
    }

    @Override
    public void l(int state) {
        super.l(state);
        // 0 is the idle scroll state
        if (state == 0 && centerListener != null) {
            centerListener.onItemCentered(getCenterOffset());
        }
    }

    /**
     * Half the span between l() and n(), not the sum. For example, l()=4 and n()=8 gives 2.
     */
    private int getCenterOffset() {
        int start = l();
        int end = n();
        return (end - start) /  2;
    }

    /**
     * With l()=4 and n()=8 this gives 8-2=6. Integer division rounds toward n(), so 4 and 7 give
     * 6.
     */
    public int getCenterPosition(){
        int start = l();
        int end = n();
        return (end - ((end - start) /  2));
    }

    public void setCenterListener(OnItemCenteredListener listener) {
        centerListener = listener;
    }
}
