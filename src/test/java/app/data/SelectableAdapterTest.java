/*
 * Covers SelectableAdapter's selection bookkeeping on its own and as used by ResultAdapter. The
 * first test wraps the abstract adapter in a six-row stub. It watches change notifications through
 * a registered observer to see which rows get redrawn when an exclusive toggle moves the
 * selection. The second test drives ResultAdapter's select, toggle and deselect calls on two empty
 * results to check that they all work on one selection set.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.School;

import adapters.ResultAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {

    @Test
    public void exclusiveToggleKeepsOneSelectionAndRedrawsOldRow() {
        SelectableAdapter<RecyclerView.ViewHolder> adapter = new SelectableAdapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 6;
            }
        };
        // notifyItemChanged reaches this three-argument method, with a null payload when none is
        // given, so recording positionStart catches every single-row redraw.
        List<Integer> changed = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });

        adapter.toggleSelectionExclusive(2);
        adapter.toggleSelectionExclusive(4);
        assertEquals(Collections.singletonList(4), adapter.getSelectedPositions());
        // Trace: toggling 2 notifies row 2; toggling 4 first notifies the old row 2 so it redraws
        // unselected, then row 4, giving [2, 2, 4].
        assertEquals(Arrays.asList(2, 2, 4), changed);

        // Toggling the already selected row clears it, leaving no selection at all.
        adapter.toggleSelectionExclusive(4);
        assertEquals(0, adapter.getSelectedCount());
        assertEquals(false, adapter.isSelected(4));
    }

    @Test
    public void resultRowsSelectedAllAtOnceUntickOneByOne() {
        List<Result> results = Arrays.asList(new Result(), new Result());
        ResultAdapter adapter = new ResultAdapter(RuntimeEnvironment.getApplication(), null, results, new School());
        // Selecting both rows one by one, as a select-all would; select adds a row without
        // clearing the others, unlike the exclusive toggle.
        adapter.select(0);
        adapter.select(1);
        // unticking a row's checkbox toggles it
        adapter.toggleSelection(1);
        assertEquals(Collections.singletonList(0), adapter.getSelectedPositions());
        // deselect removes the last remaining row, so the count drops to zero.
        adapter.deselect(0);
        assertEquals(0, adapter.getSelectedCount());
    }
}
