// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: listens to its query while its lifecycle owner is
// started, keeps the children as the rows and maps each row to the model class.
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements LifecycleEventObserver, ValueEventListener {
    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
        if (options.owner != null)
            options.owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START)
            options.query.addValueEventListener(this);
        else if (event == Lifecycle.Event.ON_STOP)
            options.query.removeEventListener(this);
        else if (event == Lifecycle.Event.ON_DESTROY)
            source.getLifecycle().removeObserver(this);
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        snapshots.clear();
        for (DataSnapshot child : snapshot.getChildren())
            snapshots.add(child);
        // Every change rebuilds all rows and calls notifyDataSetChanged, where FirebaseUI reports
        // single inserts, changes, moves and removals from a child listener.
        notifyDataSetChanged();
        onDataChanged();
    }

    /**
     * A cancelled query is ignored here; FirebaseUI passes the error on to onError.
     */
    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }

    public void onDataChanged() {
    }

    public T getItem(int position) {
        return snapshots.get(position).getValue(options.modelClass);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
