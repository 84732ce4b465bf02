package app.data;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only selected positions are stored, each mapped to true. Unselecting deletes the key, so size
 * always equals the selected count.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    // Selection primitives
    private SparseBooleanArray selectedPositions;


    public SelectableAdapter() {
        selectedPositions = new SparseBooleanArray();

    }

    /**
     * Toggle the selection status of the item at a given position, clearing all other selections
     *
     * @param position Position of the item to toggle the selection status for
     */
    public void toggleSelectionExclusive(int position) {
        // The snapshot is taken before clearing, so every previously selected row still gets a
        // change notification.
        List<Integer> selectedpos = getSelectedPositions();
        // Tapping the one selected row clears the selection; tapping any other row makes it the
        // only selection.
        if(selectedPositions.get(position,false))
        {
            selectedPositions.clear();
            Iterator<Integer> iterator = selectedpos.iterator();
            while (iterator.hasNext()) {
                notifyItemChanged(iterator.next());
            }
            selectedPositions.delete(position);

        }else{
            selectedPositions.clear();
            Iterator<Integer> iterator = selectedpos.iterator();
            while (iterator.hasNext()) {
                notifyItemChanged(iterator.next());
            }
            selectedPositions.put(position, true);

        }
        // The tapped row is notified in both branches, even if it was already notified above.
        notifyItemChanged(position);
    }

    /**
     * Clear the selection status for all items
     */
    public void clearSelections() {
        // Snapshot first, because after clear() the old positions could no longer be read.
        List<Integer> selection = getSelectedPositions();
        selectedPositions.clear();
        Iterator<Integer> iterator = selection.iterator();
        while (iterator.hasNext()) {
            notifyItemChanged(iterator.next());
        }
    }

    /**
     * Count the selected items
     *
     * @return Selected items count
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Return the selected items
     *
     * @return List of selected items ids
     */
    public List<Integer> getSelectedPositions() {

        // Keys come out in ascending position order.
        List<Integer> items = new ArrayList<Integer>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {

            items.add(selectedPositions.keyAt(i));

        }

        return items;
    }

    /**
     * Indicates if the item at position position is selected
     *
     * @param position Position of the item to check
     * @return true if the item is selected, false otherwise
     */
    public boolean isSelected(final int position) {

        // Builds the full list on every call, so the cost grows with the selected count.
        return getSelectedPositions().contains(position);
    }

    /**
     * Toggle the selection status of the item at a given position
     *
     * @param position Position of the item to toggle the selection status for
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false))
            selectedPositions.delete(position);
        else
            selectedPositions.put(position, true);
        notifyItemChanged(position);
    }

}
