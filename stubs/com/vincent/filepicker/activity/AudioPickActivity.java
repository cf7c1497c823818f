// Stand-in for the MultiType-FilePicker library (com.vincent.filepicker, not served by any registry):
// the audio picker screen. It lists the audio in MediaStore, newest first, in a plain multiple-choice
// ListView built in code, and returns the checked files as an ArrayList<AudioFile> under
// "ResultPickAudio" with RESULT_OK; at most "MaxNumber" (default 9) can be checked. Back returns no
// data. The "IsNeedRecorder" extra is not read (no recorder entry).
package com.vincent.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.vincent.filepicker.filter.entity.AudioFile;

import java.util.ArrayList;

public class AudioPickActivity extends Activity {
    public static final String MAX_NUMBER = "MaxNumber";
    public static final String RESULT_PICK_AUDIO = "ResultPickAudio";

    private final ArrayList<String> paths = new ArrayList<>();
    private int maxNumber;
    private ListView listView;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxNumber = getIntent().getIntExtra(MAX_NUMBER, 9);

        ArrayList<String> titles = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                titles.add(cursor.getString(1));
            }
            cursor.close();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        confirm = new Button(this);
        root.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > maxNumber) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(AudioPickActivity.this, "最多只能选" + maxNumber + "个", Toast.LENGTH_SHORT).show();
                }
                updateConfirm();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<AudioFile> selected = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        AudioFile file = new AudioFile();
                        file.setPath(paths.get(i));
                        selected.add(file);
                    }
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra(RESULT_PICK_AUDIO, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        updateConfirm();
    }

    private void updateConfirm() {
        int count = listView.getCheckedItemCount();
        confirm.setEnabled(count > 0);
        confirm.setText("确定(" + count + "/" + maxNumber + ")");
    }
}
