/*
 * Central table of server endpoint URLs, list action codes and storage key names. BASE_URL comes
 * from the "inpar.baseUrl" system property when the JVM defines it, else from the fallback. Every
 * endpoint is built by string concatenation once, when the class is first loaded. Changing
 * BASE_URL afterwards does not change any endpoint already built.
 */
package com.belberix.inpar.user.util;

public class FinalData {
    public static String BASE_URL = System.getProperty("inpar.baseUrl", "http://server.example/");//服务器地址
    public static String Acccode="YOUR_ACCESS_CODE";

    /**
     * The fields up to JOINTC are public static but not final, so any code can reassign a single
     * endpoint at runtime. That does not affect the others.
     */
    public static String GETSTARTIMG = BASE_URL + "api1_0/Ciyunjie/GetAppStartImages"; // 获取启动图片
    public static String GETCONTENTS=BASE_URL+"api1_0/Ciyunjie/GetCYJContents";//发现-关注
    public static String SEARCHUSER=BASE_URL+"api1_0/Ciyunjie/SearchCustomer";//搜索用戶
    public static String GETHOTTC=BASE_URL+"api1_0/Ciyunjie/GetHotTCTopics";//热门话题
    public static String GETTC=BASE_URL+"api1_0/Ciyunjie/GetTCTopics";//最新话题-关注
    public static String GETTCREPLY=BASE_URL+"api1_0/Ciyunjie/GetTCSubTopics";//话题回复
    public static String GETTCCOMMENT=BASE_URL+"api1_0/Ciyunjie/GetTCSubTopicsComments";//话题回复Comments
    public static String TCUPVATE=BASE_URL+"api1_0/Ciyunjie/UpvoteSubTopic";//话题点赞
    public static String COMMENTUPVOTE=BASE_URL+"api1_0/Ciyunjie/UpvoteTCComments";//话题评论点赞
    public static String ADDTCCOMMENTS=BASE_URL+"api1_0/Ciyunjie/AddSubTopicComments";//话题评论
    public static String REPLYTCCOMMENTS=BASE_URL+"api1_0/Ciyunjie/ReplySubTopicComments";//话题评论回复
    /**
     * Same path as ADDFAVOR, so topic and content favoriting reach one server endpoint. The same
     * holds for TCCANCELFAVOR and CANCELFAVOR.
     */
    public static String TCADDFAVOR=BASE_URL+"api1_0/Ciyunjie/Favorite";//话题收藏
    public static String TCCANCELFAVOR=BASE_URL+"api1_0/Ciyunjie/RemoveFavorite";//话题取消收藏

    public static String GETHBANNER=BASE_URL+"api1_0/Ciyunjie/GetBannerCYJContents";//发现Banner
    public static String GETHOTCONTENTS=BASE_URL+"api1_0/Ciyunjie/gethotcyjcontents";//发现热门
    public static String GETMYCONTENTS=BASE_URL+"api1_0/Ciyunjie/GetMyCYJContents";//我的-主题
    public static String GETFAVORS=BASE_URL+"api1_0/Ciyunjie/GetMyFavorite";//我的-收藏
    public static String GETFOLLOWED=BASE_URL+"api1_0/Ciyunjie/GetMyFollowedCYJContents";//我的-关注
    public static String GETFOLLOWEDUSER=BASE_URL+"api1_0/Ciyunjie/GetFollowedUsers";//我的关注的用戶
    /**
     * Fan list endpoint, built the same way as the rest of the group.
     */
    public static String GETFANS=BASE_URL+"api1_0/Ciyunjie/GetMyFans";
    public static String GETMESSAGE=BASE_URL+"api1_0/Ciyunjie/GetMyMessages";//消息列表
    public static String GETMESSAGECOUNT=BASE_URL+"api1_0/Ciyunjie/GetUnReadMessageCount";//消息数量
    public static String MARKMESSAGE=BASE_URL+"api1_0/Ciyunjie/MarkMessagesReceived";//标记单个消息已读
    public static String MARKALLMESSAGE=BASE_URL+"api1_0/Ciyunjie/MarkAllMessagesReceived";//全部消息已读

    public static String GETUSERINFO=BASE_URL+"api1_0/Ciyunjie/GetUserSummary";//用户个人信息
    public static String ADDFOLLOW=BASE_URL+"api1_0/Ciyunjie/Follow";//关注
    public static String ADDUSERFOLLOW=BASE_URL+"api1_0/Ciyunjie/FollowUser";//关注用户
    public static String CANCELFOLLOW=BASE_URL+"api1_0/Ciyunjie/UnFollow";//取消关注
    public static String CANCELUSERFOLLOW=BASE_URL+"api1_0/Ciyunjie/UnFollowUser";//取消关注用户
    public static String ADDFAVOR =BASE_URL+"api1_0/Ciyunjie/Favorite";//收藏
    public static String CANCELFAVOR =BASE_URL+"api1_0/Ciyunjie/RemoveFavorite";//取消收藏

    public static String GETCOMMENTS=BASE_URL+"api1_0/Ciyunjie/GetCYJComments";//评论
    public static String GETPRODUCTREAL=BASE_URL+"api1_0/Ciyunjie/GetCYJProductRealImages";//实物图片
    public static String GETVOTE=BASE_URL+"api1_0/Vote/GetActivities";//投票列表
    public static String GETVOTELIST=BASE_URL+"api1_0/Vote/GetActivityContents";//投票内容列表
    public static String JOINACTIVITY=BASE_URL+"api1_0/Vote/JoinActivity";//参与活动
    public static String VOTE=BASE_URL+"api1_0/Vote/DoVote";//投票

