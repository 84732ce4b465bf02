/*
 * Shows behaviour entries as RecyclerView rows with a name, a score and a type icon. A selection
 * overlay appears only while selection mode is on and SelectableAdapter reports the row as
 * selected. The adapter keeps the caller's list rather than a copy, so removeAt and
 * removePositions shrink that list in place and send the matching removal notices. Each holder
 * gets the adapter's listener and reports taps and long taps with the holder's position at click
 * time.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;

import app.data.SelectableAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BehaviourAdapter extends SelectableAdapter<BehaviourAdapter.BehaviourViewHolder> {
    private BehaviourViewHolder.OnItemClickListener listener;
    /**
     * Held by reference, not copied, so removals here shrink the caller's list too.
     */
    private List<BehaviourEntry> behaviours;
    /**
     * Starts false and is read only in onBindViewHolder. Changing it does not rebind anything, so
     * overlays change as rows are next bound.
     */
    private boolean selectionMode;
    Context context;

    public BehaviourAdapter(Context context, BehaviourViewHolder.OnItemClickListener listener, List<BehaviourEntry> behaviours) {
        this.context = context;
        this.listener = listener;
        this.behaviours = behaviours;
    }

    @Override
    public BehaviourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.behaviour, parent, false);
        return new BehaviourViewHolder(rootView, this.listener);
    }

    /**
     * The position must lie in 0..size-1, or List.remove throws before any notice is sent.
     */
    public void removeAt(int position) {
        behaviours.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Sorts and then empties the given list, so the caller's list is gone afterwards. Each run of
     * consecutive indices is removed with one range notice. Example: [2,7,3,6,5] sorts to
     * [7,6,5,3,2], which gives removeRange(5,3) and then removeRange(2,2).
     */
    public void removePositions(List<Integer> positions) {
        // sort descending so that removing one position does not shift the remaining ones
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Gives descending order, and the subtraction cannot overflow for non-negative
                // indices.
                return rhs - lhs;
            }
        });

        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeAt(positions.get(0));
                positions.remove(0);
            } else {
                // count the run of consecutive positions at the head of the list
                int count = 1;
                // A run continues while each next value is exactly one below the previous. A
                // duplicate ends the run and is removed again on a later pass, taking whichever
                // item has moved into that index.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeAt(positions.get(0));
                } else {
                    // The run's last entry is its lowest index, which is where the removed block
                    // starts.
                    removeRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return behaviours.size();
    }

    @Override
    public void onBindViewHolder(BehaviourViewHolder holder, int position) {
        BehaviourEntry behaviour = behaviours.get(position);
        int tur = behaviour.getTur();
        String davranisadi = behaviour.getDavranisadi();
        String puan = behaviour.getPuan() + "";
        holder.key = behaviour.getKey();

        holder.titleText.setText(davranisadi);
        holder.scoreText.setText(puan);

        // Types other than 1 and -1 set no icon, so a recycled holder keeps the icon from its
        // earlier row.
        if (tur == 1) {
            // getIdentifier looks the drawable up by name at runtime and yields 0 when none
            // exists.
            int resId = context.getResources().getIdentifier(
                    "v_olumlu", "drawable", context.getPackageName());
            holder.iconImage.setImageResource(resId);
        } else if (tur == -1) {
            int resId = context.getResources().getIdentifier(
                    "v_olumsuz", "drawable", context.getPackageName());
            holder.iconImage.setImageResource(resId);
        }

        holder.selectedOverlay.setVisibility(isSelected(position) && selectionMode ? View.VISIBLE : View.GONE);
    }

    public BehaviourEntry getBehaviour(int index) {
        return behaviours.get(index);
    }

    /**
     * Removing at the same index each time works because each removal shifts the next item down.
     * Start 5 with count 3 removes the items first found at 5, 6 and 7.
     */
    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            behaviours.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void setSelectionMode(boolean paramSelectionMode) {
        this.selectionMode = paramSelectionMode;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every row reuses the behaviour layout.
        return 1;
    }

    // create a custom view holder to hold the views
    public static class BehaviourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final View rootView;
        private static final String TAG = BehaviourViewHolder.class.getSimpleName();
        public final TextView titleText;
        public final TextView scoreText;
        ImageView iconImage;
        public String key;
        View selectedOverlay;
        private OnItemClickListener listener;

        public BehaviourViewHolder(View view, OnItemClickListener plistener) {
            super(view);
            this.rootView = view;
            this.selectedOverlay = view.findViewById(R.id.selected_overlay);
            this.titleText = (TextView) view.findViewById(R.id.txtad);
            this.scoreText = (TextView) view.findViewById(R.id.txtilk);
            this.iconImage = (ImageView) view.findViewById(R.id.img);
            this.listener = plistener;

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // getPosition is read at click time, so the listener gets the row's current
                // position.
                listener.onItemClick(getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (this.listener != null) {
                // The listener's result decides whether the long press is consumed; with no
                // listener it is not.
                return listener.onItemLongClick(getPosition());
            }
            return false;
        }

        public interface OnItemClickListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }
}
