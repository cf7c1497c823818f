/*
 * Shows two tabs, "hot" and "new", of one content kind, picked by the intent's "type" extra,
 * inside the fl_content container. Each tab's fragment is built on its first click by getFragment
 * and added with a tag by replaceFragment. After that the tabs are switched by show and hide in
 * showFragment. currentFragment tracks the visible tab; both transaction methods hide it, so it is
 * reassigned only after they run. A VideoFragment that registers through setSelectedFragment gets
 * the first chance to handle a back press.
 */
package com.belberix.inpar.user.view.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.search.tc.TCFragment;

public class HotNewActivity extends ActivityBase implements VideoFragment.BackHandlerInterface {

    /**
     * Taken from the "type" extra, defaulting to 10. Values 8, 5, 10 and 1000 each choose a title
     * and a fragment class. Any other value gets a CosFragment with item 10 and leaves the title
     * as the layout has it.
     */
    private int type;
    private View l_hot, l_new;
    private Fragment _newFragment, _hotFragment;
    private TextView _hotText, _newText;
    /**
     * The tab fragment now shown. replaceFragment and showFragment read it to decide what to hide,
     * so it must still point at the old tab while they run.
     */
    private Fragment currentFragment;
    /**
     * Stays null until a VideoFragment calls setSelectedFragment. While it is null, back presses
     * go straight to the default handling.
     */
    private VideoFragment selectedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotnew);
        // The launching intent must carry extras. If "type" is missing, it falls back to 10, the
        // CosFragment case.
        type = getIntent().getExtras().getInt("type",10);
        initView();
        setListener();
        if (savedInstanceState == null) {
            setDefaultFragment();
        } else {
            // The restored tabs are found by the tags replaceFragment gave them; the new tab is
            // selected again if it was the one shown.
            _hotFragment = getSupportFragmentManager().findFragmentByTag("hot");
            _newFragment = getSupportFragmentManager().findFragmentByTag("new");
            // Marking hot as current makes the click below go through showFragment, which shows
            // the new tab and hides hot, and also recolours both tabs.
            currentFragment = _hotFragment;
            if (_newFragment != null && !_newFragment.isHidden()) {
                _newText.performClick();
            }
        }
    }

    private void initView() {
        _hotText = (TextView) findViewById(R.id.hot);
        _newText = (TextView) findViewById(R.id.newest);
        l_hot = (View) findViewById(R.id.l_hot);
        l_new = (View) findViewById(R.id.l_newest);
        setTitle();
    }

    private void setListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _hotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the tab already shown changes nothing.
                if (currentFragment != _hotFragment) {
                    if (_hotFragment == null) {
                        // On the first visit the field is assigned before replaceFragment runs.
                        // That call tags by comparing with _hotFragment and hides currentFragment,
                        // which is still the new tab here.
                        _hotFragment = getFragment(true);
                        replaceFragment(_hotFragment);
                    } else {
                        showFragment(_hotFragment);
                    }
                    currentFragment = _hotFragment;
                    _hotText.setTextColor(getResources().getColor(R.color.red));
                    _newText.setTextColor(getResources().getColor(R.color.title));
                    l_hot.setBackgroundColor(getResources().getColor(R.color.red));
                    l_new.setBackgroundColor(getResources().getColor(R.color.white));
                }

            }
        });
        _newText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment != _newFragment) {
                    if (_newFragment == null) {
                        // As for hot: the field must hold the fragment before replaceFragment
                        // runs, or the fragment would get the wrong tag.
                        _newFragment = getFragment(false);
                        replaceFragment(_newFragment);
                    } else {
                        showFragment(_newFragment);
                    }
                    currentFragment = _newFragment;
                    _newText.setTextColor(getResources().getColor(R.color.red));
                    _hotText.setTextColor(getResources().getColor(R.color.title));
                    l_new.setBackgroundColor(getResources().getColor(R.color.red));
                    l_hot.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * currentFragment is set before the add, which is what lets replaceFragment skip the hide on
     * the very first transaction.
     */
    private void setDefaultFragment() {
        _hotFragment = getFragment(true);
        currentFragment = _hotFragment;
        replaceFragment(_hotFragment);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag is chosen by identity with _hotFragment, so the caller must have stored the
        // fragment in its field first. Otherwise the hot tab would be tagged "new" and onCreate
        // would not find it after recreation.
        transaction.add(R.id.fl_content, fragment, fragment == _hotFragment ? "hot" : "new");
        // Hides the previous tab, as showFragment does. On the first add it is the new one itself.
        if (currentFragment != fragment) {
            transaction.hide(currentFragment);
        }
        transaction.commit();
    }

    /**
     * Only used for a fragment that was already added. It shows the target and hides the tab that
     * was current, in a single commit.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.hide(currentFragment);
        transaction.commit();
    }

    /**
     * Every fragment gets "isHot" for its tab and "item" for its kind. For example, type 5 with
     * isHot true gives a ProductFragment with item 5 and isHot true. An unknown type such as 3
     * gives a CosFragment with item 10.
     */
    private Fragment getFragment(boolean isHot) {
        Fragment seFragment;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHot", isHot);
        switch (type) {
            case 8:
                bundle.putInt("item", 8);
                seFragment = new VideoFragment();
                break;
            case 5:
                bundle.putInt("item", 5);
                seFragment = new ProductFragment();
                break;
            case 10:
                bundle.putInt("item", 10);
                seFragment = new CosFragment();
                break;
            case 1000:
                bundle.putInt("item", 1000);
                seFragment = new TCFragment();
                break;
            default:
                bundle.putInt("item", 10);
                seFragment = new CosFragment();
                break;
        }
        seFragment.setArguments(bundle);
        return seFragment;
    }

    /**
     * There is no default branch, so an unmapped type keeps the layout's own title text.
     */
    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        switch (type) {
            case 8:
                title.setText(getString(R.string.video));
                break;
            case 5:
                title.setText(getString(R.string.product));
                break;
            case 10:
                title.setText(getString(R.string.cos));
                break;
            case 1000:
                title.setText(getString(R.string.tc));
                break;
        }
    }

    @Override
    public void setSelectedFragment(VideoFragment backHandledFragment) {
        this.selectedFragment = backHandledFragment;
    }

    /**
     * If the registered fragment's onBackPressed returns true, the press is consumed. Otherwise,
     * or with no fragment registered, the activity's normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (selectedFragment == null || !selectedFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
