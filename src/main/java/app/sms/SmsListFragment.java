/*
 * Shows the stored SMS messages of one school from a local database, filtered by a type chosen in
 * the action bar dropdown, and lets the user select, edit, delete and send them. loadMessages
 * fills messages from a database query, and refreshList then sizes the parallel selected array
 * from it and builds a new adapter, so the two must run in that order. Checkbox taps toggle
 * selected and open or close a contextual action mode whose items send, delete, select all or
 * edit. Sending checks permissions, then SmsSenderTask sends one recipient at a time, and its
 * broadcast receivers advance to the next recipient and record sent, failed and delivered states.
 */
package app.sms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gc.materialdesign.views.ButtonFloat;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import app.data.FirebaseHelper;
import app.data.MessageDatabaseHelper;

import adapters.SmsAdapter;

import models.SmsItem;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsListFragment extends Fragment implements ActionBar.OnNavigationListener, SmsAdapter.ViewHolder.Listener {

    /**
     * Both permissions are checked and requested together under request code 1001, the same code
     * sendSelected is annotated with.
     */
    private static String[] SMS_PERMISSIONS = new String[]{
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    AppCompatActivity activity;
    MessageDatabaseHelper database;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Indexes here match adapter positions and the indexes of selected.
     */
    List<SmsItem> messages;
    SmsAdapter adapter;
    RecyclerView recyclerView;
    ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    int sendCount = 0;
    int failCount = 0;
    /**
     * Holds the dropdown position 0 to 3 and is passed to the query as a string; the send task
     * builds recipients only when it is 0.
     */
    int filterType = 0;
    /**
     * Held as Object and cast to ActionMode at each use; null means no action mode is open.
     */
    protected Object actionMode;
    /**
     * One flag per entry of messages; refreshList replaces it with a new all-false array unless
     * selectAll is set.
     */
    public boolean[] selected;
    private int totalCount;
    /**
     * When true, the next refreshList keeps the current selected array instead of reallocating it,
     * and then resets this flag.
     */
    private boolean selectAll = false;
    private ProgressDialog progressDialog;
    public int selectedPosition = -1;

    /**
     * Contextual menu shown while at least one message is checked; onCheckBoxClicked starts it and
     * stores the result in actionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater();

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.smsmenu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.gonder:

                    for (int i = 0; i < selected.length; i++) {
                        Log.d("SMSGonder", "onActionItemClicked");
                    }
                    // Goes through the permission check; the mode stays open, so the selection
                    // remains until a refresh finishes it.
                    sendSelected();

                    return true;

                case R.id.sil:


                    // Deletion asks for confirmation first; nothing is deleted if the dialog is
                    // cancelled.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setMessage(getString(R.string.are_you_sure));
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.delete));
                    builder.setIcon(R.drawable.v_sil);


                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // deleteSelected reloads the list, and finishing the mode then runs
                            // onDestroyActionMode, which clears every selection flag.
                            deleteSelected();
                            mode.finish();

                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;

                // Toggles between all and none: with 5 messages and 2 checked, 2 < 5 selects all
                // five and sets the title to "5"; pressing again finds 5 not below 5, clears them
                // and closes the mode.
                case R.id.hepsi:

                    int size;
                    if (filterType == 0) {
                        size = messages.size();
                    } else {
                        size = messages.size();
                    }
                    if (countSelected() < size) {
                        for (int i = 0; i < size; i++) {
                            adapter.select(i);
                            selected[i] = true;
                        }
                        // Keeps the filled array from being replaced by the next refreshList.
                        selectAll = true;
                        mode.setTitle(countSelected() + "");
                    } else {
                        for (int i = 0; i < size; i++) {
                            adapter.deselect(i);
                            selected[i] = false;
                        }
                        selectAll = false;
                        mode.finish();
                    }
                    adapter.notifyDataSetChanged();
                    for (int k = 0; k < selected.length; k++) {
                    }
                    return true;

                case R.id.duzenle:

                    // refreshList runs before the dialog opens and, when it replaces selected with
                    // a new all-false array, later indexes are no longer seen as selected, so one
                    // edit dialog opens.
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            refreshList();
                            showEditDialog(i);
                            mode.finish();
                        }
                    }
                    return true;

                // Any other item sends the selection and closes the mode; returning false reports
                // the item as not handled.
                default:

                    sendSelected();

                    mode.finish();

                    refreshList();

                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedPosition = -1;
            for (int i = 0; i < messages.size(); i++) {
                adapter.deselect(i);
                selected[i] = false;
            }
            selectAll = false;
            adapter.notifyDataSetChanged();

            refreshList();
        }
    };
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    Teacher user;
    School school;
    FirebaseHelper helper;

    public SmsListFragment() {
    }

    /**
     * The first refreshList reads school.key through loadMessages, so school must be set
     * before the view is created. Both are also kept in the arguments, from which onCreate reads
     * them back when the system rebuilds the fragment with the empty constructor.
     */
    public SmsListFragment(Teacher user, School school) {
        this.user = user;
        this.school = school;
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelable("credentials", school);
        setArguments(args);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        switch (itemPosition) {
            case 0:
                filterType = 0;
                selectedIds.clear();
                loadMessages(filterType);
                refreshList();
                break;
            case 1:
                filterType = 1;
                selectedIds.clear();
                loadMessages(filterType);
                refreshList();
                break;
            case 2:
                filterType = 2;
                selectedIds.clear();
                loadMessages(filterType);
                refreshList();
                break;
            case 3:
                filterType = 3;
                selectedIds.clear();
                loadMessages(filterType);
                refreshList();
                break;
            case 4:

                // Unlike the btnTamam button, this transaction is not added to the back stack.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.My_Container_1_ID,
                        new SmsSelectionFragment(user, school, null));

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();

                break;


        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run, which clears the menu while this fragment is shown.
        setHasOptionsMenu(true);
        if (school == null && getArguments() != null) {
            user = getArguments().getParcelable("user");
            school = getArguments().getParcelable("credentials");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sms2, container, false);


        // A failure to open or copy the database shows a toast and the method goes on building the
        // view.
        try {
            database = new MessageDatabaseHelper(getActivity());
            database.copyDatabaseIfMissing();

        } catch (Exception e) {

            Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }

        prefs = getActivity().getSharedPreferences("myPrefs", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        database.close();


        recyclerView = v.findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        progressDialog = new ProgressDialog(getActivity());


        ButtonFloat btnTamam = v.findViewById(R.id.btnTamam);


        // Set up the dropdown list navigation in the action bar.
        activity = (AppCompatActivity) getActivity();

        // The entries of R.array.sms2listmenu map in order to the positions handled in
        // onNavigationItemSelected.
        ArrayAdapter<CharSequence> navigationAdapter = ArrayAdapter.createFromResource(
                activity.getSupportActionBar().getThemedContext(),
                R.array.sms2listmenu,
                R.layout.support_simple_spinner_dropdown_item);

        navigationAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        activity.getSupportActionBar().setListNavigationCallbacks(navigationAdapter, this);


        // Finishes any open action mode first, so the selection is cleared, then opens
        // SmsSelectionFragment with a back stack entry so Back returns here.
        btnTamam.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (actionMode != null) {
                    ((ActionMode) actionMode).finish();
                }

                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.My_Container_1_ID,
                        new SmsSelectionFragment(user, school, null));

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });


        helper = new FirebaseHelper(school);

        // Loads the current filter before refreshList, which sizes selected from messages.
        loadMessages(filterType);
        refreshList();
        return v;
    }

    @Override
    public void onDestroy() {
        // The receivers are registered on the activity, so without this they would keep receiving
        // reports after the fragment is destroyed.
        if (sentReceiver != null) getActivity().unregisterReceiver(sentReceiver);
        if (deliveredReceiver != null) getActivity().unregisterReceiver(deliveredReceiver);
        sentReceiver = null;
        deliveredReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the title and list navigation each time the fragment resumes, for example after
        // returning from SmsSelectionFragment through the back stack.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.messages);
            actionBar.setSubtitle(null);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }
    }

    /**
     * Copies the flags into a list so the task works from a fixed snapshot, since refreshList
     * replaces selected while the task is sending.
     */
    private void startSendTask() {
        Log.d("SMSGonder", "gonder");

        List<Boolean> selection = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            selection.add(selected[i]);
            Log.d("SMSGonder", "" + selected[i]);
        }
        Log.d("SMSGonder", "" + selected.length);

        SmsSenderTask sendTask = new SmsSenderTask(getActivity(), selection);
        sendTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions calls the method annotated with the matching request code when the
        // permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Without the permissions it requests them with code 1001; on a grant EasyPermissions calls
     * this method again, which then starts the task.
     */
    @AfterPermissionGranted(1001)
    public void sendSelected() {
        if (EasyPermissions.hasPermissions(getActivity(), SMS_PERMISSIONS)) {
            startSendTask();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.sms_permission)
                    , 1001, SMS_PERMISSIONS);
        }
    }


    /**
     * Replaces `messages` with a new list for the given filter type and the school in
     * `school.key`. On a null or empty cursor it adds a single placeholder item instead, so
     * the list is never empty. When detached it uses "----", since getString needs an attached
     * fragment.
     */
    public void loadMessages(int type) {
        messages = new ArrayList<SmsItem>();
        Cursor cursor = null;
        // The type is passed as a string, for example filter 2 becomes "2", together with the
        // school key, so school must not be null.
        cursor = database.queryMessages("sms", "" + type, school.key);

        if (cursor == null || cursor.getCount() == 0) {

            messages.add(new SmsItem("", getActivity() == null ? "----" : getString(R.string.no_sms), "", "", "0",
                    "0", "", ""));
            return;
        } else {
            while (cursor.moveToNext()) {

                // Columns are looked up by name for each row, so the query must return all eight
                // of these columns.
                int id = cursor.getInt(cursor.getColumnIndex("MesajId"));
                String alici = cursor.getString(cursor.getColumnIndex("MesajAlici"));
                String adres = cursor.getString(cursor.getColumnIndex("MesajAdres"));
                String mesaj = cursor.getString(cursor.getColumnIndex("MesajMetin"));
                String adet = cursor.getString(cursor.getColumnIndex("MesajAdet"));
                String tarih2 = cursor.getString(cursor.getColumnIndex("MesajTarih2"));
                String durum = cursor.getString(cursor.getColumnIndex("MesajDurum"));
                String aciklama = cursor.getString(cursor.getColumnIndex("MesajAciklama"));

                // A null second date becomes an empty string before it reaches SmsItem.
                if (tarih2 == null) tarih2 = "";

                messages.add(new SmsItem(id + "", alici, adres, mesaj, adet, tarih2, durum, aciklama));
            }
            cursor.close();
        }
    }

    /**
     * Finishes any open action mode and clears the selection, then builds a new adapter over the
     * current messages on each call. Exceptions are logged and leave the previous adapter in
     * place.
     */
    public void refreshList() {

        if (actionMode != null) {
            ((ActionMode) actionMode).finish();
            for (int k = 0; k < messages.size(); k++) {
                selected[k] = false;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        try {

            if (filterType == 0) {

                // After a select-all the existing filled array is kept once; selectAll is reset
                // below, so the following call reallocates.
                if (!selectAll) {
                    // holds true for each selected message
                    selected = new boolean[messages.size()];
                    totalCount = messages.size();

                }

                // init the adapter and give him some params
                adapter = new SmsAdapter(getActivity(), this, messages, filterType);


                recyclerView.setAdapter(adapter);

                selectAll = false;

            } else {

                if (!selectAll) {
                    // holds true for each selected message
                    selected = new boolean[messages.size()];
                    totalCount = messages.size();

                }

                // init the adapter and give him some params
                adapter = new SmsAdapter(getActivity(), this, messages, filterType);

                recyclerView.setAdapter(adapter);

                selectAll = false;
            }
        } catch (Exception exc) {
            Log.e("SMSGonder", "refreshList", exc);
        }
    }

    /**
     * Opens a dialog with the message's recipients as its title and its text in an editable field.
     * Save writes the text, Cancel does nothing, and Delete opens the confirmation through
     * DeleteClickListener with the same position.
     */
    public void showEditDialog(final int position) {
        final EditText input;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(messages.get(position).getRecipients());


        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(getActivity());
        input.setText(messages.get(position).getText());

        layout.addView(input);

        builder.setView(layout);

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The trimmed text must be longer than one character: "a" is ignored and the
                // dialog simply closes, while "ok" is saved and the list is reloaded.
                if (input.getText().toString().trim().length() > 1) {
                    updateMessage(messages.get(position).getId(), input.getText().toString());
                    loadMessages(filterType);
                    refreshList();
                }
            }
        });
        builder.setNeutralButton(getString(R.string.delete), new DeleteClickListener(this, position));
        builder.show();
    }

    /**
     * Each of these helpers converts the id to a string and passes it to the database helper.
     */
    public void deleteMessage(String id) {
        database.markDeleted(id + "");
    }

    public void updateMessage(String id, String text) {
        database.updateMessage(id, text, text);
    }

    public void markSent(int id) {
        database.markSent(id + "");
    }

    /**
     * Used for both sending and delivery failures with a description text.
     */
    public void updateStatus(int id, String desc) {
        database.markFailed(id + "", desc);
    }

    /**
     * Called on a successful delivery report.
     */
    public void markDelivered(int id) {
        database.markDelivered(id + "");
    }

    /**
     * Counts over the whole array on each call, so it reflects the state right after any toggle.
     */
    public int countSelected() {
        int count = 0;
        for (boolean select : selected) {
            if (select) count++;
        }
        return count;
    }

    /**
     * Deletes every checked message by id, and only then reloads, so indexes into messages stay
     * valid throughout the loop.
     */
    private void deleteSelected() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                deleteMessage(filterType == 0 ? messages.get(i).getId() : messages.get(i).getId());
            }
        }
        loadMessages(filterType);
        refreshList();
    }

    @Override
    public void onCheckBoxClicked(View v, int position) {

        CheckBox chkSelected = (CheckBox) v;

        if (selected[position]) {
            chkSelected.setChecked(false);
            selected[position] = false;
        } else {
            chkSelected.setChecked(true);
            selected[position] = true;
        }

        System.out.println("thumnailselection[position]: " + selected[position]);

        if (countSelected() == 0) {
            if (actionMode != null) {
                ((ActionMode) actionMode).finish();
            }
        } else {
            if (actionMode == null) {

                actionMode = activity.startSupportActionMode(actionModeCallback);

            }
        }

        if (actionMode != null) {
            ((ActionMode) actionMode).setTitle(countSelected() + "");
        }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        return false;
    }

    @Override
    public void onItemClicked(int position) {
        showEditDialog(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every options item while this fragment is shown.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item is reported as handled without any action.
        item.getItemId();
        return true;
    }

    /**
     * Sends the selected messages one recipient at a time. doInBackground builds the recipient
     * list and sends only the first; each later send starts from the sent receiver through
     * sendNext once all parts of the current message have reported. recipientIndex, partCount,
     * sentCount and partFailed are shared between sendSms and that receiver.
     */
    class SmsSenderTask extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        private Context context;
        /**
         * Each entry holds a message id, a phone number and a body; a message with comma-separated
         * recipients gives one entry per valid number.
         */
        ArrayList<HashMap<String, String>> recipients;
        String sentAction = "SMS_SENT";
        String deliveredAction = "SMS_DELIVERED";
        /**
         * sentCount counts the sent reports for the current message only, while deliveredCount
         * counts delivery reports across the whole run.
         */
        private int sentCount, deliveredCount;
        private int recipientIndex;
        private int partCount;
        private boolean partFailed;
        /**
         * Set by the dialog's cancel button; sendNext stops before the next recipient, but the
         * message already handed to SmsManager still goes out.
         */
        boolean cancelled = false;
        List<Boolean> selection;

        public SmsSenderTask(Context context, List<Boolean> selection) {
            this.context = context;
            this.selection = selection;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setMessage(getString(R.string.sending_sms));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled = true;
                            SmsSenderTask.this.dialog.dismiss();
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            for (int i = 0; i < selection.size(); i++) {
                Log.d("SMSGonder", "thumbnailsselection.length: " + selection.size());
            }

            recipients = new ArrayList<>();
            for (int i = 0; i < selection.size(); i++) {
                Log.d("SMSGonder", "thumbnailsselection.i: " + String.valueOf(selection.get(i)));
                if (selection.get(i)) {
                    // Selected messages add recipients only under filter 0; under other filters
                    // the list stays empty and nothing is sent.
                    if (filterType == 0) {
                        String id = String.valueOf(messages.get(i).getId());
                        String recipient = String.valueOf(messages.get(i).getRecipients());
                        String body = String.valueOf(messages.get(i).getText());

                        // A comma counts as a separator only after the first character: "555,556"
                        // becomes two candidates, while ",555" is tested whole as one number.
                        if (recipient.indexOf(",") > 0) {
                            String[] array = recipient.split(",");
                            for (String em : array) {
                                // Parts that do not match Patterns.PHONE are dropped without
                                // notice.
                                if (Patterns.PHONE.matcher(em).matches()) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("id", id);
                                    item.put("adres", em);
                                    item.put("mesaj", body);
                                    recipients.add(item);
                                }
                            }
                        } else {
                            if (Patterns.PHONE.matcher(recipient).matches()) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                item.put("id", id);
                                item.put("adres", recipient);
                                item.put("mesaj", body);
                                recipients.add(item);
                            }
                        }
                    }

                }
            }

            // Registered before the first send so its first reports cannot arrive unheard.
            registerStatusReceivers();

            recipientIndex = 0;
            deliveredCount = 0;

            // Only the first recipient is sent here; with no valid recipient nothing is sent.
            if (recipients.size() > 0) {
                String id = recipients.get(recipientIndex).get("id");
                String adres = recipients.get(recipientIndex).get("adres");
                String mesaj = recipients.get(recipientIndex).get("mesaj");

                // Passes the label, the 1-based position and the total, so the first of four
                // recipients publishes "1" and "4".
                publishProgress(
                        getString(R.string.sending_sms),
                        String.valueOf(recipientIndex + 1),
                        String.valueOf(recipients.size() + ""));
                sendSms(id, adres, mesaj);

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // For "1" and "4" this gives 1 / 4 * 100 = 25 percent and the label "1/4".
            int currentProgress = (int) ((float) Integer.valueOf(values[1]) / Integer
                    .valueOf(values[2]) * 100f);
            dialog.setMessage(values[0]);
            dialog.setProgress(currentProgress);
            dialog.setProgressNumberFormat(values[1] + "/" + values[2]);
        }

        @Override
        protected void onPostExecute(String result) {

        }

        /**
         * Both receivers are registered on the activity under the SMS_SENT and SMS_DELIVERED
         * actions that sendSms puts into its intents.
         */
        private void registerStatusReceivers() {
            // The receivers of an earlier send are released first, so each report is handled once.
            if (sentReceiver != null) SmsListFragment.this.getActivity().unregisterReceiver(sentReceiver);
            if (deliveredReceiver != null) SmsListFragment.this.getActivity().unregisterReceiver(deliveredReceiver);
            SmsListFragment.this.getActivity().registerReceiver(sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The id comes from the "mesajid" extra set in sendSms; -1 if it is absent.
                    int id = intent.getIntExtra("mesajid", -1);
                    System.out.println("id2" + id);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:

                            // Counts the reports for the parts of the current message, failed ones
                            // too. A 3-part message advances only on its third report.
                            sentCount++;

                            // a message counts as sent once all of its parts are sent
                            if (sentCount == partCount) {

                                // The message is marked sent only if none of its parts failed;
                                // then the list is reloaded and the next recipient is sent.
                                recipientIndex++;
                                if (!partFailed) markSent(id);
                                loadMessages(filterType);
                                refreshList();
                                sendNext();

                            }


                            break;
                        // An error on any part records the message as failed. Like RESULT_OK, it
                        // advances to the next recipient only once every part has reported.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            partFailed = true;
                            // Each failing part records the failure again, so a message with two
                            // failing parts is updated twice.
                            updateStatus(id, "Mesaj Gönderilemedi");
                            // With partCount 2, the first failure gives 1 < 2 and waits; the
                            // second gives 2 and moves on to the next recipient.
                            if (++sentCount < partCount) break;
                            recipientIndex++;
                            loadMessages(filterType);
                            refreshList();
                            sendNext();

                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            partFailed = true;
                            updateStatus(id, "Mesaj Gönderilemedi");
                            if (++sentCount < partCount) break;
                            recipientIndex++;

                            loadMessages(filterType);
                            refreshList();
                            sendNext();

                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            partFailed = true;
                            updateStatus(id, "Mesaj Gönderilemedi");
                            if (++sentCount < partCount) break;
                            recipientIndex++;

                            loadMessages(filterType);
                            refreshList();
                            sendNext();

                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            partFailed = true;
                            updateStatus(id, "Mesaj Gönderilemedi");
                            if (++sentCount < partCount) break;
                            recipientIndex++;

                            loadMessages(filterType);
                            refreshList();
                            sendNext();

                            break;
                        // Reports with any other result code are not counted, so they do not move
                        // the run toward the next recipient.
                        default:
                            break;
                    }
                }
            }, new IntentFilter(sentAction));

            // The same delivery intent is attached to every part, so deliveredCount counts part
            // reports, not recipients.
            SmsListFragment.this.getActivity().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int id = intent.getIntExtra("mesajid", -1);
                    System.out.println("id2" + id);
                    switch (getResultCode()) {

                        case Activity.RESULT_OK:

                            // With 4 recipients the dialog is dismissed once the fourth delivery
                            // report arrives.
                            deliveredCount++;
                            // Progress is published only when no recipients are left to send, that
                            // is, while the delivery dialog from sendNext is shown. After the
                            // first report it shows deliveredCount + 1, for example "2/4".
                            if (!hasMoreRecipients()) {
                                publishProgress(
                                        getOuter().isAdded() ? getString(R.string.delivering_sms)
                                                : ".....",
                                        String.valueOf(deliveredCount + 1),
                                        String.valueOf(recipients.size() + ""));
                            }
                            if (deliveredCount >= recipients.size()) {
                                // Dismisses whichever dialog the field holds at that moment.
                                dialog.dismiss();
                            }

                            markDelivered(id);
                            loadMessages(filterType);
                            refreshList();

                            break;
                        // A cancelled delivery report also counts toward completion, but stores a
                        // failure description instead of marking the message delivered.
                        case Activity.RESULT_CANCELED:
                            deliveredCount++;
                            if (!hasMoreRecipients()) {
                                publishProgress(
                                        getOuter().isAdded() ? getString(R.string.delivering_sms)
                                                : ".....",
                                        String.valueOf(deliveredCount + 1),
                                        String.valueOf(recipients.size() + ""));
                            }
                            if (deliveredCount >= recipients.size()) {
                                dialog.dismiss();
                            }

                            updateStatus(id, "İletilemedi");
                            loadMessages(filterType);
                            refreshList();
                            break;
                    }
                }
            }, new IntentFilter(deliveredAction));

        }

        /**
         * Runs from the sent receiver after a recipient's last report. It sends the next
         * recipient, or when none are left, it reloads the list and replaces the sending dialog
         * with a delivery dialog.
         */
        private void sendNext() {

            if (hasMoreRecipients()) {
                // The sending dialog was already dismissed by the cancel button, and no delivery
                // dialog is created on this path.
                if (cancelled)
                    return;
                String id = recipients.get(recipientIndex).get("id");
                String adres = recipients.get(recipientIndex).get("adres");
                String mesaj = recipients.get(recipientIndex).get("mesaj");

                publishProgress(
                        getString(R.string.sending_sms),
                        String.valueOf(recipientIndex + 1),
                        String.valueOf(recipients.size() + ""));
                sendSms(id, adres, mesaj);
            } else {
                loadMessages(filterType);
                refreshList();
                // All done
                dialog.dismiss();
                dialog = null;
                // The new delivery dialog is stored in the same field, so the delivery receiver
                // dismisses this one after enough reports arrive.
                dialog = new ProgressDialog(context);
                dialog.setMessage(getString(R.string.delivering_sms));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(false);
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.hide),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Hide only dismisses the dialog; the receivers stay registered
                                // and keep recording delivery reports.
                                SmsSenderTask.this.dialog.dismiss();
                            }
                        });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

        }

        /**
         * Splits the body into parts, records how many there are, and attaches one sent intent and
         * one delivery intent to each part.
         */
        private void sendSms(String id, String adres, String msg) {

            Log.d("SMSGonder", "sendSMS2");

            SmsManager smsmanager = SmsManager.getDefault();
            ArrayList<String> parts = smsmanager.divideMessage(msg);
            partCount = parts.size();
            Log.d("SMSGonder", "Message Count: " + partCount);
            ArrayList<PendingIntent> sentintentarray = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveryintentarray = new ArrayList<PendingIntent>();

            // The message id is both the request code and the "mesajid" extra, so messages with
            // different ids get separate PendingIntents; the id must parse as an integer.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent("SMS_SENT").putExtra("mesajid", Integer.valueOf(id)), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent("SMS_DELIVERED").putExtra("mesajid", Integer.valueOf(id)), 0);

            for (int j = 0; j < partCount; j++) {

                sentintentarray.add(sentPI);
                deliveryintentarray.add(deliveredPI);
            }
            // Reset before sending so the receiver counts the reports of this message from zero.
            sentCount = 0;
            partFailed = false;
            // A null service center address means the default one is used.
            smsmanager.sendMultipartTextMessage(adres, null,
                    parts, sentintentarray,
                    deliveryintentarray);
        }


        private boolean hasMoreRecipients() {
            // True while recipientIndex still points inside the recipient list.
            return !(recipientIndex >= recipients.size());
        }

        /**
         * Gives the receivers a direct reference to the fragment, which they use to check isAdded
         * before calling getString.
         */
        final SmsListFragment getOuter() {
            return SmsListFragment.this;
        }
    }
}
