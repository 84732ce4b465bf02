/*
 * Keeps one ProgressDialog per activity, built on the first showProgress and reused afterwards.
 */
package base;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.sysalio.okuloskopsms.R;

/**
 * The app's activities extend this. It shows one "please wait" dialog while a screen loads.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progress;

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the back key does not close it; hideProgress does.
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void hideProgress() {
        // Does nothing when showProgress was never called.
        if (progress != null) progress.dismiss();
    }
}
