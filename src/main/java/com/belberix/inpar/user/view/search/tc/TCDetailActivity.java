/*
 * Shows one topic, received as a serialized TCInfo under the "tc" extra, as a header view above a
 * paged list of its replies fetched from the server. getData sends the current page, page size,
 * sort type, topic id and user id. Its callback either replaces the reply list or appends to it,
 * depending on curState. onRefresh, loadMore and the sort dialog each set page and curState before
 * calling getData, because the callback reads them. TCReplyAdapter calls back into addUpvote with
 * a data index, while row clicks go through redirect, which first removes the header offset.
 */
package com.belberix.inpar.user.view.search.tc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.bean.tc.TCReplyInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.ImageAdapter;
import com.belberix.inpar.user.view.PicDetailActivity;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.MyLinearLayoutForListView;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCDetailActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener, View.OnClickListener {
    public static final String TAG = TCDetailActivity.class.getSimpleName();
    PullUpLoadMoreListView _contentsListView;
    SwipeRefreshLayout _swipeRefresh;
    private TCReplyAdapter _contentsAdapter;
    /**
     * Passed to TCReplyAdapter, which keeps this same list object. The callbacks therefore clear
     * it and add to it in place, then call notifyDataSetChanged, and never assign a new list.
     */
    private List<TCReplyInfo> _contentsData = new ArrayList<>();
    private TCInfo tcInfo;
    private int curState = FinalData.LISTVIEW_ACTION_INIT;// 当前加载状态
    /**
     * loadMore raises this before it sends the request, and onError lowers it again if that
     * load-more request fails.
     */
    private int page = 1;// 页数（加载后++，刷新后置1）
    /**
     * A response with fewer rows than this marks the list as finished.
     */
    private int pagesize = 20;// 加载多少条
    private TextView _type;
    /**
     * Set from the sort dialog as the index plus one: creation time gives 1, upvote count gives 2,
     * comment count gives 3. Sent as condition.SortType.
     */
    int sorttype = 1;

    /**
     * tcInfo is read before initView because the header is filled from it. The first getData runs
     * with curState still INIT, so its response replaces the (empty) list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcdetail);
        // The caller must put a TCInfo in the extras under "tc"; TCFragment does this when a topic
        // is tapped.
        tcInfo = (TCInfo) getIntent().getExtras().getSerializable("tc");
        initView();
        getData();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because it becomes the list's header view, not a child of a
        // layout.
        View head = inflater.inflate(R.layout.view_tcdetail_head, null);
        TextView nameText = (TextView) head.findViewById(R.id.username);
        nameText.setText(tcInfo.getUserName());
        TextView createtime = (TextView) head.findViewById(R.id.createtime);
        createtime.setText(tcInfo.getCreatedTime());
        TextView subject = (TextView) head.findViewById(R.id.subject);
        subject.setText(tcInfo.getTitle());
        TextView detail = (TextView) head.findViewById(R.id.detail);
        detail.setText(tcInfo.getContent());

        CircleImageView headImage = (CircleImageView) head.findViewById(R.id.iv_head);
        if (!TextUtils.isEmpty(tcInfo.getUserAvatar())) {
            Glide.with(this).load(tcInfo.getUserAvatar()).into(headImage);
        } else {
            headImage.setImageResource(R.drawable.head);
        }
        headImage.setOnClickListener(this);
        head.findViewById(R.id.jointc).setOnClickListener(this);

        RecyclerView tagRecycleView = (RecyclerView) head.findViewById(R.id.tag_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagRecycleView.setLayoutManager(layoutManager);
        // Tags show in a horizontal row; TCFragment fills getTagsList by splitting the topic's
        // tags on ";".
        TCTagsAdapter tagsAdapter = new TCTagsAdapter(tcInfo.getTagsList());
        tagRecycleView.setAdapter(tagsAdapter);

        MyLinearLayoutForListView _imageListView = (MyLinearLayoutForListView) head.findViewById(R.id.lv_image);
        _imageListView.setAdapter(new ImageAdapter(this, tcInfo.getImgsList()));
        // Opens the picture viewer with the whole image list and the tapped index, so the viewer
        // can start on that image and page through the rest.
        _imageListView.setOnItemClickListener(new MyLinearLayoutForListView.OnItemClickListener() {
            public void onItemClicked(View v, Object obj, int index) {
                Intent intent = new Intent(TCDetailActivity.this, PicDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("path", (Serializable) tcInfo.getImgsList());
                bundle.putInt("position", index);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        TextView count = (TextView) head.findViewById(R.id.count);
        // The count comes from the topic object as it was passed in and is not updated when
        // replies load.
        count.setText(tcInfo.getReplyCount()+getString(R.string.tcnum));
        head.findViewById(R.id.l_type).setOnClickListener(this);
        _type = (TextView) head.findViewById(R.id.type);

        _swipeRefresh = findViewById(R.id.swipe_refresh);
        _contentsListView =  findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // The spinner stays on until the first response or error. loadMore checks isRefreshing, so
        // no load-more can start before the first page arrives.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header takes list position 0, so each reply row's position is one more than its
        // index in _contentsData; redirect undoes this.
        _contentsListView.addHeaderView(head);
        _contentsAdapter = new TCReplyAdapter(this, _contentsData,this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);

        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i counts the header row, and redirect turns it into a data index.
                redirect(i);
            }
        });
    }

    /**
     * Posts the request with page and pagesize in the query string, and the topic id, user id and
     * sort type as form fields. Each element of the "Rows" array is parsed into a TCReplyInfo by
     * Gson.
     */
    private void getData() {
        OkHttpUtils.post().url(FinalData.GETTCREPLY+ "?acccode=" + FinalData.Acccode+ "&page=" + page + "&pagesize=" + pagesize)
                .addParams("condition.TopicId",tcInfo.getId()).addParams("condition.UserId",UserUtil.getUserId(this))
                .addParams("condition.SortType",sorttype+"")
                .headers(ActivityUtil.getHeaders(this))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                _swipeRefresh.setRefreshing(false);
                // A failed page is asked for again by the next load-more.
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    // Example: loadMore moved page from 2 to 3 and that request failed. Page goes
                    // back to 2, so the next loadMore asks for 3 again.
                    page--;
                    _contentsListView.loadComplete();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-array "Rows" throws JSONException. That skips everything
                    // below, including the spinner and loadComplete calls.
                    JSONArray re = jsonObject.getJSONArray("Rows");
                    List<TCReplyInfo> list = new ArrayList<>();
                    for (int i = 0; i < re.length(); i++) {
                        TCReplyInfo tc = gson.fromJson(re.getString(i), TCReplyInfo.class);
                        if(!TextUtils.isEmpty(tc.getImgs())){
                            // Image paths arrive as one ";"-separated string: "a.jpg;b.jpg"
                            // becomes ["a.jpg", "b.jpg"] for the row to show.
                            tc.setImgsList(Arrays.asList(tc.getImgs().split(";")));
                        }
                        list.add(tc);
                    }
                    // INIT and REFRESH drop the old rows and show only this page; SCROLL appends
                    // this page after the rows already loaded.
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
                    }
                    _contentsAdapter.notifyDataSetChanged();
                    // With pagesize 20, a reply of 7 rows sets the list as over. A full page of
                    // exactly 20 leaves it open; the next load-more then gets 0 rows and sets it.
                    if (list==null||list.size() < pagesize) {
                        _contentsListView.setOver(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the over flag first so load-more works again after the list had reached its end.
     * Resets to page 1 in REFRESH mode so the response replaces the list.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * Skipped while a refresh or first load is running, so an append cannot land on top of a
     * replace. loadComplete still ends the load-more that triggered this call.
     */
    @Override
    public void loadMore() {
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    /**
     * position is an index into _contentsData, not a list-view position, because TCReplyAdapter
     * passes its own row index. On server code "0", the row is marked voted and its count is
     * raised locally instead of reloading the page.
     */
    public void addUpvote(final int position){
        // An empty user id is treated as not logged in, so the login screen opens and no request
        // is sent.
        if("".equals(UserUtil.getUserId(this))){
            //启动登录
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }else {
            OkHttpUtils.post().url(FinalData.TCUPVATE+ "?acccode=" + FinalData.Acccode)
                    .addParams("userId",UserUtil.getUserId(this))
                    .addParams("subTopicId",_contentsData.get(position).getId())
                    .headers(ActivityUtil.getHeaders(this))
                    .build().execute(
                    new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: " + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                String code = object.optString("code","");
                                if("0".equals(code)){
                                    _contentsData.get(position).setUpVote(true);
                                    // Example: a count of 4 becomes 5 on screen without fetching
                                    // the reply again.
                                    _contentsData.get(position).setUpvoteCount(_contentsData.get(position).getUpvoteCount()+1);
                                    _contentsAdapter.notifyDataSetChanged();
                                }
                                // The server's "msg" is shown for every parsed response, whether
                                // or not the code was "0".
                                Toast.makeText(getApplicationContext(),object.optString("msg",""),Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Reached only when the response is not JSON.
                                Toast.makeText(getApplicationContext(),"失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }

    }

    /**
     * Takes a list-view position that includes the header row.
     */
    public void redirect(int position){
        // position 0 is the list header, positions past the data are footer rows
        if (position < 1 || position > _contentsData.size()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Example: the first reply is at position 1, so data index 0 is passed to
        // TCReplyDetailActivity under "reply".
        bundle.putSerializable("reply", _contentsData.get(position-1));
        Intent intent = new Intent(this,TCReplyDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The back arrow closes the screen. The avatar opens the poster's home page. Join opens
     * JoinTCActivity with the topic id, or the login screen when the user id is empty. The sort
     * label opens the order picker.
     */
    @Override
    public void onClick(View view) {
         switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_head:
                toUserHome(tcInfo.getUserId());
                break;
            case R.id.jointc:
                if("".equals(UserUtil.getUserId(this))){
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", tcInfo.getId());
                    Intent intent = new Intent(this, JoinTCActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.l_type:
                // The item's index here plus one gives the sorttype value sent to the server.
                final String[] array = {"创建时间","点赞数","评论数"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //设置要显示的项目
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sorttype=(which+1);
                        // The header label shows the chosen order, so the user can see which one
                        // is active.
                        _type.setText(array[which]);
                        _swipeRefresh.setRefreshing(true);
                        // A new order starts again from page 1 in replace mode, so rows from the
                        // old order are dropped, and may load more again.
                        page = 1;
                        _contentsListView.setOver(false);
                        curState = FinalData.LISTVIEW_ACTION_REFRESH;
                        getData();

                    }
                }).create().show();
                break;
        }
    }

    /**
     * 进入其他用户主页
     *
     * @param userid 用户ID
     */
    public void toUserHome(String userid) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("title", "主页");
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
