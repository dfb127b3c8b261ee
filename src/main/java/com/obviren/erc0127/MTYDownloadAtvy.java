/*
 * Hosts one download fragment in the container view and closes with RESULT_OK when the fragment
 * reports completion through its delegate callback. On first creation the fragment gets the
 * intent's extras as arguments; after recreation the restored fragment is looked up and given this
 * new activity as its delegate.
 */
package com.obviren.erc0127;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MTYDownloadAtvy extends AppCompatActivity implements MTYDownloadFragment.Delegate {
    private MTYDownloadFragment downloadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        if (savedInstanceState != null) {
            // the system restored the fragment: it reports here
            this.downloadFragment = (MTYDownloadFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            this.downloadFragment.setDelegate(this);
            return;
        }
        this.downloadFragment = new MTYDownloadFragment();
        this.downloadFragment.setArguments(getIntent().getExtras());
        this.downloadFragment.setDelegate(this);
        // Adding only when there is no saved state keeps a second fragment from stacking on the
        // restored one.
        getSupportFragmentManager().beginTransaction().add(R.id.container, this.downloadFragment).commit();
    }

    public void onDownloadComplete() {
        // Reported to the caller once the fragment finishes downloading.
        setResult(RESULT_OK);
        finish();
    }
}
