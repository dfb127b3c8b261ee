/*
 * Lets the user view and change reading preferences, saving each change at once through Options
 * instead of on exit. loadViewData reads the stored values into the selected state of paired or
 * grouped buttons, a switch and a font sample. Each click handler clears its group, writes the new
 * value and raises isChanged. Leaving by Back or Up returns RESULT_OK if any handler ran and
 * RESULT_CANCELED otherwise, so the caller knows whether to reload settings.
 */
package com.obviren.erc0127;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.obviren.erc0127.common.Options;

public class MTYReadingOptionAtvy extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView fontSample;
    private ImageButton btnReadViewSmall;
    private ImageButton btnReadViewBig;
    private ImageButton btnReadViewNone;
    private ImageButton btnReadTransOn;
    private ImageButton btnReadTransOff;
    private AppCompatButton btnMale, btnFemale;
    private SwitchCompat btnProximity;

    /**
     * Sample text size in sp, mirroring the "Opt2" option; the font buttons keep it between 12 and
     * 60 when they change it.
     */
    private int fontSize;
    /**
     * Set by every handler, even when the same value is picked again, and read only by
     * onBackPressed to choose the result code.
     */
    private boolean isChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reading_option);

        // Set up the toolbar.
        setSupportActionBar(findViewById(R.id.toolbar));
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fontSample      = findViewById(R.id.font_sample);
        btnReadViewSmall= findViewById(R.id.btn_read_view_small);
        btnReadViewBig  = findViewById(R.id.btn_read_view_big);
        btnReadViewNone = findViewById(R.id.btn_read_view_none);
        btnReadTransOn  = findViewById(R.id.btn_read_trans_on);
        btnReadTransOff = findViewById(R.id.btn_read_trans_off);
        btnMale         = findViewById(R.id.btn_male);
        btnFemale       = findViewById(R.id.btn_female);
        btnProximity    = findViewById(R.id.btn_proximity);

        loadViewData();

        // Listened to only after the stored value is shown, so showing it is not taken as a change.
        btnProximity.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up goes through onBackPressed so it sets the same result code as the hardware Back
            // key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadViewData()
    {
        // Any stored value other than 1, 2 or 3 leaves all three view buttons unselected; a
        // missing value defaults to 1, the small button.
        int option = Options.getInt(this, "Opt21", 1);
        switch(option) {
            case 1: btnReadViewSmall.setSelected(true); break;
            case 2: btnReadViewBig.setSelected(true); break;
            case 3: btnReadViewNone.setSelected(true); break;
        }

        option = Options.getInt(this, "Opt13", 1);
        // Any value other than exactly 1 selects the off button.
        if ( option == 1 )  btnReadTransOn.setSelected(true);
        else                btnReadTransOff.setSelected(true);

        boolean isFemale = Options.getBoolean(this, "IS_WOMAN", false);
        if ( !isFemale )  btnMale.setSelected(true);
        else              btnFemale.setSelected(true);

        boolean proximity = Options.getBoolean(this, "Opt7", true);
        // This runs before onCreate attaches the listener, so loading the stored value does not
        // mark the screen as changed.
        btnProximity.setChecked(proximity);

        fontSize = Options.getInt(this, "Opt2", 22);
        loadSample();
    }
    private void loadSample()
    {
        // SP units make the sample follow the system font scale as well as fontSize.
        fontSample.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String text = String.format("Font size: %d\nExtensive reading, free reading, book flood, or reading for pleasure is a way of language learning, including foreign language learning, through large amounts of reading.", fontSize);
        fontSample.setText(text);
    }
    public void didClickReadView(View v)
    {
        isChanged = true;
        btnReadViewSmall.setSelected(false);
        btnReadViewBig.setSelected(false);
        btnReadViewNone.setSelected(false);
        // The tapped view's tag must be a String holding an integer, or the cast or parse throws;
        // the value goes to both "Opt1" and "Opt21", though only "Opt21" is read back here.
        int value = Integer.parseInt((String)v.getTag());
        Options.setOption(this, value, "Opt1");
        Options.setOption(this, value, "Opt21");
        v.setSelected(true);
    }

    public void didClickReadTrans(View v)
    {
        isChanged = true;
        btnReadTransOn.setSelected(false);
        btnReadTransOff.setSelected(false);
        // Same tag rule as the view buttons; the parsed value is stored as "Opt13", where 1 means
        // on when loaded.
        int value = Integer.parseInt((String)v.getTag());
        Options.setOption(this, value, "Opt13");
        v.setSelected(true);
    }

    public void didClickMale(View v)
    {
        isChanged = true;
        Options.setOption(this, false, "IS_WOMAN");
        btnFemale.setSelected(false);
        btnMale.setSelected(true);
    }
    public void didClickFemale(View v)
    {
        isChanged = true;
        Options.setOption(this, true, "IS_WOMAN");
        btnFemale.setSelected(true);
        btnMale.setSelected(false);
    }

    public void didClickFontUp(View v)
    {
        isChanged = true;
        // Increase by one, capped at 60: 22 becomes 23, while 60 stays 60 but is still saved and
        // marks a change.
        fontSize = Math.min(60, fontSize+1);
        Options.setOption(this, fontSize, "Opt2");
        loadSample();
    }
    public void didClickFontDown(View v)
    {
        isChanged = true;
        // Decrease by one, floored at 12: 13 becomes 12, and 12 stays 12.
        fontSize = Math.max(12, fontSize-1);
        Options.setOption(this, fontSize, "Opt2");
        loadSample();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs only for toggles after onCreate finishes, since the listener is attached after the
        // stored state is shown.
        isChanged = true;

        Options.setOption(this, isChecked, "Opt7");
    }

    @Override
    public void onBackPressed() {
        // finish is called after setResult so the chosen code reaches the caller.
        if ( isChanged ) {
            setResult(RESULT_OK);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
