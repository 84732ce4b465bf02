/*
 * Binds behaviour message records to rows showing the student's name and photo, the behaviour
 * text, an optional description, the date and lesson, and icons for behaviour type, notification
 * pin and SMS status. Checked state is kept in three places: the record's secili flag, a boolean
 * array sized at construction, and SelectableAdapter's selection. The row checkbox updates all
 * three and then calls the RecordListener. Photos come from Firebase Storage through Glide, keyed
 * by school and student schoolid. Drawable ids are resolved by name once in the constructor and
 * reused on every bind, and row taps and long taps go through RecordViewHolder to the same
 * listener.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.School;

import app.data.GlideApi;
import app.data.SelectableAdapter;

import java.util.List;

public class RecordAdapter extends SelectableAdapter<RecordAdapter.RecordViewHolder> {
    Context context;
    School school;
    /**
     * One Storage instance per adapter, used to build each row's photo reference.
     */
    FirebaseStorage storage = FirebaseStorage.getInstance();
    private List<BehaviourMessage> records;
    private RecordViewHolder.RecordListener listener;
    /**
     * Has one slot per record present at construction. A record added later has no slot, and
     * indexing it throws ArrayIndexOutOfBoundsException in select, deselect and toggleSelection2.
     */
    private boolean[] selected;
    /**
     * Resolved by name in the constructor so binds skip repeated lookups. An id is 0 when no
     * drawable has that name.
     */
    private int okIconId, wrongIconId, messageIconId, sendingIconId, sentIconId, noPhoneIconId,
            errorIconId, bulkIconId;

    public RecordAdapter(School school, Context context,
                         RecordViewHolder.RecordListener listener, List<BehaviourMessage> records) {
        super();
        this.listener = listener;
        this.context = context;
        this.school = school;
        this.records = records;
        this.selected = new boolean[records.size()];


        okIconId = context.getResources().getIdentifier(
                "v_olumlu", "drawable", this.context.getPackageName());
        wrongIconId = context.getResources().getIdentifier(
                "v_olumsuz", "drawable", this.context.getPackageName());
        messageIconId = context.getResources().getIdentifier(
                "v_mesaj", "drawable", this.context.getPackageName());
        sentIconId = context.getResources().getIdentifier(
                "v_iletildi2", "drawable", this.context.getPackageName());
        noPhoneIconId = context.getResources().getIdentifier(
                "v_telefonyok", "drawable", this.context.getPackageName());
        errorIconId = context.getResources().getIdentifier(
                "v_hata", "drawable", this.context.getPackageName());
        sendingIconId = context.getResources().getIdentifier(
                "v_gonderildi", "drawable", this.context.getPackageName());
        bulkIconId = context.getResources().getIdentifier(
                "v_bulk", "drawable", this.context.getPackageName());

    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Sets the record flag and the array slot but not SelectableAdapter's state, and sends no
     * change notice. The checkbox shows the new state only when the row is next bound.
     */
    public void select(int pos) {
        records.get(pos).setSecili(true);
        selected[pos] = true;
    }

    public void deselect(int pos) {
        records.get(pos).setSecili(false);
        selected[pos] = false;
    }

    @Override
    public void onBindViewHolder(final RecordViewHolder holder, final int position) {
        BehaviourMessage record = this.records.get(position);
        // Concatenation with "" turns the id into the string key.
        holder.key = record.getId() + "";

        holder.behaviourText.setText(this.records.get(position).toString());
        holder.dateText.setText(this.records.get(position).HumanFriendlyDate(false));
        holder.lessonText.setText(this.records.get(position).getLessonName());
        // A record without a student shows an empty name instead of throwing.
        holder.studentNameText.setText(this.records.get(position).ogrenci == null ? "" : this.records.get(position).ogrenci.name);
        int resId = context.getResources().getIdentifier(
                "v_vesika", "drawable", context.getPackageName());
        holder.photoImage.setImageResource(resId);

        // detach the listener so that restoring the checked state does not fire it
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(this.records.get(position).isSecili());

        // isEmpty treats both null and "" as no description. Hiding the view keeps a recycled row
        // from showing an old description.
        if (!TextUtils.isEmpty(record.desc)) {
            holder.descText.setVisibility(View.VISIBLE);
            holder.descText.setText(record.desc);
        } else {
            holder.descText.setVisibility(View.GONE);
        }

        // The callback keeps the position from this bind. Both toggles flip rather than set, so
        // the array and SelectableAdapter match isChecked only if they matched the box before the
        // change. select and deselect move the array without touching SelectableAdapter, which can
        // split the two.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                records.get(position).setSecili(isChecked);
                toggleSelection2(position);
                toggleSelection(position);
                // Unlike the click handlers, this call has no null check, so the adapter needs a
                // non-null listener before any box is changed.
                holder.listener.onSelectionChanged(buttonView, position);
            }
        });


        // Records without a student load no photo and keep the v_vesika set above; the pin,
        // behaviour and sms icons below are set for them too. For the photo school must also be
        // set, since its key builds the photo path images/students-school/<key>/<schoolid>.
        if (record.ogrenci != null) {
            //get reference to the stored image object
            StorageReference imageRef = storage.getReferenceFromUrl("gs://app-bucket.example")
                    .child("images/students-school")
                    .child(school.key)
                    .child(record.ogrenci.schoolid + "");
            // Logs the reference path at warning level on every bind of a row that has a student.
            Log.w("RecordAdapter", imageRef.toString());

            //use glide to asynchronously loads and displays the image in the ImageView
            RequestOptions options = new RequestOptions()
                    .transform(new RoundedCorners(16));

            // The signature built from lastModified gives a changed photo a new cache key, so an
            // older cached image is not reused. RESOURCE caches the rounded result; v_vesika shows
            // while loading and v_vesikahata on failure.
            GlideApi.with(this.context)
                    .load(imageRef)
                    .apply(options)
                    .signature(new ObjectKey(record.ogrenci.lastModified + ""))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.v_vesika)
                    .error(R.drawable.v_vesikahata)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.photoImage);

            holder.photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }


        // INVISIBLE, unlike GONE, keeps the pin's space in the layout.
        if (records.get(position).ntfStatus == 0)
            holder.pinIcon.setVisibility(View.INVISIBLE);
        else
            holder.pinIcon.setVisibility(View.VISIBLE);

        // Any type other than 1, including 0, gets the negative icon.
        if (records.get(position).getTur() == 1)
            holder.behaviourIcon.setImageResource(okIconId);
        else
            holder.behaviourIcon.setImageResource(wrongIconId);

        // Status 0 shows the bulk icon when refNo is positive, else the message icon. Status 1
        // shows sending, 2 and 4 show sent, and 3 shows error. Any other value sets nothing, so a
        // recycled row keeps its previous icon. Example: status 0 with refNo 12 shows bulk.
        if (records.get(position).smsStatus == 0)
            holder.smsStatusIcon.setImageResource(records.get(position).refNo > 0 ? bulkIconId : messageIconId);
        if (records.get(position).smsStatus == 1) {
            holder.smsStatusIcon.setImageResource(sendingIconId);
        }
        if (records.get(position).smsStatus == 2) {
            holder.smsStatusIcon.setImageResource(sentIconId);
        }
        if (records.get(position).smsStatus == 3) {
            holder.smsStatusIcon.setImageResource(errorIconId);
        }
        if (records.get(position).smsStatus == 4) {
            holder.smsStatusIcon.setImageResource(sentIconId);
        }

        // Runs last, so a null mobile, or one shorter than 3 characters, overrides every status
        // icon. The null tests come first so length is never called on null; a record without a
        // student keeps its status icon.
        if (records.get(position).ogrenci != null && (records.get(position).ogrenci.mobile == null ||
                records.get(position).ogrenci.mobile.length() < 3)
                )
            holder.smsStatusIcon.setImageResource(noPhoneIconId);
    }

    /**
     * Flips only the array slot; the checkbox callback pairs it with toggleSelection.
     */
    public void toggleSelection2(int pos) {
        selected[pos] = !selected[pos];
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.record, parent, false);
        return new RecordViewHolder(rootView, this.listener);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so all rows use the record layout.
        return 1;
    }

    // create a custom view holder to hold the views
    public static class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private static final String TAG = RecordViewHolder.class.getSimpleName();
        public final View rootView;
        protected TextView studentNameText;
        protected TextView behaviourText;
        protected TextView descText;
        protected TextView dateText;
        protected TextView lessonText;
        protected ImageView smsStatusIcon;
        protected ImageView photoImage;
        protected ImageView behaviourIcon;
        protected ImageView pinIcon;
        /**
         * Set to the record id on each bind.
         */
        public String key;
        protected CheckBox checkBox;
        /**
         * Shared by row clicks and by the checkbox callback in onBindViewHolder.
         */
        private RecordListener listener;
        private CompoundButton.OnCheckedChangeListener defaultListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        };

        public RecordViewHolder(View rootView, RecordListener plistener) {
            super(rootView);
            this.rootView = rootView;
            this.checkBox = (CheckBox) rootView.findViewById(R.id.check);
            this.studentNameText = (TextView) rootView.findViewById(R.id.txtOgrenci);
            this.behaviourText = (TextView) rootView.findViewById(R.id.txtDavranis);
            this.descText = (TextView) rootView.findViewById(R.id.txtDesc);
            this.dateText = (TextView) rootView.findViewById(R.id.txtTarih);
            this.smsStatusIcon = (ImageView) rootView.findViewById(R.id.imgmesaj);
            this.photoImage = (ImageView) rootView.findViewById(R.id.imgOgrenci);
            this.behaviourIcon = (ImageView) rootView.findViewById(R.id.imgDavranis);
            this.pinIcon = (ImageView) rootView.findViewById(R.id.imgpekiyi);
            this.lessonText = (TextView) rootView.findViewById(R.id.txtDers);
            this.listener = plistener;

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // The position is read at click time, so it stays current after earlier rows are
                // removed.
                listener.onItemClick(getPosition());
            }
        }


        @Override
        public boolean onLongClick(View v) {
            if (this.listener != null) {
                // The listener decides whether the long press is consumed; without one it is not.
                return listener.onItemLongClick(getPosition());
            }
            return false;
        }

        /**
         * onSelectionChanged comes from the checkbox with the bind-time position. onItemClick and
         * onItemLongClick come from the row with the position at click time.
         */
        public interface RecordListener {
            void onSelectionChanged(View view, int position);

            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }
}
