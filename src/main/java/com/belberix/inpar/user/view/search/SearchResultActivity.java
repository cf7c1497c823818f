/*
 * Runs the search screen: a text box and three tabs (totle, user and square), each backed by its
 * own results fragment in the fl_content container. Enter in the box stores the text as tag and
 * pushes it to every tab fragment that already exists. A tab fragment is created the first time
 * its tab is tapped, with the current tag in its arguments, and is then only shown or hidden.
 * currentFragment tracks the visible tab, and both fragment helpers read it as the one to hide, so
 * it must be reassigned only after they run.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.view.ActivityBase;

public class SearchResultActivity extends ActivityBase implements View.OnClickListener {
  private SearchResultFragment _squareFragment;
  /**
   * Both result tabs use SearchResultFragment. Only the square one gets type 2 in its arguments.
   */
  private SearchResultFragment _totleFragment;
  private SearchUserResultFragment _userFragment;
  /**
   * The tab now shown. It starts as _totleFragment, and onClick moves it to the new tab after the
   * show or add transaction.
   */
  private Fragment currentFragment;
  private TextView _userText, _squareText, _totleText;
  private View l_totle, l_user, l_square;
  EditText _searchText;
  /**
   * The last query submitted with Enter. It starts empty and is copied into the arguments of each
   * tab fragment created later.
   */
  String tag = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_searchresult);
    initView();
    setDefaultFragment();
  }

  private void initView() {
    findViewById(R.id.tv_cancel).setOnClickListener(this);
    _totleText = (TextView) findViewById(R.id.totle);
    _totleText.setOnClickListener(this);
    _userText = (TextView) findViewById(R.id.user);
    _userText.setOnClickListener(this);
    _squareText = (TextView) findViewById(R.id.square);
    _squareText.setOnClickListener(this);
    l_totle = findViewById(R.id.l_totle);
    l_user = findViewById(R.id.l_user);
    l_square = findViewById(R.id.l_square);
    _searchText = (EditText) findViewById(R.id.et_search);
    _searchText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter submits, so one press triggers one search. Any other key
        // returns false, and the EditText handles it normally.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
          tag = _searchText.getText().toString();
          // Blank or whitespace-only input is not submitted. The key is not consumed, and tag
          // still keeps the raw text.
          if (!"".equals(tag.trim())) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // Only tabs created so far receive the query here. Tabs opened later receive it
            // through their "tag" argument instead.
            if (_totleFragment != null)
            _totleFragment.update(tag);
            if (_userFragment != null)
            _userFragment.update(tag);
            if (_squareFragment != null)
            _squareFragment.update(tag);
            return true;
          }
        }
        return false;
      }
    });
    _searchText.setFocusable(true);
    _searchText.setFocusableInTouchMode(true);
    _searchText.requestFocus();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); //弹出软键盘
  }

  private void setDefaultFragment() {
    // The default tab is created without arguments, so it starts with no "tag" or "type".
    _totleFragment = new SearchResultFragment();
    currentFragment = _totleFragment;
    replaceFragment(_totleFragment);
  }


  private void replaceFragment(Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Adds rather than replaces, so earlier tab fragments stay attached, hidden, and showFragment
    // can bring them back later.
    transaction.add(R.id.fl_content, fragment);
    // Hides the previous tab, as showFragment does. On the first add it is the new one itself.
    if (currentFragment != fragment) {
      transaction.hide(currentFragment);
    }
    transaction.commit();
  }

  /**
   * currentFragment must still be the old tab when this runs, because it is the one hidden.
   * onClick reassigns it only afterwards.
   */
  private void showFragment(Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.show(fragment);
    transaction.hide(currentFragment);
    transaction.commit();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_cancel:
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        finish();
        break;
      case R.id.totle:
        // Tapping the tab already shown does nothing. The first tap on any other tab creates it,
        // and later taps show it again.
        if (currentFragment != _totleFragment) {
          if (_totleFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            _totleFragment = new SearchResultFragment();
            _totleFragment.setArguments(bundle);
            replaceFragment(_totleFragment);
          } else {
            showFragment(_totleFragment);
          }
          currentFragment = _totleFragment;
          resetColor();
          _totleText.setTextColor(getResources().getColor(R.color.red));
          l_totle.setBackgroundColor(getResources().getColor(R.color.red));
        }
        break;
      case R.id.user:
        if (currentFragment != _userFragment) {
          if (_userFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            _userFragment = new SearchUserResultFragment();
            _userFragment.setArguments(bundle);
            replaceFragment(_userFragment);
          } else {
            showFragment(_userFragment);
          }
          currentFragment = _userFragment;
          resetColor();
          _userText.setTextColor(getResources().getColor(R.color.red));
          l_user.setBackgroundColor(getResources().getColor(R.color.red));
        }
        break;
      case R.id.square:
        if (currentFragment != _squareFragment) {
          if (_squareFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            // The square tab is the only one given a "type" value.
            bundle.putInt("type", 2);
            _squareFragment = new SearchResultFragment();
            _squareFragment.setArguments(bundle);
            replaceFragment(_squareFragment);
          } else {
            showFragment(_squareFragment);
          }
          currentFragment = _squareFragment;
          resetColor();
          _squareText.setTextColor(getResources().getColor(R.color.red));
          l_square.setBackgroundColor(getResources().getColor(R.color.red));
        }
        break;
    }
  }

  /**
   * Returns every tab to the title text color and a white underline. Each onClick branch then
   * marks its own tab red.
   */
  private void resetColor() {
    _totleText.setTextColor(getResources().getColor(R.color.title));
    l_totle.setBackgroundColor(getResources().getColor(R.color.white));
    _userText.setTextColor(getResources().getColor(R.color.title));
    l_user.setBackgroundColor(getResources().getColor(R.color.white));
    _squareText.setTextColor(getResources().getColor(R.color.title));
    l_square.setBackgroundColor(getResources().getColor(R.color.white));
  }
}
