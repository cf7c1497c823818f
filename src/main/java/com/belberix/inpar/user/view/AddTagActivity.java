/*
 * Lets the user pick a tag for the calling screen, either by tapping one of a fixed set of preset
 * tags or by typing one. A typed tag is confirmed with the keyboard's done or Enter action, or
 * with the confirm button. Each successful path hides the soft keyboard, puts the chosen text
 * under the "tag" key of the result Intent's extras, sets RESULT_OK and finishes, so the caller
 * reads it when the activity returns its result. An empty typed tag only shows a toast and leaves
 * the screen open. The back button finishes without calling setResult.
 */
package com.belberix.inpar.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.view.search.AddTagAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddTagActivity extends ActivityBase implements View.OnClickListener{
    /**
     * Preset tags shown in the list, in display order; a list position is the index into this
     * array.
     */
    String[] tages={"COS","cosplay","社团广场","社团","王者荣耀","基三","动漫"};
    private ListView _tagList;
    private EditText _tagText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tag);
        initView();
    }

    /**
     * Must run after setContentView in onCreate, since every findViewById here reads the inflated
     * layout.
     */
    private void initView(){
        _tagList = (ListView)findViewById(R.id.lv_add_tag);
        _tagText = findViewById(R.id.et_name);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        // Copies the presets into a final list so the item-click listener can capture it and turn
        // a tapped position into its tag; tapping position 2 returns the third preset.
        final List<String> list = new ArrayList<>();
        for (int i=0;i<tages.length;i++){
            list.add(tages[i]);
        }
        AddTagAdapter addTagAdapter = new AddTagAdapter(this, list);
        _tagList.setAdapter(addTagAdapter);
        _tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard first, using the decor view's window token, then returns the
                // tapped tag.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("tag", list.get(position));
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        _tagText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME done action or an Enter key event. The event argument is
                // null when the call comes from an IME action rather than a key, hence the null
                // check.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event!= null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Returning true consumes the action even on empty input, so the editor does
                    // not handle it further.
                    if (TextUtils.isEmpty(_tagText.getText().toString())){
                        Toast.makeText(getApplicationContext(),"未输入任何标签",Toast.LENGTH_SHORT).show();
                        return true;
                    }else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("tag",_tagText.getText().toString());
                        intent.putExtras(bundle);
                        setResult(RESULT_OK,intent);
                        finish();
                        return true;
                    }
                }
                // Any other action is left unhandled so the editor's default behavior applies.
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for every click, before dispatching on the view id, so back also
        // dismisses it.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm:
                // Same empty check and result packaging as the editor path: empty text shows the
                // toast and keeps the activity open.
                if (TextUtils.isEmpty(_tagText.getText().toString())){
                    Toast.makeText(getApplicationContext(),"未输入任何标签",Toast.LENGTH_SHORT).show();
                    break;
                }else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("tag",_tagText.getText().toString());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;
                default:break;
        }
    }
}
