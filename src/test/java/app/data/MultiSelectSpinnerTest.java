/*
 * Exercises MultiSelectSpinner's dialog of checkable items: how checks made in the dialog become
 * the spinner's text, its selected label and key arrays, and calls to its listener. Each test
 * builds a spinner with three labels, three keys matched to them by index, a placeholder text and
 * an optional preselected index. It records a copy of every array passed to the listener in calls.
 * Tests confirm either through the dialog's positive button or by calling onCancel directly, and
 * both lead to a listener call.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectSpinnerTest {
    /**
     * Cloning freezes each call's state, so later checks cannot change an earlier entry even if
     * the spinner passes the same array again.
     */
    private final List<boolean[]> calls = new ArrayList<>();

    private MultiSelectSpinner spinner(int all) {
        MultiSelectSpinner spinner = new MultiSelectSpinner(Robolectric.setupActivity(Activity.class));
        // Labels and keys pair up by position; an all value of -1 preselects nothing, while an
        // index such as 1 checks that item at once.
        spinner.setItems(Arrays.asList("Matematik", "Fizik", "Kimya"), Arrays.asList("k1", "k2", "k3"),
                "Ders seçiniz", all, checked -> calls.add(checked.clone()));
        return spinner;
    }

    @Test
    public void dialogChoicesSetTextAndLists() {
        MultiSelectSpinner spinner = spinner(-1);
        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Items are checked out of order, 2 then 0, yet the text and arrays below come out in list
        // order.
        shadowOf(dialog).clickOnItem(2);
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checked labels are joined with a comma and a space.
        assertEquals("Matematik, Kimya", spinner.getSelectedItem());
        assertEquals(2, spinner.getCheckedCount());
        assertArrayEquals(new String[]{"Matematik", "Kimya"}, spinner.getSelectedAdlar());
        assertArrayEquals(new String[]{"k1", "k3"}, spinner.getSelectedSubeler());
        assertEquals(1, calls.size());
        assertArrayEquals(new boolean[]{true, false, true}, calls.get(0));
    }

    @Test
    public void nothingCheckedShowsDefaultTextAndAllLabels() {
        MultiSelectSpinner spinner = spinner(-1);
        spinner.onCancel(null);

        assertEquals("Ders seçiniz", spinner.getSelectedItem());
        assertEquals(0, spinner.getSelectedAdlar().length);
        // With nothing checked, getSelectedSubeler returns all three labels rather than keys,
        // while getSelectedAdlar is empty.
        assertArrayEquals(new String[]{"Matematik", "Fizik", "Kimya"}, spinner.getSelectedSubeler());
        // new boolean[3] is all false: cancelling with nothing checked still reports the unchecked
        // state once.
        assertArrayEquals(new boolean[3], calls.get(0));
    }

    @Test
    public void preselectionChecksItemAndShowsIt() {
        MultiSelectSpinner spinner = spinner(1);

        assertEquals("Fizik", spinner.getSelectedItem());
        assertArrayEquals(new String[]{"k2"}, spinner.getSelectedSubeler());
        // Preselecting index 1 has already produced two listener calls before any dialog is
        // opened.
        assertEquals(2, calls.size());
    }
}
