/*
 * Configures a RecyclerView that shows speeches by id. initRecyclerView attaches an adapter built
 * from an id array, the default item animator and a spacing decoration. refreshColumns sets a
 * vertical staggered grid whose column count follows the screen width. Callers in this document
 * call initRecyclerView first and then refreshColumns, so an adapter is already set when
 * refreshColumns asks it to redraw.
 */
package bd.org.qm.speech.ui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.org.qm.speech.R;
import bd.org.qm.speech.ui.adapters.SpeechAdapter;

public class RecyclerViewHelper {

    /**
     * Each call builds a new adapter from the given ids and replaces any adapter set before.
     */
    public static void initRecyclerView(RecyclerView recyclerView, int[] speechIdArray){
        SpeechAdapter speechAdapter = new SpeechAdapter(speechIdArray);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        SpeechItemDecoration itemDecoration = new SpeechItemDecoration(4);

        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.setAdapter(speechAdapter);
        // A decoration is added only when the view has none, so calling this again on the same
        // view does not stack the padding. The decoration built above is then simply not used.
        if(recyclerView.getItemDecorationCount()==0)
            recyclerView.addItemDecoration(itemDecoration);

    }


    /**
     * Compares the display width in pixels with the max_item_width resource, which is read in dp
     * and converted to pixels for the current density.
     */
    public static void refreshColumns(Activity context, RecyclerView recyclerView) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                context.getResources().getInteger(R.integer.max_item_width),
                context.getResources().getDisplayMetrics());
        // Integer division rounds down. A 1080 px wide screen with a 300 dp item at density 2.0
        // (600 px) gives one column, and a screen narrower than one item still gets one.
        int columnCount = Math.max(1, screenWidth / pxWidth);

        // Setting a new layout manager makes the grid lay out again with the new column count.
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(columnCount,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);
        // The redraw is skipped when no adapter has been set yet.
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Gives every item the same gap in pixels on all four sides, so two neighbouring items sit
     * twice that far apart. With the 4 used by initRecyclerView, adjacent cards are 8 px apart.
     */
    public static class SpeechItemDecoration extends RecyclerView.ItemDecoration {
        private final int mSpace;

        public SpeechItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = mSpace;
            outRect.bottom = mSpace;
            outRect.top = mSpace;
            outRect.right = mSpace;
        }
    }
}
