/*
 * Binds SmsItem rows into the R.layout.smsitem view for a RecyclerView. onCreateViewHolder
 * inflates a row and wires its click and long click to the Listener, and onBindViewHolder fills
 * the row from items and the checked map. A checkbox click goes to the Listener first. Then select
 * or deselect stores the box's new state by adapter position, and onBindViewHolder reads it back
 * when the row is rebound.
 */
package adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sysalio.okuloskopsms.R;

import java.util.List;

import models.SmsItem;

/**
 * Outbox rows of one status filter; the status picks the row icon. Checked rows are kept here so
 * rebound rows show the same state.
 */
public class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.ViewHolder> {
    /**
     * Indexed by filterType, so filterType must be 0 to 3, and every row of one adapter gets the
     * same icon.
     */
    private static final int[] STATUS_ICONS = {R.drawable.v_mesaj, R.drawable.v_gonderildi, R.drawable.v_iletildi2, R.drawable.v_hata};
    private final Context context;
    private final ViewHolder.Listener listener;
    private final List<SmsItem> items;
    private final int filterType;
    /**
     * Keyed by adapter position rather than item id, so the marks stay on positions if items
     * changes.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    public SmsAdapter(Context context, ViewHolder.Listener listener, List<SmsItem> items, int filterType) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.filterType = filterType;
    }

    public void select(int position) {
        checked.put(position, true);
    }

    public void deselect(int position) {
        checked.delete(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.smsitem, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SmsItem item = items.get(position);
        // The "no SMS" placeholder has an empty id and is not selectable.
        boolean real = item.getId().length() > 0;
        holder.check.setVisibility(real ? View.VISIBLE : View.INVISIBLE);
        // SparseBooleanArray.get gives false for a position never selected, so fresh rows start
        // unchecked.
        holder.check.setChecked(checked.get(position));
        // The listener settles the check; it is kept here so a rebound row shows it again.
        holder.check.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, so it follows
            // the row if items shift after binding.
            listener.onCheckBoxClicked(v, holder.getAdapterPosition());
            if (((CheckBox) v).isChecked()) select(holder.getAdapterPosition());
            else deselect(holder.getAdapterPosition());
        });
        // The placeholder row shows its name alone; real rows append the recipient numbers.
        holder.name.setText(real ? item.getName() + " " + item.getRecipients() : item.getName());
        holder.text.setText(item.getText());
        // Only filter 3 adds the description after the time.
        holder.date.setText(filterType == 3 ? item.getDate() + " " + item.getDescription() : item.getDate());
        holder.icon.setImageResource(STATUS_ICONS[filterType]);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView name, text, date;
        final ImageView icon;

        public interface Listener {
            void onCheckBoxClicked(View checkBox, int position);

            boolean onItemLongClicked(int position);

            void onItemClicked(int position);
        }

        ViewHolder(View view, Listener listener) {
            super(view);
            check = view.findViewById(R.id.check);
            name = view.findViewById(R.id.txtAlici);
            text = view.findViewById(R.id.txtMesaj);
            date = view.findViewById(R.id.txtTarih);
            icon = view.findViewById(R.id.imgDurum);
            view.setOnClickListener(v -> listener.onItemClicked(getAdapterPosition()));
            view.setOnLongClickListener(v -> listener.onItemLongClicked(getAdapterPosition()));
        }
    }
}
