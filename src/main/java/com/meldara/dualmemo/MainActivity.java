/*
 * Hosts the memo screens in one fragment container and loads an ad into the banner. MainFragment
 * is added once under the tag "MAIN_FRAGMENT", and the text, record and play screens are added on
 * top of it. Back presses and the two removal callbacks each end by asking MainFragment to reload
 * its list from the database.
 */
package com.meldara.dualmemo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements TextFragment.OnTextFragmentRemovedListener,RecordFragment
        .OnRecordFragmentRemovedListener{


    private MainFragment mainFragment;

    /**
     * Each of the three overlay screens is asked to remove itself, so they bypass the default back
     * handling; any other fragment goes to the default handling. The list is reloaded in every
     * case.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof TextFragment) {
            ((TextFragment) fragment).requestFragmentRemoval();
        } else if (fragment instanceof RecordFragment) {
            ((RecordFragment) fragment).requestFragmentRemoval();
        } else if (fragment instanceof PlayFragment) {
            ((PlayFragment) fragment).requestFragmentRemoval();
        } else
        super.onBackPressed();

        mainFragment.showItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // A recreated activity gets its list back from the fragment manager.
        if (savedInstanceState == null) {
            showMain();
        } else {
            // The tag must match the one used in showMain, because this lookup is the only way
            // mainFragment is set after the activity is recreated.
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
        }
    }

    private void showMain(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mainFragment = MainFragment.newInstance();
        fragmentTransaction.add(R.id.fragment_container, mainFragment, "MAIN_FRAGMENT").commit();
    }

    /**
     * Reloads the list so that changes made in the text screen appear once that screen is removed.
     */
    @Override
    public void onTextFragmentRemoved() {
       mainFragment.showItems();

    }

    /**
     * Reloads the list so that a new recording appears once the record screen is removed.
     */
    @Override
    public void onRecordFragmentRemoved() {
     mainFragment.showItems();

    }
}