    public static String ADDCOMMENTS=BASE_URL+"api1_0/Ciyunjie/AddComments";//增加评论
    public static String REPLYCOMMENTS=BASE_URL+"api1_0/Ciyunjie/ReplyComment";//回复评论
    public static String DELETECOMMENT=BASE_URL+"api1_0/Ciyunjie/DeleteComments";//删除评论
    public static String DELETECONTENT=BASE_URL+"api1_0/Ciyunjie/DeleteCYJContent";//删除主题
    /**
     * Uses a different path prefix from the api1_0 endpoints, so changing the API version prefix
     * must leave this one alone.
     */
    public static String SHARE=BASE_URL+"BSMgr/Share/Share";//分享

    /**
     * Points at a handler at the server root, not under api1_0.
     */
    public static String UPLOADIMG=BASE_URL+"fileUpload.ashx";//上传
    public static String PUBLISH=BASE_URL+"api1_0/Ciyunjie/CreateCYJContent";//发布
    public static String PUBLISHTC=BASE_URL+"api1_0/Ciyunjie/CreateTopic";//发布话题
    public static String JOINTC=BASE_URL+"api1_0/Ciyunjie/JoinTopic";//参与

    /**
     * From here on the endpoints are final, so they cannot be reassigned after class loading. They
     * are still built from BASE_URL as it stood then.
     */
    public static final String Login=BASE_URL+"api1_0/User/Login";//登录
    /**
     * The path segment is written in lower case here, unlike Login and Register. Each path is sent
     * exactly as written.
     */
    public static final String QQ_Login=BASE_URL+"api1_0/user/qqlogin";//QQ登录
    public static final String WECHAT_Login=BASE_URL+"api1_0/user/wxlogin";//微信登录
    public static final String MALL_Login=BASE_URL+"api1_0/user/GetMallLoginInfo";//商城登录

    public static final String Register=BASE_URL+"api1_0/User/Register";//注册
    public static final String BINDPHONE=BASE_URL+"api1_0/Ciyunjie/BindPhone";//绑定手机

    public static final String SendCode=BASE_URL+"api1_0/SMS/SendSMSCode";//发送验证码
    public static final String CheckCode=BASE_URL+"api1_0/SMS/ValidSMSCode";//验证码校验
    public static final String CheckMobile=BASE_URL+"api1_0/User/CheckMobile";

    public static final String FindPassword=BASE_URL+"api1_0/User/FindPassword";//找回密码
    public static final String SET_USER_IMAGE=BASE_URL+"api1_0/User/ModifyHeaderImage";//设置头像
    public static final String MODIFYNAME=BASE_URL+"api1_0/User/ModifyName";//设置名字
    public static final String MODIFYCITY=BASE_URL+"api1_0/User/ModifyCity";//设置地区
    public static final String MODIFBRIEF=BASE_URL+"api1_0/User/ModifySignature";//修改简介
    public static final String MODIFYPASSWORD=BASE_URL+"api1_0/User/ModifyPassword";//修改密码
    public static final String MODIFY_INFO=BASE_URL+"api1_0/User/ModifyUserInfo";
    public static final String GETNEW=BASE_URL+"api1_0/common/GetSystemInfo";//检查更新

    /**
     * List action codes are 1 (INIT), 2 (REFRESH, computed as 1 << 1) and 3 (SCROLL). They are
     * distinct values to compare with ==. Combining them as bit flags would make SCROLL match both
     * INIT and REFRESH.
     */
    public static final int LISTVIEW_ACTION_INIT = 0x01;
    public static final int LISTVIEW_ACTION_REFRESH = LISTVIEW_ACTION_INIT << 1;
    public static final int LISTVIEW_ACTION_SCROLL = 0x03;
    /**
     * These strings are only fixed names and keys for stored values. Changing one makes data saved
     * under the old name unreachable.
     */
    public static final String USER_INFO = "sharePreference_userinfo";
    public static final String APP_INFO = "sharePreference_appinfo";
    public static final String S_TOKEN = "user_token";
    public static final String S_USER_FAVOR = "user_favor";
    public static final String S_USER_ID = "user_id";
    public static final String S_USER_NAME = "s_user_name";
    public static final String S_HEAD = "user_head";
    public static final String S_BRIEF = "user_brief";
    /**
     * Begins with "/", so any base directory joined in front of it should not end with a
     * separator.
     */
    public static final String S_FILE = "/YIPAI";
    public static final String S_PIC = "/YIPAIPIC";
    public static final String S_NICKNAME = "user_nickname";
    public static final String S_GENDER = "user_gender";
    public static final String S_PROVINCE = "user_province";
    public static final String S_CITY = "user_city";
    public static final String S_USER_POINTS = "user_points";
    public static final String S_DEVICE_TOKEN = "s_device_token";
    public static final String PWD_END = "YOUR_PWD_END";
    public static final String M_USERNAME = "mall_usernma";
    public static final String M_PWD = "mall_password";
    public static final String A_MESSAGE = "message";
    public static final String S_VERSION = "s_version";
}
