/*
 * Shows a paged list of content items that match a search tag, loaded by form POST and drawn by
 * ContentsAdapter, with pull-down refresh and pull-up paging. onCreateView reads the tag and an
 * optional item type from the arguments, builds the views and fetches the first page. onRefresh,
 * update and loadMore each set page and curState before calling getData, whose reply either
 * replaces or extends _contentsData depending on curState. The public methods that take a list
 * position act on the row at that index; more opens a bottom popup whose buttons toggle favorite
 * or follow, or share the row at curposition. Sharing downloads a thumbnail on a worker thread,
 * then hands off to handler to build and launch the share.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.home.ContentsAdapter;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Acts as its own refresh and load-more listener, so every list reload goes through onRefresh,
 * loadMore or update and ends in getData.
 */
public class SearchResultFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {

  /**
   * Backing list handed to the adapter; it is only changed in place (clear, addAll, element
   * setters) so the adapter sees changes after notifyDataSetChanged without being recreated.
   */
  private List<Contents> _contentsData = new ArrayList<Contents>();

  private ContentsAdapter _contentsAdapter;

  SwipeRefreshLayout _swipeRefresh;
  PullUpLoadMoreListView _contentsListView;

  /**
   * Decides whether the next getData reply replaces the list (INIT, REFRESH) or appends to it
   * (SCROLL); callers set it before each request.
   */
  private int curState = FinalData.LISTVIEW_ACTION_INIT;
  /**
   * One-based page number sent in the query string; loadMore increments it and a failed scroll
   * load decrements it again.
   */
  private int page = 1;
  /**
   * Also the last-page test: a reply with fewer rows than this marks the list as finished.
   */
  private int pagesize = 10;
  View view;
  /**
   * Row index chosen in more and read later by btnlistener, the share thread and handler, since
   * those run after more has returned.
   */
  int curposition = 0;
  PopupWindow popupWindow;
  /**
   * Written by the share worker thread just before it posts message 1; null makes handler fall
   * back to the bundled logo image.
   */
  Bitmap bitmap;
  /**
   * A no-argument Handler binds to the looper of the thread that creates the fragment, so
   * handleMessage runs there rather than on the download thread.
   */
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.what == 1) {
        String title;
        // A null or empty subject falls back to a fixed default title; the description below uses
        // the same rule with its own default text.
        if (_contentsData.get(curposition).getSubject() != null && !"".equals(
            _contentsData.get(curposition).getSubject())) {
          title = _contentsData.get(curposition).getSubject();
        } else {
          title = "易星秀";
        }
        String content;
        if (_contentsData.get(curposition).getDetail() != null && !"".equals(
            _contentsData.get(curposition).getDetail())) {
          content = _contentsData.get(curposition).getDetail();
        } else {
          content = "图片分享";
        }
        // For an item whose CYJ_Id is 42 this gives FinalData.SHARE followed by
        // "?id=42&type=3&acccode=" and the code string.
        String url =
            FinalData.SHARE + "?id=" + _contentsData.get(curposition).getCYJ_Id() + "&type=3&"
                + "acccode="
                + "YOUR_ACCCODE";
        UMImage image;
        if (bitmap == null) {
          image = new UMImage(getActivity(), R.mipmap.yipailogo);
        } else {
          image = new UMImage(getActivity(), bitmap);
        }
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setThumb(image);
        web.setDescription(content);
        // curplat was stored by share before its thread started, so it names the platform the user
        // tapped.
        new ShareAction(getActivity()).setPlatform(curplat)
            .withMedia(web)
            .setCallback(shareListener)
            .share();
      }
    }
  };
  SHARE_MEDIA curplat;
  /**
   * An empty tag means no search has been entered; onCreateView then skips the first fetch.
   */
  String tag = "";
  /**
   * Minus one means no ItemTypes filter is sent with the request.
   */
  int type = -1;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_homelist, container, false);
    // Without arguments the defaults stay, so the screen opens empty until update supplies a tag.
    if (getArguments() != null) {
      type = getArguments().getInt("type", -1);
      tag = getArguments().getString("tag", "");
    }
    initView();
    // initView turned the spinner on, so when there is nothing to fetch it has to be switched off
    // here.
    if (!TextUtils.isEmpty(tag)) {
      getData();
    } else {
      _swipeRefresh.setRefreshing(false);
    }
    return view;
  }

  private void initView() {
    // The screen width is passed to the adapter along with this fragment.
    int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
    _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
    _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);

    _swipeRefresh.setOnRefreshListener(this);
    _swipeRefresh.measure(0, 0);
    _swipeRefresh.setRefreshing(true);
    _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    _contentsAdapter = new ContentsAdapter(getActivity(), _contentsData, mScreenWidth, this);
    _contentsListView.setAdapter(_contentsAdapter);
    _contentsListView.setOnLoadMoreListener(this);

    _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Bundle bundle = new Bundle();
        // Skips clicks when the list is empty or when the index equals the data size, which is one
        // past the last item; with 10 items, index 10 is ignored.
        if (_contentsData.size() != 0 && _contentsData.size() != i) {
          bundle.putSerializable("content", _contentsData.get(i));
          Intent intent;
          // Items of type 3 open the vote detail screen; all others open the general detail
          // screen.
          if (_contentsData.get(i).getItemType() == 3) {
            intent = new Intent(getActivity(), VoteDetailActivtiy.class);
          } else {
            intent = new Intent(getActivity(), DetailActivity.class);
          }
          intent.putExtras(bundle);
          startActivity(intent);
        }
      }
    });
  }

  /**
   * Sends UserId, Tags and the optional ItemTypes as form fields, with page and page size in the
   * query; with page 2 the URL ends in "&page=2&pagesize=10".
   */
  private void getData() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("UserId", UserUtil.getUserId(getActivity()));
    params.put("Tags", tag);

    if (type != -1) {
      params.put("ItemTypes", type + "");
    }
    PostFormBuilder builder = OkHttpUtils.post()
        .url(FinalData.GETCONTENTS
            + "?acccode="
            + FinalData.Acccode
            + "&page="
            + page
            + "&pagesize="
            + pagesize);
    builder.params(params).headers(ActivityUtil.getHeaders(getActivity())).build().execute(
        new StringCallback() {
          // For a failed scroll load the page is rolled back, so the next loadMore asks for the
          // same page again, and the footer is closed.
          @Override public void onError(Call call, Exception e, int id) {
            _swipeRefresh.setRefreshing(false);
            if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
              page--;
              _contentsListView.loadComplete();
            }
          }

          @Override public void onResponse(String response, int id) {
            Gson gson = new Gson();
            Log.i(TAG, "onResponse: " + response);
            try {
              JSONObject obj = new JSONObject(response);
              // The reply must hold a "Rows" array; each element is turned into Contents by Gson
              // from its string form.
              JSONArray array = obj.getJSONArray("Rows");
              List<Contents> list = new ArrayList<Contents>();
              for (int i = 0; i < array.length(); i++) {
                Contents c = gson.fromJson(array.getString(i), Contents.class);
                list.add(c);
              }
              // INIT and REFRESH clear the list first, so a refresh or a new search replaces old
              // rows; SCROLL appends the new page after the existing rows.
              switch (curState) {
                case FinalData.LISTVIEW_ACTION_INIT:
                case FinalData.LISTVIEW_ACTION_REFRESH:
                  _contentsData.clear();
                  _contentsData.addAll(list);
                  _swipeRefresh.setRefreshing(false);
                  break;
                case FinalData.LISTVIEW_ACTION_SCROLL:
                  if (list != null) {
                    _contentsData.addAll(list);
                  }
                  _swipeRefresh.setRefreshing(false);
                  _contentsListView.loadComplete();
                  break;
                default:
                  break;
              }
              _contentsAdapter.notifyDataSetChanged();
              // For example, 7 rows with a page size of 10 means no further page, so setOver stops
              // later load-more calls; onRefresh and update clear this flag.
              if (list == null || list.size() < pagesize) {
                _contentsListView.setOver(true);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              // Sends a parse failure through the same path as a network error, so the page
              // rollback and the spinner reset happen for it too.
              onError(null, e, id);
            }
          }
        });
  }

  /**
   * Starts again from page 1 with the current tag; the REFRESH state makes the reply replace the
   * list.
   */
  @Override public void onRefresh() {
    _swipeRefresh.setRefreshing(true);
    page = 1;
    _contentsListView.setOver(false);
    curState = FinalData.LISTVIEW_ACTION_REFRESH;
    getData();
    //获取新数据
  }

  @Override public void loadMore() {
    // While a refresh is running, the load-more request is only closed, so page is not advanced
    // during a page-1 reload.
    if (!_swipeRefresh.isRefreshing()) {
      page++;
      curState = FinalData.LISTVIEW_ACTION_SCROLL;
      getData();
    } else {
      _contentsListView.loadComplete();
    }
  }

  /**
   * With an empty user id the login screen opens and no request is sent; otherwise the item is
   * favorited on the server and marked locally when the reply code is "0".
   */
  public void addFavor(final int position) {
    if ("".equals(UserUtil.getUserId(getActivity()))) {
      Intent intent = new Intent(getActivity(), LoginActivity.class);
      startActivity(intent);
    } else {
      OkHttpUtils.post()
          .url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
          .addParams("UserId", UserUtil.getUserId(getActivity()))
          .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
          .headers(ActivityUtil.getHeaders(getActivity()))
          .build()
          .execute(new StringCallback() {
            // A network failure leaves the item unchanged and shows nothing.
            @Override public void onError(Call call, Exception e, int id) {
            }

            @Override public void onResponse(String response, int id) {
              Log.i(TAG, "onResponse: " + response);
              if (getActivity() == null) return; // the screen was left before the reply
              JSONObject json;
              try {
                json = new JSONObject(response);
                String code = json.optString("code", "");
                if ("0".equals(code)) {
                  // position was fixed when the call was made and indexes the list as it is when
                  // the reply arrives.
                  _contentsData.get(position).setFavorite(true);
                  _contentsAdapter.notifyDataSetChanged();
                }
                // The server's msg text is shown for every parsed reply, whether or not the code
                // is "0".
                Toast.makeText(getActivity().getApplicationContext(),
                    json.optString("msg", ""),
                    Toast.LENGTH_SHORT).show();
              } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),
                    "关注失败",
                    Toast.LENGTH_SHORT).show();
              }
            }
          });
    }
  }

  /**
   * Does the reverse of addFavor: it clears the local favorite flag when the reply code is "0",
   * and network errors are only logged.
   */
  public void cancelFavor(final int position) {
    OkHttpUtils.post()
        .url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
        .addParams("UserId", UserUtil.getUserId(getActivity()))
        .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
        .headers(ActivityUtil.getHeaders(getActivity()))
        .build()
        .execute(new StringCallback() {
          @Override public void onError(Call call, Exception e, int id) {
            Log.i(TAG, "Exception: " + e.getMessage());
          }

          @Override public void onResponse(String response, int id) {
            Log.i(TAG, "onResponse: " + response);
            if (getActivity() == null) return; // the screen was left before the reply
            JSONObject json;
            try {
              json = new JSONObject(response);
              String code = json.optString("code", "");
              if ("0".equals(code)) {
                _contentsData.get(position).setFavorite(false);
                _contentsAdapter.notifyDataSetChanged();
              }
              Toast.makeText(getActivity().getApplicationContext(),
                  json.optString("msg", ""),
                  Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(getActivity().getApplicationContext(),
                  "关注失败",
                  Toast.LENGTH_SHORT).show();
            }
          }
        });
  }

  /**
   * Like addFavor but for following; when the reply code is "0" it also appends the current user's
   * avatar so the row shows it among the followers.
   */
  public void addFollow(final int position) {
    if ("".equals(UserUtil.getUserId(getActivity()))) {
      Intent intent = new Intent(getActivity(), LoginActivity.class);
      startActivity(intent);
    } else {

      OkHttpUtils.post()
          .url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
          .addParams("UserId", UserUtil.getUserId(getActivity()))
          .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
          .headers(ActivityUtil.getHeaders(getActivity()))
          .build()
          .execute(new StringCallback() {
            @Override public void onError(Call call, Exception e, int id) {
            }

            @Override public void onResponse(String response, int id) {
              Log.i(TAG, "onResponse: " + response);
              if (getActivity() == null) return; // the screen was left before the reply
              JSONObject json;
              try {
                json = new JSONObject(response);
                String code = json.optString("code", "");
                if ("0".equals(code)) {
                  // The follower avatar list must be non-null here, since the avatar is added to
                  // it directly.
                  _contentsData.get(position).setFollowed(true);
                  _contentsData.get(position)
                      .getFollowerAvatars()
                      .add(UserUtil.getUserHead(getActivity()));
                  _contentsAdapter.notifyDataSetChanged();
                }
                Toast.makeText(getActivity().getApplicationContext(),
                    json.optString("msg", ""),
                    Toast.LENGTH_SHORT).show();
              } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),
                    "关注失败",
                    Toast.LENGTH_SHORT).show();
              }
            }
          });
    }
  }

  /**
   * Unfollows the item; when the reply code is "0" it clears the flag and removes the current
   * user's avatar from the follower list.
   */
  public void cancelFollow(final int position) {
    OkHttpUtils.post()
        .url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
        .addParams("UserId", UserUtil.getUserId(getActivity()))
        .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
        .headers(ActivityUtil.getHeaders(getActivity()))
        .build()
        .execute(new StringCallback() {
          @Override public void onError(Call call, Exception e, int id) {
            Log.i(TAG, "Exception: " + e.getMessage());
          }

          @Override public void onResponse(String response, int id) {
            Log.i(TAG, "onResponse: " + response);
            if (getActivity() == null) return; // the screen was left before the reply
            JSONObject json;
            try {
              json = new JSONObject(response);
              String code = json.optString("code", "");
              if ("0".equals(code)) {
                _contentsData.get(position).setFollowed(false);
                // Removes only the first matching avatar; the break ends the loop right after
                // removal, so no index is read after the list has shrunk.
                for (int i = 0; i < _contentsData.get(position).getFollowerAvatars().size(); i++) {
                  if (UserUtil.getUserHead(getActivity())
                      .equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                    _contentsData.get(position).getFollowerAvatars().remove(i);
                    break;
                  }
                }
                _contentsAdapter.notifyDataSetChanged();
              }
              Toast.makeText(getActivity().getApplicationContext(),
                  json.optString("msg", ""),
                  Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(getActivity().getApplicationContext(),
                  "关注失败",
                  Toast.LENGTH_SHORT).show();
            }
          }
        });
  }

  /**
   * Remembers the row, builds a bottom popup menu with icons that show its current favorite and
   * follow state, and dims the activity while the menu is open.
   */
  public void more(int position) {
    curposition = position;
    LinearLayout layout =
        (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_more, null);
    if (_contentsData.get(position).isFavorite()) {
      ImageView iv = (ImageView) layout.findViewById(R.id.iv_favor);
      iv.setImageResource(R.drawable.collect_click);
    }
    if (_contentsData.get(position).isFollowed()) {
      ImageView iv = (ImageView) layout.findViewById(R.id.iv_follow);
      iv.setImageResource(R.drawable.like_click);
    }
    layout.findViewById(R.id.qq).setOnClickListener(btnlistener);
    layout.findViewById(R.id.qzone).setOnClickListener(btnlistener);
    layout.findViewById(R.id.wechat).setOnClickListener(btnlistener);
    layout.findViewById(R.id.moment).setOnClickListener(btnlistener);
    layout.findViewById(R.id.weibo).setOnClickListener(btnlistener);
    layout.findViewById(R.id.favor).setOnClickListener(btnlistener);
    layout.findViewById(R.id.follow).setOnClickListener(btnlistener);
    layout.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);
    popupWindow = new PopupWindow();
    popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    // A background drawable together with outside-touchable and focusable lets a tap outside or
    // the back key close the popup.
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setOutsideTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setContentView(layout);
    popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    // Dims the activity to 30% opacity behind the menu; the dismiss listener below sets it back to
    // full opacity.
    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
    lp.alpha = 0.3f;
    getActivity().getWindow().setAttributes(lp);
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override public void onDismiss() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 1f;
        getActivity().getWindow().setAttributes(lp);
      }
    });
  }

  /**
   * Every button first closes the popup, which also restores the window opacity; tv_cancel has no
   * case, so it only closes the menu.
   */
  private View.OnClickListener btnlistener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      popupWindow.dismiss();
      switch (view.getId()) {
        case R.id.favor:
          // Toggles according to the row's current flag: a favorited row is unfavorited, and any
          // other row is favorited.
          if (_contentsData.get(curposition).isFavorite()) {
            cancelFavor(curposition);
          } else {
            addFavor(curposition);
          }
          break;
        case R.id.qq:
          share(SHARE_MEDIA.QQ);
          break;
        case R.id.qzone:
          share(SHARE_MEDIA.QZONE);
          break;
        case R.id.wechat:
          share(SHARE_MEDIA.WEIXIN);
          break;
        case R.id.moment:
          share(SHARE_MEDIA.WEIXIN_CIRCLE);
          break;
        case R.id.weibo:
          share(SHARE_MEDIA.SINA);
          break;
        case R.id.follow:
          if (_contentsData.get(curposition).isFollowed()) {
            cancelFollow(curposition);
          } else {
            addFollow(curposition);
          }
          break;
      }
    }
  };

  /**
   * Opens the profile screen of the row's author, passing its user id and a fixed page title.
   */
  public void getUserDetail(int position) {
    Bundle bundle = new Bundle();
    bundle.putString("userid", _contentsData.get(position).getUserId());
    bundle.putString("title", "主页");
    Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * 分享当前选中的内容到指定平台（先在后台线程下载首图作为缩略图）
   */
  public void share(SHARE_MEDIA plat) {
    curplat = plat;
    new Thread(new Runnable() {
      @Override public void run() {
        // Runs off the main thread because it downloads the image; a null result is handled by
        // handler, which uses the logo instead.
        bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
        handler.sendEmptyMessage(1);
      }
    }).start();
  }

  /**
   * Shows a toast for each stage of the share: started, succeeded, failed and cancelled.
   */
  private UMShareListener shareListener = new UMShareListener() {
    @Override public void onStart(SHARE_MEDIA share_media) {
      Toast.makeText(getActivity().getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
    }

    @Override public void onResult(SHARE_MEDIA share_media) {
      Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
    }

    @Override public void onError(SHARE_MEDIA share_media, Throwable throwable) {
      Toast.makeText(getActivity().getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
    }

    @Override public void onCancel(SHARE_MEDIA share_media) {
      Toast.makeText(getActivity().getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Runs a new search: it replaces the tag and then resets paging exactly as onRefresh does, so
   * the reply replaces the old results.
   */
  public void update(String search) {
    tag = search;
    _swipeRefresh.setRefreshing(true);
    page = 1;
    _contentsListView.setOver(false);
    curState = FinalData.LISTVIEW_ACTION_REFRESH;
    getData();
  }
}
