package com.obviren.erc0127;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The reader's page list: one row per page ("n 페이지 : a ~ b" from the "idxStrings" extra).
 * Choosing a row returns RESULT_OK with "idx", the zero-based page index.
 */
public class SentenceIdxListAtvy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> idxStrings = getIntent().getStringArrayListExtra("idxStrings");
        if (idxStrings == null) {
            idxStrings = new ArrayList<>();
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, idxStrings));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("idx", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(listView);
    }
}
