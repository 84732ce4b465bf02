/*
 * Lets a user write one SMS text, fills in placeholders for each selected student contact, and
 * stores one row per phone number in a local message database before showing the message list.
 * Saved templates are a JSON array under the key "sablonlar" in default shared preferences, read
 * by loadTemplates and written by saveTemplates. The last sent text, the last spinner index and a
 * default template live in the "myPrefs" file instead. The spinner listener, the send button and
 * the delete button all read or change templateList and templateArray, and the delete button
 * rebuilds the array and the adapter after each removal.
 */
package app.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.data.FirebaseHelper;
import app.data.MessageDatabaseHelper;

import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import app.model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsComposeFragment extends Fragment {
    EditText messageText;
    Button sendButton, chooseButton;
    School school;
    Teacher teacher;
    /**
     * Only entries with isStudent() true and getSelected() equal to 1 are counted and messaged.
     * The same list is handed unchanged to SmsSelectionFragment.
     */
    List<Contact> contacts;
    FirebaseHelper sender;
    /**
     * Passed unchanged to SmsSelectionFragment by the choose button; nothing else here reads it.
     */
    List<Student> recipients;
    /**
     * The editable template list that is written back to preferences. templateArray is a snapshot
     * of it in the same order, and spinner positions index that array.
     */
    ArrayList<String> templateList;
    String[] templateArray;

    public SmsComposeFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView reads contacts, school, teacher and recipients, and these fields are only set
     * here. onCreate keeps the fragment, and so them, when the activity is recreated.
     */
    public SmsComposeFragment(Teacher teacher, School school, List<Contact> contacts, List<Student> recipients) {
        this.teacher = teacher;
        this.school = school;
        this.contacts = contacts;
        this.recipients = recipients;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Returns the templates stored as a JSON array string under key, with optString turning each
     * element into text. A missing key gives an empty list. A string that is not a JSON array is
     * printed and also gives an empty list, because the JSONArray constructor throws before any
     * element is added.
     */
    public static ArrayList<String> loadTemplates(Context context, String key) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final String json = pref.getString(key, null);
            ArrayList<String> templates = new ArrayList<String>();
            if (json != null) {
                try {
                    JSONArray a = new JSONArray(json);
                    for (int i = 0; i < a.length(); i++) {
                        templates.add(a.optString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return templates;
        }

    /**
     * Stores the whole list as one JSON array string, so the list a, b becomes ["a","b"]. An empty
     * list stores null, which SharedPreferences treats as removing the key, so the next
     * loadTemplates returns an empty list. commit() writes synchronously on the calling thread,
     * which here is the UI thread.
     */
    public static void saveTemplates(Context context, String key, ArrayList<String> templates) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            JSONArray a = new JSONArray();
            for (int i = 0; i < templates.size(); i++) {
                a.put(templates.get(i));
            }
            if (!templates.isEmpty()) {
                editor.putString(key, a.toString());
            } else {
                editor.putString(key, null);
            }
            editor.commit();
        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.smscompose, container, false);
        this.sendButton = view.findViewById(R.id.btnsms);
        this.chooseButton = view.findViewById(R.id.btnchoose);
        ImageButton delButton = view.findViewById(R.id.btnsablonsil);
        this.messageText = view.findViewById(R.id.txtmsg);
        Spinner spinner = view.findViewById(R.id.sablonlar);

        // Uses the same filter as the send loop, isStudent() true and getSelected() equal to 1, so the count shown
        // on both buttons matches the rows queued.
        int numOfRecipients =0;
        for (Contact contact:this.contacts){
            if (contact.isStudent() && contact.getSelected() == 1){
                numOfRecipients++;
            }
        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
        // The default template is the stored deepLink string, or the sms_parent_template resource
        // when none is stored. It is also the fallback for sonsms, and sonsablon falls back to the
        // first spinner entry.
        String sablon1 = sharedPreferences.getString("deepLink",getString(R.string.sms_parent_template));
        String sonsms = sharedPreferences.getString("sonsms",sablon1);
        int sonsablon = sharedPreferences.getInt("sonsablon",0);
        this.templateList = loadTemplates(getActivity(),"sablonlar");
        // Seeding ensures at least one template, so index 0 always exists and the delete handler
        // can keep it. Saving straight afterwards makes the seed persist.
        if(templateList.size()==0) templateList.add(sablon1);
        this.templateArray = new String[templateList.size()];
        // toArray fills the presized array and returns it, so templateArray matches templateList
        // in both length and order.
        this.templateArray = templateList.toArray(templateArray);
        SmsComposeFragment.saveTemplates(getActivity(),"sablonlar", this.templateList);
        if (this.templateArray.length>0){
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    this.getActivity(), R.layout.support_simple_spinner_dropdown_item, this.templateArray);

            spinner.setAdapter(spinnerArrayAdapter);
            // Restores the index that was last picked in the spinner or last appended by the send
            // button.
            spinner.setSelection(sonsablon);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // position indexes templateArray, so the array must be rebuilt whenever the adapter is
                // replaced.
                messageText.setText(templateArray[position]);
                // Saving the index here lets the next onCreateView restore it through sonsablon.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("sonsablon", position);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.sender = new FirebaseHelper(school);
        this.messageText.setText(sonsms);
        // Both labels embed the count, so 3 selected students give a label ending in "(3)" and one
        // ending in "->3".
        chooseButton.setText(getString(R.string.change_selection)+"("+numOfRecipients+")");
        sendButton.setText(getString(R.string.create)+"->"+numOfRecipients);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The raw text, before placeholders are filled in, is saved as sonsms and compared
                // against the templates.
                String message = messageText.getText().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sonsms", message);
                editor.commit();
                // A text that is not already a template is appended, and its index, size minus 1,
                // becomes the remembered selection.
                boolean isNew = true;
                for (int s=0;s<templateArray.length;s++){
                    // The comparison is exact, so a text that differs from a template only in case
                    // or spacing counts as new.
                    if (templateArray[s].equals(message)){
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    templateList.add(message);
                    SmsComposeFragment.saveTemplates(getActivity(),"sablonlar", templateList);
                    editor.putInt("sonsablon", templateList.size()-1);
                    editor.commit();
                }
                MessageDatabaseHelper db = null;
                try {
                    // This one helper instance is used for every row inserted by this send.
                    db = new MessageDatabaseHelper(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placeholders are expanded per contact: #i becomes getPhotoId(), #p becomes getPassword(), #n
                // becomes getName(). For example, "Hi #n" with getName() of "X" becomes "Hi X".
                for (int i=0;i<contacts.size();i++){
                    if (contacts.get(i).isStudent() && contacts.get(i).getSelected() == 1 ){
                        // Concatenating with an empty string turns getPhotoId() into text. replace
                        // swaps every occurrence, and the swaps run in the order #i, #p, #n, so
                        // text inserted by an earlier swap is searched by the later ones.
                        String txt = message.replace("#i", contacts.get(i).getPhotoId()+"") ;
                        txt = txt.replace("#p", contacts.get(i).getPassword());
                        String gonderilen = contacts.get(i).getName();
                        txt = txt.replace("#n", gonderilen);
                        System.out.println(contacts.get(i).getMobile() + "-"+txt);
                        String mobiles = String.valueOf(contacts.get(i).getMobile());
                        // A comma-separated getMobile() yields one row per number. A comma only at index 0
                        // does not count, so that string is stored as a single number.
                        if (mobiles.indexOf(",")>0){
                            // Each number gets its own row with the same text and contact name, so
                            // 111,222 gives one row for 111 and one for 222. The parts are not
                            // trimmed, so a space after a comma stays part of the number.
                            String[] arrMobiles = mobiles.split(",");
                            for(String tel:arrMobiles){
                                // Each row records the kind "sms", the contact name, the number,
                                // the expanded text twice, the literal "0" and school.key.
                                db.insertMessage("sms", gonderilen,tel, txt,"0", txt, school.key);
                            }
                        }else{
                            db.insertMessage("sms", gonderilen,mobiles, txt,"0", txt, school.key);
                        }
                    }
                }
                // This handler only stores rows. It then replaces this fragment with
                // SmsListFragment for the same teacher and school, in the same container.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.My_Container_1_ID, new SmsListFragment(teacher,school));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });
        chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Opens the selection screen with the same teacher, school and both lists, in the
                // container this fragment occupies.
                ft.replace(R.id.My_Container_1_ID, new SmsSelectionFragment(teacher, school, recipients, contacts));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });
        delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int pos = spinner.getSelectedItemPosition();
                // Index 0, the seeded first template, is never deleted. A position of -1, meaning
                // nothing is selected, also returns here.
                if (pos<=0) return;
                templateList.remove(pos);
                templateArray = new String[templateList.size()];
                templateArray = templateList.toArray(templateArray);
                SmsComposeFragment.saveTemplates(getActivity(),"sablonlar", templateList);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                        getActivity(), R.layout.support_simple_spinner_dropdown_item, templateArray);
                spinner.setAdapter(spinnerArrayAdapter);
                // The selection moves back one entry. For example, deleting index 2 of a, b, c
                // leaves a, b and selects b at index 1. Since pos is at least 1, pos-1 is always a
                // valid index.
                spinner.setSelection(pos-1);
            }});
        return view;
    }

}
