/*
 * Shows one voting event: its details and a paged, searchable, sortable list of approved entries.
 * Event info (title, background colour, header image, start and end times, instructions) is
 * fetched once from onCreate. Entries fill a two-column staggered grid whose adapter carries a
 * header and a footer. The shared fields page, isOver, curState, _searchText and sorttype feed
 * every getVoteList call. Resume, pull-to-refresh, search and sort reset them to page 1 in refresh
 * state, while scrolling near the bottom moves to the next page in scroll state; the response
 * handler then either replaces or appends _voteData. Sharing downloads a thumbnail on a worker
 * thread and hands off to a main-thread Handler, and vote posts one vote and bumps the local count
 * on success.
 */
package com.belberix.inpar.user.view.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.bean.home.VoteDetail;
import com.belberix.inpar.user.bean.home.VoteInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//参赛
public class VoteDetailActivtiy extends ActivityBase implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = VoteDetailActivtiy.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_votedetail);
        // The Contents passed by the launching intent under "content" supplies the id sent with
        // every request and the text used when sharing.
        content = (Contents) getIntent().getExtras().getSerializable("content");
        initView();
        // Only the event info is fetched here; the first page of entries is loaded by onResume,
        // which runs after onCreate.
        getVoteInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Each resume restarts paging from page 1 in refresh state, so coming back from the join
        // or entry screens reloads the list.
        page=1;
        isOver=false;
        curState=FinalData.LISTVIEW_ACTION_REFRESH;
        getVoteList();
        _swipeRefresh.measure(0, 0);
        // The spinner set here is turned off by getVoteList's response handler in the refresh
        // case, or by its error handler.
        _swipeRefresh.setRefreshing(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // _timer stays null if the info request failed or the event has already ended, since no
        // countdown is started in those cases.
        if (_timer != null) {
            _timer.cancel();
        }
    }

    @Override
    public void onRefresh() {
        // Unlike the sort dialog, this path does not call setRefreshing(true), because the pull
        // gesture itself already shows the spinner.
        Log.i(TAG, "onRefresh: ");
        page=1;
        isOver=false;
        curState=FinalData.LISTVIEW_ACTION_REFRESH;
        getVoteList();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.share:
                // The image download runs on a new thread; its result goes into the bitmap field
                // and message 1 tells the handler to build the share panel on the main thread,
                // using the app logo if bitmap is null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "run: "+content.getImageLinks().get(0));
                        bitmap= ActivityUtil.downloadImageByUrl(content.getImageLinks().get(0));
                        handler.sendEmptyMessage(1);
                    }
                }).start();
                break;
            case R.id.join:
                Bundle bundle01 = new Bundle();
                // voteInfo is null until getVoteInfo's response has arrived.
                bundle01.putSerializable("voteinfo",voteInfo);
                Intent intent=new Intent(VoteDetailActivtiy.this,JoinActivity.class);
                intent.putExtras(bundle01);
                startActivity(intent);
                break;
            case R.id.order:
                // Item index which (0 to 2) becomes sorttype 1 to 3, so the second item gives 2,
                // the same value sorttype starts with.
                String[] sort = {"投票顺序", "票数最多", "票数最少"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(sort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sorttype = which + 1;
                        // The spinner is turned on by hand here because no pull gesture started
                        // this reload.
                        _swipeRefresh.setRefreshing(true);
                        page=1;
                        isOver=false;
                        curState=FinalData.LISTVIEW_ACTION_REFRESH;
                        getVoteList();
                    }
                }).create().show();
                break;
        }
    }



    private SwipeRefreshLayout _swipeRefresh;
    private RecyclerView _voteRecycleView;
    private TextView _title,_joinText;
    private ImageView _headpic;
    private EditText _seatch;
    private TextView _infoText,_leavetime;
    private TextView _instructions1,_instructions2,_instructions3;
    /**
     * Click positions from this adapter count the header as position 0, which is why the item
     * click listener subtracts one.
     */
    private VoteAdapter _voteAdapter;
    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        _joinText=findViewById(R.id.join);
        _joinText.setOnClickListener(this);
        _title = findViewById(R.id.title);

        findViewById(R.id.share).setOnClickListener(this);
        _swipeRefresh = findViewById(R.id.swipe_refresh);
        _swipeRefresh.setOnRefreshListener(this);
        int mScreenWidth  = getWindowManager().getDefaultDisplay().getWidth();
        _voteRecycleView = findViewById(R.id.vote_list);
        // Two columns laid out vertically; items keep their own heights instead of lining up in
        // rows.
        StaggeredGridLayoutManager glm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        _voteRecycleView.setLayoutManager(glm);
        _voteRecycleView.addItemDecoration(new SpacesItemDecoration(5));
        // Each item width is half of the screen width less a 72dp offset; e.g. on a 1080px screen
        // where 72dp is 216px, each item gets (1080-216)/2 = 432px.
        _voteAdapter = new VoteAdapter(_voteData, (mScreenWidth-ActivityUtil.Dp2Px(this,72))/2, VoteDetailActivtiy.this);
        _voteRecycleView.setAdapter(_voteAdapter);
        LayoutInflater inflater= LayoutInflater.from(this);
        View header=inflater.inflate(R.layout.view_votedetail_head,null);
        _voteAdapter.setHeaderView(header);
        // The header image height is 60% of the screen width, e.g. 648px on a 1080px screen.
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(mScreenWidth*0.6));
        _headpic=header.findViewById(R.id.img);
        _headpic.setLayoutParams(layoutParams);
        _leavetime=header.findViewById(R.id.leavetime);
        header.findViewById(R.id.order).setOnClickListener(this);
        _seatch=(EditText)header.findViewById(R.id.search);
        _seatch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of Enter is handled, so one press does not run twice.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)&&(keyEvent.getAction()==keyEvent.ACTION_DOWN)) {
                    // The comparison uses the trimmed field text; when it matches the stored text,
                    // Enter only hides the keyboard and returns false, so the event is not
                    // consumed.
                    if(_searchText.equals(_seatch.getText().toString().trim())){
                        //隐藏键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
                    }else{
                        _searchText=_seatch.getText().toString();
                        //隐藏键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
                        page = 1;
                        isOver=false;
                        curState=FinalData.LISTVIEW_ACTION_REFRESH;
                        getVoteList();
                        // Consuming Enter here keeps it from also reaching the EditText.
                        return true;
                    }
                }
                return false;
            }
        });
        // This watcher reloads on each edit that changes the trimmed text. As a result, the Enter
        // listener's reload branch runs only when _searchText and the trimmed field still differ.
        _seatch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(!_searchText.equals(_seatch.getText().toString().trim())) {
                    // The stored text is untrimmed while the comparison is trimmed, so adding a
                    // trailing space still counts as a change and reloads.
                    _searchText = _seatch.getText().toString();
                    page = 1;
                    isOver=false;
                    curState=FinalData.LISTVIEW_ACTION_REFRESH;
                    getVoteList();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        _infoText=(TextView) header.findViewById(R.id.info);
        View footer=inflater.inflate(R.layout.view_votedetail_foot,null);
        _instructions1=(TextView) footer.findViewById(R.id.instructions1);
        _instructions2=(TextView) footer.findViewById(R.id.instructions2);
        _instructions3=(TextView) footer.findViewById(R.id.instructions3);
        _voteAdapter.setFooterView(footer);
        _voteRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers whether the last scroll moved down, so reaching the bottom by flinging
            // upward does not load more.
            boolean isSlidingToLast = false;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A dy of 0 counts as not downward.
                if(dy>0){
                    isSlidingToLast = true;
                }else {
                    isSlidingToLast = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // The bottom check runs only when scrolling stops, not on every scroll step.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A staggered grid reports one last visible position per column, so the
                    // largest of the two is taken as the overall last visible item.
                    int[] lastVisiblePositions = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
                    int lastVisiblePos=getMaxElem(lastVisiblePositions);
                    int totalItemCount = manager.getItemCount();
                    Log.i(TAG, "onScrollStateChanged: "+lastVisiblePos+" total"+totalItemCount);
                    //判断是否滚动到底部并且是向下滑动
                    if (lastVisiblePos >= totalItemCount - 2&&isSlidingToLast) {
                        Log.i(TAG, "onScrollStateChanged: end");

                        // Nothing loads while a refresh is running or after a short page set
                        // isOver. Page is incremented before the request, and getVoteList's error
                        // handler takes it back.
                        if(!_swipeRefresh.isRefreshing()&&!isOver){
                            page++;
                            curState=FinalData.LISTVIEW_ACTION_SCROLL;
                            getVoteList();
                        }

                    }
                }
            }
            // Starts from Integer.MIN_VALUE so any position wins, including -1 for a column with
            // nothing visible.
            private int getMaxElem(int[] arr){

                int size = arr.length;
                int maxVal =  Integer.MIN_VALUE;
                for (int i = 0; i < size; i++) {
                    if (arr[i] > maxVal)
                        maxVal = arr[i];
                }

                return maxVal;
            }
        });
        _voteAdapter.setOnItemClickListener(new VoteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.i(TAG, "onItemClick: "+position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("vote", _voteData.get(position-1));
                Intent intent=new Intent(VoteDetailActivtiy.this,VoteUserDetailActivity.class);
                intent.putExtras(bundle);
                VoteDetailActivtiy.this.startActivity(intent);
            }
        });
    }

    /**
     * Gives every item space on the left, right and bottom. Only adapter position 0 also gets
     * space on top.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private StaggeredGridLayoutManager.LayoutParams lp;
        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position= parent.getChildAdapterPosition(view);
            outRect.left=space;
            outRect.right=space;
            outRect.bottom=space;

            if(position==0){
                outRect.top=space;
            }else{
                // The cast holds because the RecyclerView uses a StaggeredGridLayoutManager.
                lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams(); // item position
                if (lp.getSpanIndex() == 0) { // item column
                    // Items in the first column drop their right space, so the gap between the
                    // columns is one space wide. E.g. with 5px, the outer edges get 5px and the
                    // middle gap gets 5px instead of 10px.
                    outRect.right = 0;
                }
            }

        }
    }

    /**
     * Filled by getVoteInfo's response and passed to JoinActivity; null before then.
     */
    VoteInfo voteInfo;
    CountDownTimer _timer;
    /**
     * Posts the event id and shows the first returned row as the event: title, grid background
     * colour, header image, countdown, join button and footer instructions.
     */
    private void getVoteInfo() {
        Log.i(TAG, "getData: " + content.getCYJ_Id());
        OkHttpUtils.post()
                .url(FinalData.GETVOTE+"?acccode="+ FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("Id", content.getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<VoteInfo> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                VoteInfo voteInfo = gson.fromJson(array.getString(i), VoteInfo.class);
                                list.add(voteInfo);
                            }
                           // Only the first row is used; any further rows are parsed but ignored.
                           voteInfo=list.get(0);
                           _title.setText(voteInfo.getTitle());
                           _voteRecycleView.setBackgroundColor(Color.parseColor(voteInfo.getBackgroudColor()));
                            Glide.with(VoteDetailActivtiy.this)
                                    .load(voteInfo.getImgs())
                                    .into(_headpic);
                            // The times are read in the device's default time zone, and the
                            // current time is compared against both.
                            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date start = dfs.parse(voteInfo.getStartTime());//开始时间
                            Date end = dfs.parse(voteInfo.getEndTime());//结束时间
                            Date begin= new Date(System.currentTimeMillis());
                            Log.i(TAG, "onResponse: "+end.getTime()+"begin"+begin.getTime()+"left"+(end.getTime()-begin.getTime()));
                            // There are three cases. Before the start, join is hidden and the
                            // countdown runs to the start. After the end, join and the countdown
                            // are hidden. Otherwise join is shown and the countdown runs to the
                            // end.
                            if(begin.getTime() < start.getTime()){
                                _joinText.setVisibility(View.GONE);
                                // The timer ticks every 1000ms. onFinish is empty, so the text
                                // keeps its last tick. onDestroy cancels it.
                                _timer = new CountDownTimer(start.getTime()-begin.getTime(),1000){
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Splits the remaining milliseconds into days, hours,
                                        // minutes and seconds. E.g. 90,061,000 ms gives day 1,
                                        // leaving 3,661 s, which is hour 1, minute 1, second 1.
                                        long day=millisUntilFinished/(1000*24*60*60);//单位天
                                        long hour=(millisUntilFinished/1000-day*24*60*60)/3600;
                                        long minute=(millisUntilFinished/1000-day*24*60*60-hour*60*60)/60;
                                        long second=millisUntilFinished/1000-day*24*60*60-hour*60*60-minute*60;
                                        _leavetime.setText("活动开始倒计时："+day+"天"+hour+"小时"+minute+"分"+second+"秒");
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                }.start();
                            }else if(end.getTime() < begin.getTime()){
                                _joinText.setVisibility(View.GONE);
                                _leavetime.setVisibility(View.GONE);
                            }else {
                                _joinText.setVisibility(View.VISIBLE);
                                _timer = new CountDownTimer(end.getTime()-begin.getTime(),1000){
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Same breakdown as the start countdown, with a different
                                        // label.
                                        long day=millisUntilFinished/(1000*24*60*60);//单位天
                                        long hour=(millisUntilFinished/1000-day*24*60*60)/3600;
                                        long minute=(millisUntilFinished/1000-day*24*60*60-hour*60*60)/60;
                                        long second=millisUntilFinished/1000-day*24*60*60-hour*60*60-minute*60;
                                        _leavetime.setText("活动倒计时："+day+"天"+hour+"小时"+minute+"分"+second+"秒");
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                }.start();
                            }
                            _instructions1.setText(voteInfo.getInstructions1());
                            _instructions2.setText(voteInfo.getInstructions2());
                            _instructions3.setText(voteInfo.getInstructions3());
                            // Scrolls back to the header once its contents have been filled in.
                            _voteRecycleView.smoothScrollToPosition(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    Contents content;
    private  List<VoteDetail> _voteData=new ArrayList<>();
    private int curState=FinalData.LISTVIEW_ACTION_INIT;

    private int page=1;
    private int pagesize=10;
    boolean isOver=false;
    String _searchText="";
    int sorttype=2;
    /**
     * This fetches one page of approved entries for the current search text and sort type. Page,
     * state and isOver must be set before calling.
     */
    private void getVoteList() {
        Log.i(TAG, "getData: " + content.getCYJ_Id());
        OkHttpUtils.post()
                .url(FinalData.GETVOTELIST+"?acccode="+ FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("Id", content.getCYJ_Id())
                .addParams("ApprovedOnly", "true")
                .addParams("SearchText", _searchText)
                .addParams("SortType", sorttype+"")
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The spinner is cleared even for a scroll-triggered load, where it was
                        // never turned on.
                        _swipeRefresh.setRefreshing(false);
                        // A failed page is asked for again on the next scroll to the bottom.
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            // optInt reads a missing Total as 0, so the header then shows zero
                            // entries.
                            _infoText.setText("温馨提示：已有"+new JSONObject(response).optInt("Total")+"人参赛，点击图片查看更多大图哦");
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<VoteDetail> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                VoteDetail voteDetail = gson.fromJson(array.getString(i), VoteDetail.class);
                                // Imgs holds image links separated by ";", so "a.jpg;b.jpg"
                                // becomes the list [a.jpg, b.jpg].
                                String[] imgList=voteDetail.getImgs().split(";");
                                voteDetail.setImgList(Arrays.asList(imgList));
                                list.add(voteDetail);
                            }
                            //匹配的数据都显示
                            switch (curState){
                                // The first load and a refresh share one branch: both replace the
                                // whole list and stop the spinner.
                                case FinalData.LISTVIEW_ACTION_INIT:  //1 第一次进入界面
                                case FinalData.LISTVIEW_ACTION_REFRESH:	 //2 刷新
                                    _voteData.clear();
                                    _voteData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                // A scroll load appends after the rows already shown and leaves
                                // the spinner alone.
                                case FinalData.LISTVIEW_ACTION_SCROLL:	 //3 下滑加载
                                    if(list!=null)_voteData.addAll(list);
                                    break;
                            }
                            _voteAdapter.notifyDataSetChanged();
                            // A page shorter than pagesize ends paging; e.g. 7 rows out of 10 sets
                            // isOver. A full last page of exactly 10 needs one more request, which
                            // returns 0 rows.
                            if(list==null||list.size()<pagesize){
                                isOver=true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * position is an index straight into _voteData. Without a stored user id, the login screen
     * opens instead of voting.
     */
    public void vote(final int position) {
        if ("".equals(UserUtil.getUserId(VoteDetailActivtiy.this))) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils.post()
                    .url(FinalData.VOTE+"?acccode="+ FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(this))
                    .addParams("contentId", _voteData.get(position).getId())
                    .headers(ActivityUtil.getHeaders(this))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: " + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                String code = object.optString("code", "");
                                // Only code "0" raises the local vote count by one without
                                // reloading. The server's msg is shown as a toast whatever the
                                // code.
                                if ("0".equals(code)) {
                                    _voteData.get(position).setNumberOfVotes( _voteData.get(position).getNumberOfVotes() + 1);
                                    _voteAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response that is not valid JSON shows a fixed failure toast.
                                Toast.makeText(getApplicationContext(), "应援失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
    // 用来接收子线程传递过来的数据，并且更新到UI上
    Bitmap bitmap;
    /**
     * This handler belongs to the thread that creates the activity, so share setup runs there even
     * though the image download happens elsewhere.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title,detail;
                // An empty or null subject or detail falls back to a fixed title or description.
                if(content.getSubject()!=null&&!"".equals(content.getSubject())){
                    title=content.getSubject();
                }else{
                    title="易星秀";
                }
                if(content.getDetail()!=null&&!"".equals(content.getDetail())){
                    detail=content.getDetail();
                }else{
                    detail="图片分享";
                }
                // The shared link carries the content id and type=3 as query parameters.
                String shareurl=FinalData.SHARE+"?id="+content.getCYJ_Id()+
                        "&type=3&acccode=YOUR_ACCCODE";
                UMImage image;
                if(bitmap==null){
                    image= new UMImage(VoteDetailActivtiy.this, R.mipmap.yipailogo);
                }else{
                    image= new UMImage(VoteDetailActivtiy.this, bitmap);
                }
                UMWeb web = new UMWeb(shareurl);
                web.setTitle(title);
                web.setThumb(image);
                web.setDescription(detail);
                // The share panel offers five platforms, and each outcome is reported through
                // shareListener.
                new ShareAction(VoteDetailActivtiy.this).withText(detail).withMedia(image).withMedia(web)
                        .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(shareListener).open();
            }
        }
    };
    /**
     * Each share stage, whether started, done, failed or cancelled, shows a long toast; nothing
     * else changes.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

            Toast.makeText(getApplicationContext(),
                    "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(),
                    "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getApplicationContext(),
                    "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(),
                    "取消了分享", Toast.LENGTH_LONG).show();

        }
    };
}
