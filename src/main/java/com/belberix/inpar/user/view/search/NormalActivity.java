/*
 * Shows one screen whose title and single content fragment are chosen by the intent's "type"
 * extra, which defaults to 1. On first creation, getFragment builds the fragment and
 * replaceFragment adds it to fl_content. On recreation nothing is added, since the fragment
 * manager restores what was there. Types 6 and 7 both use CosFragment and are told apart only by
 * its "item" argument.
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

public class NormalActivity extends ActivityBase {
    /**
     * Values 1, 2, 3, 6, 7 and 20 are mapped. Any other value gets an ExhibitionFragment and keeps
     * the layout's own title.
     */
    private int type;
    /**
     * Assigned only on first creation, so it stays null after the screen is recreated.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        type = getIntent().getExtras().getInt("type", 1);
        initView();
        // A recreated screen keeps the fragment it restored.
        if (savedInstanceState == null) {
            currentFragment = getFragment();
            replaceFragment(currentFragment);
        }
    }

    private void initView() {
        setTitle();
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a tag and with nothing hidden, since this screen only ever adds one
        // fragment.
        transaction.add(R.id.fl_content, fragment);
        transaction.commit();
    }

    /**
     * For example, type 7 gives a CosFragment with item 7, while type 4 falls to the default
     * ExhibitionFragment with no arguments.
     */
    private Fragment getFragment() {
        Fragment seFragment;
        switch (type) {
            case 1:
                seFragment = new ExhibitionFragment();
                break;
            case 2:
                seFragment = new SquareFragment();
                break;
            case 3:
                seFragment = new ActivityFragment();
                break;
            case 6:
                seFragment = new CosFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("item", 6);
                seFragment.setArguments(bundle1);
                break;
            case 7:
                seFragment = new CosFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("item", 7);
                seFragment.setArguments(bundle2);
                break;
            case 20:
                seFragment = new DailyFragment();
                break;
            default:
                seFragment = new ExhibitionFragment();
                break;
        }
        return seFragment;
    }

    /**
     * Types 6 and 20 share the daily title. With no default branch, an unmapped type leaves the
     * title unchanged.
     */
    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        switch (type) {
            case 1:
                title.setText(getString(R.string.exhibition));
                break;
            case 2:
                title.setText(getString(R.string.square));
                break;
            case 3:
                title.setText(getString(R.string.activity));
                break;
            case 6:
                title.setText(getString(R.string.daily));
                break;
            case 7:
                title.setText(getString(R.string.second));
                break;
            case 20:
                title.setText(getString(R.string.daily));
                break;
        }
    }
}
