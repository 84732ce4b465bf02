/*
 * Hosts the app's single fragment container and the static state other screens share: the
 * analytics instance they log through and the masking switch read by maskIfEnabled. On a first
 * creation with no "fragment" extra it adds the front fragment; later screens, such as
 * ResultsFragment, replace the container content and push onto the back stack. Whenever the back
 * stack changes, the fragment now in the container has onResume called again. Startup also sets
 * remote config defaults, fetches remote values and then runs the update check, whose callback is
 * onUpdateRequired.
 */
package com.sysalio.okuloskopsms;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.data.FirebaseHelper;
import app.data.UpdateChecker;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends base.BaseActivity
        implements UpdateChecker.UpdateListener, DialogInterface.OnClickListener {

    /**
     * Static, so once the first onCreate sets it, it stays true for the life of the process and
     * later instances skip that branch.
     */
    static boolean analyticsInitialized = false;

    /**
     * Static and shared by every caller of maskIfEnabled; false leaves text unmasked.
     */
    public static boolean maskSensitive = false;
    /**
     * Assigned on every onCreate and read statically elsewhere, for example by
     * AddExamClickListener when an exam is saved, so it is null until this activity has been
     * created once.
     */
    public static FirebaseAnalytics analytics;
    FirebaseHelper dataLoader;
    public static String apiBaseUrl = "http://api.smsvitrini.com/json_api/";
    String smsSender = "";
    String smsNumber = "";
    String smsText = "";
    String apiKey = "";
    String userToken = "";

    public FragmentManager fragmentManager;
    String schoolName = "";
    boolean loggedIn = false;
    String selectedExam = "";

    /**
     * Returns the input unchanged unless maskSensitive is on, in which case it returns maskText's
     * form, trailing space included.
     */
    public static String maskIfEnabled(String s) {
        if (MainActivity.maskSensitive) {
            return maskText(s);
        } else return s;
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW; the new-task flag starts that app in its
     * own task rather than on top of this activity.
     */
    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    // Keeps the first letter of every word and replaces the rest with '*'.
    public static String maskText(String name){
        // Example: "ab cde" splits into two words and gives "a* c** "; a single word such as "abc"
        // gives "a** ". Runs of spaces produce empty words, which the multi-word branch skips.
        // Every kept word ends with one space, the last one included.
        StringBuilder masked = new StringBuilder();
        String[] splitted = name.split(" ");
        if (splitted.length > 1) {
            for (String word : splitted) {
                if (word.length() > 0) {
                    masked.append(word.charAt(0));
                    for (int k = 1; k < word.length(); k++) {
                        masked.append("*");
                    }
                    masked.append(" ");
                }
            }
        } else {
            masked.append(name.charAt(0));
            for (int k = 1; k < name.length(); k++) {
                masked.append("*");
            }
            masked.append(" ");
        }
        return masked.toString();
    }

    @Override
    public void onUpdateRequired(String url, String message, boolean isCancelable) {
        // isCancelable decides what the negative button says and whether it only closes the dialog
        // or also finishes the activity; the update button always opens the link and finishes.
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded);
        alertBuilder.setTitle(R.string.new_version_avaliable);
        // setCancelable(false) stops Back and outside taps from dismissing the dialog, so the user
        // leaves it through one of the two buttons.
        MaterialAlertDialogBuilder dialogBuilder = alertBuilder.setCancelable(false).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isCancelable) {
                    dialog.dismiss();
                } else {
                    finish();
                }
            }
        }).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUrl(url);
                finish();
            }
        });
        dialogBuilder.setNegativeButton(isCancelable ? R.string.rate_later : R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isCancelable) {
                    dialog.dismiss();
                } else {
                    finish();
                }
            }
        }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mainactivity);
        ActionBar ab;
        // These process-wide system properties map the POI XML stream factory keys to Aalto StAX
        // classes; every creation sets them again to the same values.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        ab = getSupportActionBar();
        ab.setIcon(R.mipmap.icon);
        Intent intent = getIntent(); // gets the previously created intent
        // The extra defaults to 0. Only 0 adds the front fragment here, and any other value adds
        // no fragment in this method. A recreated activity (saved state present) gets its
        // fragments back from the fragment manager, so none is added then either.
        int main_fragment_type = intent.getIntExtra("fragment", 0);
        fragmentManager = getSupportFragmentManager();
        // After any push or pop, calls onResume on whichever fragment now sits in the container. A
        // fragment returned to by Back, such as mExamsFragment, therefore sets its action bar
        // title and subtitle again.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                fragmentManager.findFragmentById(R.id.My_Container_1_ID).onResume();
            }
        });
        // Begun every time but committed only in the front-fragment branch below.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        analytics = FirebaseAnalytics.getInstance(this);
        if (!analyticsInitialized) {
            analyticsInitialized = true;
        }
        dataLoader = new FirebaseHelper();
        dataLoader.syncServerTime();
        if (main_fragment_type == 0 && savedInstanceState == null) {
            front.FrontFragment fragmentFront = new front.FrontFragment();
            fragmentTransaction.add(R.id.My_Container_1_ID, fragmentFront, "Frag_Top_tag");
            // Commits without throwing even if the activity state was already saved; the add may
            // then be missing after a restore.
            fragmentTransaction.commitAllowingStateLoss();
        }

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A one-second minimum fetch interval sends nearly every fetchAndActivate to the server
        // instead of using cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // These defaults answer every key until fetched values are activated, and keep answering
        // when the fetch fails.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("force_update_required", false);
        defaultConfigMap.put("exam_bank_enabled", false);
        defaultConfigMap.put("force_update_current_version", "2.3.2");
        defaultConfigMap.put("sms_api_link", "http://api.smsvitrini.com/json_api/");
        defaultConfigMap.put("next_version", "2.3.2");
        defaultConfigMap.put("apk_folder_link", "https://downloads.example/app.apk");
        defaultConfigMap.put("force_update_store_url", "https://downloads.example/app.apk");
        defaultConfigMap.put("avaliable_years", "2021-2022,2022-2023");
        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfigMap);
        // The listener is tied to this activity, so it is dropped if the activity stops first.
        // Both outcomes reach the update check; a failure only adds the offline toast before it.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.offline), Toast.LENGTH_SHORT).show();
                        }
                        UpdateChecker.builder(MainActivity.this).setListener(MainActivity.this).buildAndCheck();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
