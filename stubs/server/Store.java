// Stand-in for the app's backend server (FinalData.BASE_URL): its in-memory state (users, posts, comments,
// likes, follows, favourites, messages, topics, votes, uploads, SMS codes, tokens), loaded from data.json,
// and the JSON rows it answers with (keys as the app's beans name them).
package server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final class User {
        String Id, Mobile = "", Password = "", UserName = "", Nickname = "", HeaderImg = "", Signature = "",
                Gender = "", Province = "", City = "", Points = "0", MallUserName = "", MallPassword = "", WxOpenId = "",
                QqOpenId = "";
    }

    static final class Content {
        String CYJ_Id, UserId, Subject = "", Detail = "", AudioLink = "", VideoLink = "", TickectLink = "",
                ImageSizes = "", Company = "", Price = "", CreatedTime = "";
        int ItemType;
        boolean Banner;
        List<String> ImageLinks = new ArrayList<>(), MainImageLinks = new ArrayList<>(), Tags = new ArrayList<>(),
                RealImages = new ArrayList<>();
    }

    static final class Comment {
        String Id, CYJ_Id, UserId, Comments = "", CreatedTime = "";
        List<Reply> ReplyList = new ArrayList<>();
    }

    static final class Reply {
        String Id, UserId, ToUserId = "", Comments = "", CreatedTime = "";
    }

    static final class Topic {
        String Id, UserId, Title = "", Content = "", CreatedTime = "";
        List<String> Tags = new ArrayList<>(), Imgs = new ArrayList<>();
    }

    static final class SubTopic {
        String Id, TopicId, UserId, Title = "", Content = "", CreatedTime = "";
        List<String> Tags = new ArrayList<>(), Imgs = new ArrayList<>();
        Set<String> Upvoters = new LinkedHashSet<>();
    }

    static final class TcComment {
        String Id, SubTopicId, UserId, Content = "", CreatedTime = "";
        Set<String> Upvoters = new LinkedHashSet<>();
        List<TcReply> ReplyList = new ArrayList<>();
    }

    static final class TcReply {
        String Id, UserId, ToUserId = "", Content = "", CreatedTime = "";
    }

    static final class Activity {
        String Id, Title = "", BackgroudColor = "#FF6699", Imgs = "", StartTime = "", EndTime = "",
                Instructions1 = "", Instructions2 = "", Instructions3 = "", JoinNote1 = "", JoinNote2 = "", Notes = "";
    }

    static final class Entry {
        String Id, ActivityId, UserId = "", Title = "", Phone = "", ImageSizes = "";
        int ContentNumber, NumberOfVotes;
        List<String> Imgs = new ArrayList<>();
        Set<String> Votes = new HashSet<>(); // "userId|yyyy-MM-dd"
    }

    static final class Message {
        String Id, UserId, FromUserId, Message, ReferenceKey1, CreatedTime, ReceivedTime = "";
        int TypeId;
    }

    static final class Favorite {
        String UserId, Id, CreatedTime = "";
        int FavoriteType = 1;
    }

    // --- state (the first group is read from data.json) ---
    List<User> Users = new ArrayList<>();
    List<Content> Contents = new ArrayList<>();
    List<Comment> Comments = new ArrayList<>();
    List<Topic> Topics = new ArrayList<>();
    List<SubTopic> SubTopics = new ArrayList<>();
    List<TcComment> TcComments = new ArrayList<>();
    List<Activity> Activities = new ArrayList<>();
    List<Entry> Entries = new ArrayList<>();
    List<String> StartImages = new ArrayList<>();
    List<List<String>> Follows = new ArrayList<>(); // [userId, followedUserId], applied as FollowUser
    List<List<String>> Likes = new ArrayList<>();   // [userId, CYJ_Id], applied as Follow
    List<Favorite> Favorites = new ArrayList<>();

    transient List<String[]> follows = new ArrayList<>(), likes = new ArrayList<>();
    transient List<Message> messages = new ArrayList<>();
    transient Map<String, String> tokens = new HashMap<>(), smsCodes = new HashMap<>();
    transient Set<String> verifiedPhones = new HashSet<>();
    transient Map<String, byte[]> uploads = new HashMap<>();
    transient String base = "", version = "1.0", downloadUrl = "", updateText = "";
    transient int seq = 1000, failUploads;

    static Store load(File data, String appVersion) throws IOException {
        Store st;
        try (Reader in = new InputStreamReader(Files.newInputStream(data.toPath()), StandardCharsets.UTF_8)) {
            st = new Gson().fromJson(in, Store.class);
        }
        st.init(appVersion);
        return st;
    }

    private void init(String appVersion) {
        version = appVersion;
        for (Activity a : Activities) {
            a.StartTime = relativeTime(a.StartTime);
            a.EndTime = relativeTime(a.EndTime);
        }
        for (List<String> f : Follows) {
            follow(f.get(0), f.get(1));
        }
        for (List<String> l : Likes) {
            like(l.get(0), l.get(1));
        }
    }

    // "+3d" / "-2h" (days or hours from now) become "yyyy-MM-dd HH:mm:ss"; other text stays
    private static String relativeTime(String t) {
        Matcher m = Pattern.compile("([+-]\\d+)([dh])").matcher(t.trim());
        if (!m.matches()) {
            return t;
        }
        long unit = m.group(2).equals("d") ? 86400000L : 3600000L;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + Long.parseLong(m.group(1)) * unit));
    }

    // --- helpers ---
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return map;
    }

    static String json(Object o) {
        return new Gson().toJson(o);
    }

    static Map<String, Object> ok(String msg) {
        return m("code", "0", "msg", msg);
    }

    static Map<String, Object> fail(String msg) {
        return m("code", "1", "msg", msg);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    String newId() {
        return String.valueOf(++seq);
    }

    /** Data and stored URLs may be relative ("news/red.png"); answers carry absolute ones. */
    String abs(String url) {
        if (url == null || url.isEmpty() || url.matches("(?i)[a-z]+:.*")) {
            return url == null ? "" : url;
        }
        return base + url.replaceFirst("^/+", "");
    }

    List<String> abs(List<String> urls) {
        List<String> out = new ArrayList<>();
        for (String u : urls) {
            out.add(abs(u));
        }
        return out;
    }

    String absJoined(List<String> urls) {
        return String.join(";", abs(urls));
    }

    /** Tags or URLs the app joins with "|" (or ";"). */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("[|;]")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    /** {"Rows": one page}; page from 1, pagesize defaults to 10; a short page means the end. */
    static Map<String, Object> page(List<?> all, StubServer.Req r) {
        int page = Math.max(1, r.i("page", 1)), size = Math.max(1, r.i("pagesize", 10));
        int from = Math.min(all.size(), (page - 1) * size);
        return m("Rows", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    User user(String id) {
        for (User u : Users) {
            if (u.Id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : Users) {
            if (!phone.isEmpty() && u.Mobile.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    String name(String userId) {
        User u = user(userId);
        return u == null ? "" : u.Nickname.isEmpty() ? u.UserName : u.Nickname;
    }

    String avatar(String userId) {
        User u = user(userId);
        return u == null ? "" : abs(u.HeaderImg);
    }

    Content content(String id) {
        for (Content c : Contents) {
            if (c.CYJ_Id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    Topic topic(String id) {
        for (Topic t : Topics) {
            if (t.Id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    SubTopic subTopic(String id) {
        for (SubTopic s : SubTopics) {
            if (s.Id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    static int indexOf(List<String[]> edges, String a, String b) {
        for (int i = 0; i < edges.size(); i++) {
            if (edges.get(i)[0].equals(a) && edges.get(i)[1].equals(b)) {
                return i;
            }
        }
        return -1;
    }

    boolean follows(String a, String b) {
        return indexOf(follows, a, b) >= 0;
    }

    boolean liked(String userId, String cyjId) {
        return indexOf(likes, userId, cyjId) >= 0;
    }

    Favorite favorite(String userId, String id, int type) {
        for (Favorite f : Favorites) {
            if (f.UserId.equals(userId) && f.Id.equals(id) && (f.FavoriteType == 2) == (type == 2)) {
                return f;
            }
        }
        return null;
    }

    int count(List<String[]> edges, int side, String id) {
        int n = 0;
        for (String[] e : edges) {
            if (e[side].equals(id)) {
                n++;
            }
        }
        return n;
    }

    /** A message to `to` about what `from` did; none to oneself. */
    void message(String to, String from, int type, String ref, String text) {
        if (to == null || to.equals(from) || user(to) == null) {
            return;
        }
        Message msg = new Message();
        msg.Id = newId();
        msg.UserId = to;
        msg.FromUserId = from;
        msg.TypeId = type;
        msg.ReferenceKey1 = ref;
        msg.Message = name(from) + text;
        msg.CreatedTime = now();
        messages.add(msg);
    }

    /** FollowUser: true if the edge is new; messages type 1 (new fan) or 2 (followed back). */
    boolean follow(String a, String b) {
        if (follows(a, b)) {
            return false;
        }
        follows.add(new String[]{a, b});
        boolean back = follows(b, a);
        message(b, a, back ? 2 : 1, a, back ? " 回关了你" : " 关注了你");
        return true;
    }

    /** Follow (like a post): true if new; message type 4 to its author. */
    boolean like(String userId, String cyjId) {
        if (liked(userId, cyjId)) {
            return false;
        }
        likes.add(new String[]{userId, cyjId});
        Content c = content(cyjId);
        message(c.UserId, userId, 4, cyjId, " 喜欢了你的作品《" + c.Subject + "》");
        return true;
    }

    /** Newest first: by CreatedTime, then later-added first. */
    static <T> List<T> newestFirst(List<T> items, java.util.function.Function<T, String> time) {
        List<T> out = new ArrayList<>(items);
        Collections.reverse(out);
        out.sort((x, y) -> time.apply(y).compareTo(time.apply(x)));
        return out;
    }

    // --- rows, keyed as the app's beans ---
    Map<String, Object> userInfo(User u) {
        return m("Id", u.Id, "UserName", u.UserName, "Nickname", u.Nickname, "HeaderImg", abs(u.HeaderImg),
                "Signature", u.Signature, "Gender", u.Gender, "Province", u.Province, "City", u.City,
                "Points", u.Points, "Mobile", u.Mobile);
    }

    Map<String, Object> fansUser(User u, String viewer) {
        return m("Id", u.Id, "UserName", name(u.Id), "UserAvatar", abs(u.HeaderImg),
                "UserFollowed", follows(viewer, u.Id));
    }

    Map<String, Object> contentRow(Content c, String viewer) {
        List<String> likers = new ArrayList<>();
        for (String[] l : likes) {
            if (l[1].equals(c.CYJ_Id)) {
                likers.add(avatar(l[0]));
            }
        }
        return m("CYJ_Id", c.CYJ_Id, "UserId", c.UserId, "UserName", name(c.UserId), "UserAvatar", avatar(c.UserId),
                "CreatedTime", c.CreatedTime, "ItemType", c.ItemType, "Subject", c.Subject, "Detail", c.Detail,
                "ImageLinks", abs(c.ImageLinks),
                "MainImageLinks", abs(c.MainImageLinks.isEmpty() ? c.ImageLinks : c.MainImageLinks),
                "Tags", c.Tags, "AudioLink", abs(c.AudioLink), "VideoLink", abs(c.VideoLink),
                "TickectLink", c.TickectLink, "ImageSizes", c.ImageSizes, "Company", c.Company, "Price", c.Price,
                "FollowerAvatars", likers, "Favorite", favorite(viewer, c.CYJ_Id, 1) != null,
                "Followed", liked(viewer, c.CYJ_Id), "UserFollowed", follows(viewer, c.UserId));
    }

    List<Map<String, Object>> contentRows(List<Content> list, String viewer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Content c : list) {
            rows.add(contentRow(c, viewer));
        }
        return rows;
    }

    Map<String, Object> commentRow(Comment c) {
        List<Map<String, Object>> replies = new ArrayList<>();
        for (Reply r : c.ReplyList) {
            replies.add(m("Id", r.Id, "CYJCommentId", c.Id, "UserId", r.UserId, "UserName", name(r.UserId),
                    "ToUserId", r.ToUserId, "ToUserName", name(r.ToUserId), "Comments", r.Comments,
                    "CreatedTime", r.CreatedTime));
        }
        Content content = content(c.CYJ_Id);
        return m("Id", c.Id, "CYJ_Id", c.CYJ_Id, "UserId", c.UserId, "UserName", name(c.UserId),
                "UserAvatar", avatar(c.UserId), "CreatedTime", c.CreatedTime, "Comments", c.Comments,
                "ItemType", content == null ? "" : String.valueOf(content.ItemType), "ReplyList", replies);
    }

    int subTopicCount(String topicId) {
        int n = 0;
        for (SubTopic s : SubTopics) {
            if (s.TopicId.equals(topicId)) {
                n++;
            }
        }
        return n;
    }

    int tcCommentCount(String subTopicId) {
        int n = 0;
        for (TcComment c : TcComments) {
            if (c.SubTopicId.equals(subTopicId)) {
                n++;
            }
        }
        return n;
    }

    Map<String, Object> topicRow(Topic t) {
        return m("Id", t.Id, "UserId", t.UserId, "UserName", name(t.UserId), "UserAvatar", avatar(t.UserId),
                "CreatedTime", t.CreatedTime, "Title", t.Title, "Content", t.Content,
                "ReplyCount", subTopicCount(t.Id), "Imgs", absJoined(t.Imgs), "Tags", String.join(";", t.Tags));
    }

    Map<String, Object> subTopicRow(SubTopic s, String viewer) {
        return m("Id", s.Id, "TopicId", s.TopicId, "UserId", s.UserId, "UserName", name(s.UserId),
                "UserAvatar", avatar(s.UserId), "CreatedTime", s.CreatedTime, "Title", s.Title, "Content", s.Content,
                "Imgs", absJoined(s.Imgs), "Tags", String.join(";", s.Tags), "UpvoteCount", s.Upvoters.size(),
                "ReplyCount", tcCommentCount(s.Id), "UpVote", s.Upvoters.contains(viewer),
                "Favorite", favorite(viewer, s.Id, 2) != null, "UserFollowed", follows(viewer, s.UserId));
    }

    Map<String, Object> tcCommentRow(TcComment c, String viewer) {
        List<Map<String, Object>> replies = new ArrayList<>();
        for (TcReply r : c.ReplyList) {
            replies.add(m("Id", r.Id, "ParentCommentId", c.Id, "UserId", r.UserId, "UserName", name(r.UserId),
                    "ToUserId", r.ToUserId, "ToUserName", name(r.ToUserId), "Content", r.Content,
                    "CreatedTime", r.CreatedTime));
        }
        return m("Id", c.Id, "SubTopicId", c.SubTopicId, "UserId", c.UserId, "UserName", name(c.UserId),
                "UserAvatar", avatar(c.UserId), "CreatedTime", c.CreatedTime, "Content", c.Content,
                "UpVote", c.Upvoters.contains(viewer), "UpvoteCount", c.Upvoters.size(), "ReplyList", replies);
    }

    Map<String, Object> activityRow(Activity a) {
        return m("Id", a.Id, "Title", a.Title, "BackgroudColor", a.BackgroudColor, "Imgs", abs(a.Imgs),
                "StartTime", a.StartTime, "EndTime", a.EndTime, "Instructions1", a.Instructions1,
                "Instructions2", a.Instructions2, "Instructions3", a.Instructions3, "JoinNote1", a.JoinNote1,
                "JoinNote2", a.JoinNote2, "Notes", a.Notes);
    }

    Map<String, Object> entryRow(Entry e) {
        String[] xy = e.ImageSizes.split("\\*");
        boolean sized = xy.length == 2 && xy[0].matches("\\d+(\\.\\d+)?") && xy[1].matches("\\d+(\\.\\d+)?");
        return m("Id", e.Id, "ActivityId", e.ActivityId, "ContentNumber", String.valueOf(e.ContentNumber),
                "Title", e.Title, "UserId", e.UserId, "NumberOfVotes", e.NumberOfVotes, "Imgs", absJoined(e.Imgs),
                "ImageSizes", e.ImageSizes, "X", sized ? xy[0] : "", "Y", sized ? xy[1] : "");
    }

    Map<String, Object> messageRow(Message msg) {
        return m("Id", msg.Id, "TypeId", msg.TypeId, "UserId", msg.UserId, "FromUserId", msg.FromUserId,
                "CreatedTime", msg.CreatedTime, "ReceivedTime", msg.ReceivedTime, "CreatedBy", name(msg.FromUserId),
                "Message", msg.Message, "ReferenceKey1", msg.ReferenceKey1, "FromUserAvatar", avatar(msg.FromUserId));
    }
}
