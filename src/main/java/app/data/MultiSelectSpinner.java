/*
 * Spinner that opens a multi-choice dialog in place of a dropdown. checked holds one flag per
 * entry of items, and subtitles is read with the same indexes. The adapter always holds a single
 * string: the checked names joined with commas, or the default text. setItems must run first,
 * since the other methods read items and checked. The listener gets the internal checked array
 * itself, not a copy.
 */
package app.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sysalio.okuloskopsms.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
    private String defaultText;
    private List<String> items;
    private List<String> subtitles;
    private boolean[] checked;
    private SelectionListener listener;

    public MultiSelectSpinner(Context context) {
        super(context);

    }

    /**
     * Returns 0 before setItems has been called, instead of failing on the null array.
     */
    public int getCheckedCount() {
        if(items==null)
        {
            return 0;
        }
        int c=0;
        for(int i = 0; i < items.size(); i++){
            if(checked[i]){
                c++;
            }
        }
        return c;
    }

    public void setItems(List<String> items, List<String> subtitles, String allText, int preselected, SelectionListener listener) {
        this.items = items;
        this.subtitles =subtitles;
        defaultText = allText;
        this.listener = listener;
        // Any previous selection is dropped, because a new array is created with every flag false.
        checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        ArrayAdapter adapter = new ArrayAdapter(this.getContext(), R.layout.textview_for_spinner,
                new String[]{defaultText});
        setAdapter(adapter);
        // -1 means nothing is preselected. Any other index is checked, and the listener is then
        // called twice: here, and again from onCancel when the array is not empty.
        if(preselected!=-1)
        {
            checked[preselected]=true;
            listener.onItemsSelected(checked);
            onCancel(null);
        }
    }

    public String[] getItemsArray() {
        String[] list = new String[items.size()];
        for(int i = 0; i<items.size();i++)
        {
            list[i] = items.get(i);
        }
        return list;
    }
    /**
     * Names of the checked items, in list order; the result is empty if none is checked.
     */
    public String[] getSelectedAdlar()
    { List<String> selected = new ArrayList<String>(0);
        String[] items2 =  getItemsArray();
        for (int i = 0; i < items2.length; i++) {
            if (checked[i]) {

                selected.add(items.get(i));

            }
        }
        String[] list = new String[selected.size()];
        for(int i=0; i < selected.size();i++)
        {
            list[i] = selected.get(i);
        }
        return list;
    }
    public List<String> getSelectedSubeList() {
        List<String> selected = new ArrayList<String>(0);
        String[] items2 =  getItemsArray();
        for (int i = 0; i < items2.length; i++) {
            if (checked[i]) {

                // Subtitles are read with the item's index, so subtitles must have at least as
                // many entries as items.
                selected.add(subtitles.get(i));

            }
        }
        String[] list = new String[selected.size()];
        for(int i=0; i < selected.size();i++)
        {
            list[i] = selected.get(i);
        }
        return selected;
    }
    public String[] getSelectedSubeler()
    {
        List<String> selected = new ArrayList<String>(0);
        String[] items2 =  getItemsArray();
        for (int i = 0; i < items2.length; i++) {
            if (checked[i]) {

                selected.add(subtitles.get(i));

            }
        }
        // With nothing checked, it returns every item label from getItemsArray, not the subtitles.
        if(selected.size()==0)
        {
            return getItemsArray();
        }
        String[] list = new String[selected.size()];
        for(int i=0; i < selected.size();i++)
        {
            list[i] = selected.get(i);
        }
        return list;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        StringBuffer spinnerBuffer = new StringBuffer();
        // With A and C checked, the buffer is "A, C, " and the trim below gives "A, C"; with
        // nothing checked it is empty, so the default text is shown.
        for(int i=0; i < items.size(); i++) {
            if(checked[i]){
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            }
        }
        String spinnerText = spinnerBuffer.toString();
        if (spinnerText.length() > 2)
            spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        else {
            spinnerText = defaultText;
        }
        ArrayAdapter adapter = new ArrayAdapter(this.getContext(),
                R.layout.textview_for_spinner, new String[]{spinnerText});
        setAdapter(adapter);
        // setItems and setSelected also call this method directly, with a null dialog.
        if(checked.length >0)
            listener.onItemsSelected(checked);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // clicked an item in the dialog
        if (isChecked)
            checked[which] = true;
        else
            checked[which] = false;
    }

    @Override
    public boolean performClick() {
        if(items==null)
        {
            return false;
        }
        // Without setItems the method returns false and no dialog opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        System.out.println("1");
        builder.setTitle(defaultText);
        System.out.println("2");
        // An empty list shows a dialog with only the title and the OK button.
        if(items.size()>0)
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checked,this);

        // OK cancels the dialog, so OK, back and an outside tap all end in onCancel, which
        // refreshes the text.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just close the dialog
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    public void setSelected(int i) {
        // Adds to the existing selection without clearing other checks; an index out of range
        // throws ArrayIndexOutOfBoundsException.
        checked[i]=true;
        listener.onItemsSelected(checked);
        onCancel(null);
    }

    public interface SelectionListener {
        void onItemsSelected(boolean[] checked);
    }
}
