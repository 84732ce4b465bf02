/*
 * Binds results to rows showing "schoolid - name", the answers, the point string, the student
 * photo, a pin and an SMS status icon, with a checkbox on each row. Checked state lives on each
 * Result, in a boolean array and in SelectableAdapter. select and deselect set the first two and
 * toggle SelectableAdapter only when it disagrees, while the checkbox callback flips the last two.
 * Taps on the photo, the SMS icon and the row reach different ResultListener methods. Photos come
 * from Firebase Storage through Glide, and drawable ids are looked up by name on each bind.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.School;

import app.data.GlideApi;
import app.data.SelectableAdapter;

import java.util.List;

import com.bumptech.glide.request.RequestOptions;

public class ResultAdapter extends SelectableAdapter<ResultAdapter.ResultViewHolder> {
    /**
     * One Storage instance per adapter, used to build photo references.
     */
    FirebaseStorage storage = FirebaseStorage.getInstance();
    Context context;
    /**
     * Called directly by the photo and SMS icon click handlers, and passed to each holder for row
     * clicks and the checkbox.
     */
    private ResultViewHolder.ResultListener listener;
    private List<Result> results;
    private boolean[] selected;
    School school;

    public ResultAdapter(Context context,
                         ResultViewHolder.ResultListener listener,
                         List<Result> results, School school) {
        super();
        this.context = context;
        this.listener = listener;
        this.results = results;
        this.school = school;
        // Sized once from the starting result count. Positions at or past it throw
        // ArrayIndexOutOfBoundsException in select, deselect and toggleSelected.
        this.selected = new boolean[results.size()];
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Repeat calls are harmless: toggleSelection runs only while isSelected is false, so
     * SelectableAdapter ends up selected either way. No change notice is sent, so the row redraws
     * on its next bind.
     */
    public void select(int pos) {
        results.get(pos).setSelected(true);
        selected[pos] = true;
        if (!isSelected(pos)) toggleSelection(pos);
    }

    /**
     * Mirrors select: it toggles only while isSelected is still true, so a repeated call leaves
     * the row deselected.
     */
    public void deselect(int pos) {
        results.get(pos).setSelected(false);
        selected[pos] = false;
        if (isSelected(pos)) toggleSelection(pos);
    }

    @Override
    public void onBindViewHolder(final ResultViewHolder holder, final int position) {
        Result result = this.results.get(position);
        holder.key = result.id + "";
        // Every Result needs a non-null student, since its fields are read here without a check. A
        // schoolid of 12 gives text starting "12 - ".
        holder.nameText.setText(this.results.get(position).student.schoolid + " - " + this.results.get(position).student.name);
        holder.resultText.setText(this.results.get(position).getAnswers());
        holder.pointText.setText(this.results.get(position).getPointString());
        int resId = context.getResources().getIdentifier(
                "v_vesika", "drawable", context.getPackageName());
        holder.photoImage.setImageResource(resId);

        // A photo request is made for every row. CenterCrop runs before RoundedCorners, so the
        // image fills the view before its corners are cut. The lastModified signature gives an
        // updated photo a fresh cache key, and RESOURCE caches the transformed image.
        StorageReference imageRef = storage.getReferenceFromUrl("gs://app-bucket.example")
                .child("images/students-school")
                .child(school.key)
                .child(result.student.schoolid + "");


//use glide to asynchronously loads and displays the image in the ImageView
        RequestOptions options = new RequestOptions()
                .transform(new CenterCrop(), new RoundedCorners(16));

        // The photo path is images/students-school/<school.key>/<schoolid>, so school and
        // its key must be set.
        GlideApi.with(this.context)
                .load(imageRef)
                .apply(options)
                .signature(new com.bumptech.glide.signature.ObjectKey(result.student.lastModified + ""))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.v_vesika)
                .error(R.drawable.v_vesikahata)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(holder.photoImage);

        // photoImage is the imgOgrenci view showing the student photo, and tapping it reports
        // onResultClick. smsStatusIcon is the imgmesaj view holding the sms status icon, and it
        // reports onItemSelect. Both use this bind's position and ignore the returned boolean.
        holder.photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResultClick(position);
            }
        });

        holder.smsStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelect(position);
            }
        });

        // detach the listener so that restoring the checked state does not fire it
        holder.checkBox.setOnCheckedChangeListener(null);
        // Restores the box from the Result's own flag, not from the array or SelectableAdapter.
        holder.checkBox.setChecked(this.results.get(position).isSelected());

        // Keeps this bind's position. Both toggles flip rather than set, so the array and
        // SelectableAdapter follow isChecked only if they matched the box before the tap.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                results.get(position).setSelected(isChecked);
                toggleSelected(position);
                toggleSelection(position);
                // listener2 is the ResultListener given when the holder was created, and it is
                // called here without a null check.
                holder.listener2.onSelectionChanged(buttonView, position);
            }
        });


        // Looked up again on every bind; each id is 0 if no drawable has that name.
        int messageIconId = context.getResources().getIdentifier(
                "v_mesaj", "drawable", context.getPackageName());
        int sentIconId = context.getResources().getIdentifier(
                "v_iletildi2", "drawable", context.getPackageName());
        int noPhoneIconId = context.getResources().getIdentifier(
                "v_telefonyok", "drawable", context.getPackageName());
        int errorIconId = context.getResources().getIdentifier(
                "v_hata", "drawable", context.getPackageName());
        int bulkIconId = context.getResources().getIdentifier(
                "v_bulk", "drawable", context.getPackageName());
        int sendingIconId = context.getResources().getIdentifier(
                "v_gonderildi", "drawable", context.getPackageName());

        // INVISIBLE, unlike GONE, keeps the pin's space in the layout.
        if (results.get(position).ntfStatus == 0)
            holder.pinIcon.setVisibility(View.INVISIBLE);
        else
            holder.pinIcon.setVisibility(View.VISIBLE);

        // Status 0 shows bulk when refNo is positive, else message. Status 1 shows sending, 2
        // sent, 3 error and 4 the bulk icon. Other values set nothing, leaving the recycled row's
        // old icon.
        if (results.get(position).smsStatus == 0)
            holder.smsStatusIcon.setImageResource(results.get(position).refNo > 0 ? bulkIconId : messageIconId);
        if (results.get(position).smsStatus == 1) {
            holder.smsStatusIcon.setImageResource(sendingIconId);
        }
        if (results.get(position).smsStatus == 2) {
            holder.smsStatusIcon.setImageResource(sentIconId);
        }
        if (results.get(position).smsStatus == 3) {
            holder.smsStatusIcon.setImageResource(errorIconId);
        }
        if (results.get(position).smsStatus == 4) {
            holder.smsStatusIcon.setImageResource(bulkIconId);
        }

        // Checked last, so a null mobile, or one under 3 characters, shows the no-phone icon over
        // any status. The null test runs first, so length is never called on null.
        if (results.get(position).student.mobile == null ||
                results.get(position).student.mobile.length() < 3
                )
            holder.smsStatusIcon.setImageResource(noPhoneIconId);


    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sonucitem, parent, false);
        return new ResultViewHolder(rootView, this.listener);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Flips only the array slot; the checkbox callback pairs it with toggleSelection.
     */
    public void toggleSelected(int pos) {
        selected[pos] = !selected[pos];
    }

    // create a custom view holder to hold the views
    public static class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private static final String TAG = ResultViewHolder.class.getSimpleName();
        public final View rootView;
        protected CheckBox checkBox;
        protected TextView pointText;
        protected TextView nameText;
        protected TextView resultText;
        protected ImageView smsStatusIcon;
        protected ImageView photoImage;
        protected ImageView pinIcon;
        /**
         * Set to the result id on each bind.
         */
        public String key;
        private ResultListener listener2;
        private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        };

        public ResultViewHolder(View rootView, ResultListener plistener) {
            super(rootView);
            this.rootView = rootView;
            this.checkBox = (CheckBox) rootView.findViewById(R.id.check);
            this.pointText = (TextView) rootView.findViewById(R.id.txtpuan);
            this.nameText = (TextView) rootView.findViewById(R.id.txtOgrenci);
            this.resultText = (TextView) rootView.findViewById(R.id.txtSonuc);
            this.smsStatusIcon = (ImageView) rootView.findViewById(R.id.imgmesaj);
            this.photoImage = (ImageView) rootView.findViewById(R.id.imgOgrenci);
            this.pinIcon = (ImageView) rootView.findViewById(R.id.imgpekiyi);
            this.listener2 = plistener;

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, unlike the photo and SMS icon handlers, which
            // keep the bind-time position.
            if (this.listener2 != null) {
                listener2.onItemClick(getPosition());
            }
        }


        @Override
        public boolean onLongClick(View v) {
            if (this.listener2 != null) {
                return listener2.onItemLongClick(getPosition());
            }
            return false;
        }

        /**
         * onSelectionChanged comes from the checkbox, onItemSelect from the SMS icon and
         * onResultClick from the photo. onItemClick and onItemLongClick come from the row itself.
         */
        public interface ResultListener {
            void onSelectionChanged(View view, int position);

            boolean onItemSelect(int position);

            boolean onResultClick(int position);

            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }
}
