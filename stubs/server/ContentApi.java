// Stand-in for the app's backend server (FinalData.BASE_URL): posts and their feeds, comments, likes
// (Follow/UnFollow), favourites, follows of users, profiles, messages, uploads (fileUpload.ashx), publishing
// and the share page.
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.fail;
import static server.Store.m;
import static server.Store.ok;
import static server.Store.page;

final class ContentApi {

    static void register(StubServer srv) {
        Store st = srv.store;

        // the feed; filters: CYJ_Id (one post), ItemTypes / ItemTypesString ("3|4"), Tags (one tag)
        srv.route("api1_0/Ciyunjie/GetCYJContents", r -> page(st.contentRows(filter(st, r), r.id("UserId")), r));

        srv.route("api1_0/Ciyunjie/gethotcyjcontents", r -> {
            List<Store.Content> list = filter(st, r);
            list.sort((a, b) -> st.count(st.likes, 1, b.CYJ_Id) - st.count(st.likes, 1, a.CYJ_Id));
            return page(st.contentRows(list, r.id("UserId")), r);
        });

        srv.route("api1_0/Ciyunjie/GetBannerCYJContents", r -> {
            List<Store.Content> list = new ArrayList<>();
            for (Store.Content c : filter(st, r)) {
                if (c.Banner) {
                    list.add(c);
                }
            }
            return page(st.contentRows(list, r.id("UserId")), r);
        });

        // posts by UserId, flags for UserId2 (the viewer) or else UserId
        srv.route("api1_0/Ciyunjie/GetMyCYJContents", r -> {
            List<Store.Content> list = new ArrayList<>();
            for (Store.Content c : filter(st, r)) {
                if (c.UserId.equals(r.id("UserId"))) {
                    list.add(c);
                }
            }
            String viewer = r.id("UserId2").isEmpty() ? r.id("UserId") : r.id("UserId2");
            return page(st.contentRows(list, viewer), r);
        });

        // the posts the user liked, latest like first
        srv.route("api1_0/Ciyunjie/GetMyFollowedCYJContents", r -> {
            List<Store.Content> list = new ArrayList<>();
            for (int i = st.likes.size() - 1; i >= 0; i--) {
                if (st.likes.get(i)[0].equals(r.id("UserId")) && st.content(st.likes.get(i)[1]) != null) {
                    list.add(st.content(st.likes.get(i)[1]));
                }
            }
            return page(st.contentRows(list, r.id("UserId")), r);
        });

        srv.route("api1_0/Ciyunjie/GetCYJProductRealImages", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            Store.Content c = st.content(r.id("CYJ_Id"));
            for (String url : c == null ? new ArrayList<String>() : c.RealImages) {
                rows.add(m("ImageUrl", st.abs(url)));
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetMyFavorite", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = st.Favorites.size() - 1; i >= 0; i--) {
                Store.Favorite f = st.Favorites.get(i);
                if (!f.UserId.equals(r.id("UserId"))) {
                    continue;
                }
                if (f.FavoriteType == 2) {
                    Store.SubTopic s = st.subTopic(f.Id);
                    if (s != null) {
                        rows.add(m("Id", s.Id, "FavoriteType", 2, "Title", s.Title.trim().isEmpty() ? topicTitle(st, s) : s.Title,
                                "SubTitle", s.Content, "Images", st.absJoined(s.Imgs), "CreatedTime", f.CreatedTime));
                    }
                } else if (st.content(f.Id) != null) {
                    Store.Content c = st.content(f.Id);
                    rows.add(m("Id", c.CYJ_Id, "FavoriteType", f.FavoriteType, "Title", c.Subject, "SubTitle", c.Detail,
                            "Images", st.absJoined(c.ImageLinks), "CreatedTime", f.CreatedTime));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetMyFans", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = st.follows.size() - 1; i >= 0; i--) {
                String[] e = st.follows.get(i);
                if (e[1].equals(r.id("UserId")) && st.user(e[0]) != null) {
                    rows.add(st.fansUser(st.user(e[0]), r.id("UserId")));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetFollowedUsers", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = st.follows.size() - 1; i >= 0; i--) {
                String[] e = st.follows.get(i);
                if (e[0].equals(r.id("UserId")) && st.user(e[1]) != null) {
                    rows.add(st.fansUser(st.user(e[1]), r.id("UserId")));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/SearchCustomer", r -> {
            String text = r.id("Text").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.User u : st.Users) {
                if ((u.Nickname + "\n" + u.UserName).toLowerCase(Locale.ROOT).contains(text)) {
                    rows.add(st.fansUser(u, r.id("UserId")));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetUserSummary", r -> {
            String id = r.id("UserId");
            Store.User u = st.user(id);
            int favorites = 0;
            for (Store.Favorite f : st.Favorites) {
                if (f.UserId.equals(id)) {
                    favorites++;
                }
            }
            Map<String, Object> out = m("code", u == null ? "1" : "0", "msg", u == null ? "用户不存在" : "",
                    "NumberOfFavorites", favorites, "NumberOfFollows", st.count(st.follows, 0, id),
                    "NumberOfFans", st.count(st.follows, 1, id), "isFollowed", st.follows(r.id("appUserId"), id));
            Store.User shown = u;
            if (shown == null) {
                shown = new Store.User();
                shown.Id = id;
            }
            out.put("User", st.userInfo(shown));
            return out;
        });

        srv.route("api1_0/Ciyunjie/GetMyMessages", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = st.messages.size() - 1; i >= 0; i--) {
                if (st.messages.get(i).UserId.equals(r.id("UserId"))) {
                    rows.add(st.messageRow(st.messages.get(i)));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetUnReadMessageCount", r -> {
            int n = 0;
            for (Store.Message msg : st.messages) {
                if (msg.UserId.equals(r.id("UserId")) && msg.ReceivedTime.isEmpty()) {
                    n++;
                }
            }
            return m("code", "0", "msg", "", "data", n);
        });

        srv.route("api1_0/Ciyunjie/MarkAllMessagesReceived", r -> {
            for (Store.Message msg : st.messages) {
                if (msg.UserId.equals(r.id("UserId")) && msg.ReceivedTime.isEmpty()) {
                    msg.ReceivedTime = Store.now();
                }
            }
            return ok("已全部标为已读");
        });

        // one or more message ids (id / ids / messageId, separated by , ; |)
        srv.route("api1_0/Ciyunjie/MarkMessagesReceived", r -> {
            List<String> ids = Store.split(AccountApi.first(r, "id", "ids", "messageid", "messageids").replace(',', ';'));
            int n = 0;
            for (Store.Message msg : st.messages) {
                if (ids.contains(msg.Id) && msg.ReceivedTime.isEmpty()) {
                    msg.ReceivedTime = Store.now();
                    n++;
                }
            }
            return n > 0 ? ok("已标为已读") : fail("没有未读的这条消息");
        });

        // like a post
        srv.route("api1_0/Ciyunjie/Follow", r -> {
            String err = userAndContent(st, r);
            if (err != null) {
                return fail(err);
            }
            st.like(r.id("UserId"), r.id("CYJ_Id"));
            return ok("点赞成功");
        });

        srv.route("api1_0/Ciyunjie/UnFollow", r -> {
            String err = userAndContent(st, r);
            if (err != null) {
                return fail(err);
            }
            int i = Store.indexOf(st.likes, r.id("UserId"), r.id("CYJ_Id"));
            if (i >= 0) {
                st.likes.remove(i);
            }
            return ok("已取消点赞");
        });

        srv.route("api1_0/Ciyunjie/FollowUser", r -> {
            String a = r.id("UserId"), b = r.id("FollowUserId");
            if (st.user(a) == null) {
                return fail("请先登录");
            }
            if (st.user(b) == null) {
                return fail("用户不存在");
            }
            if (a.equals(b)) {
                return fail("不能关注自己");
            }
            st.follow(a, b);
            return ok("关注成功");
        });

        srv.route("api1_0/Ciyunjie/UnFollowUser", r -> {
            int i = Store.indexOf(st.follows, r.id("UserId"), r.id("FollowUserId"));
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (i >= 0) {
                st.follows.remove(i);
            }
            return ok("已取消关注");
        });

        // a post (CYJ_Id), or a topic reply with FavoriteType 2 (its id in CYJ_Id)
        srv.route("api1_0/Ciyunjie/Favorite", r -> {
            int type = r.i("FavoriteType", 1);
            String id = r.id("CYJ_Id"), user = r.id("UserId");
            if (st.user(user) == null) {
                return fail("请先登录");
            }
            if (type == 2 ? st.subTopic(id) == null : st.content(id) == null) {
                return fail("内容不存在");
            }
            if (st.favorite(user, id, type) == null) {
                Store.Favorite f = new Store.Favorite();
                f.UserId = user;
                f.Id = id;
                f.FavoriteType = type;
                f.CreatedTime = Store.now();
                st.Favorites.add(f);
            }
            return ok("收藏成功");
        });

        srv.route("api1_0/Ciyunjie/RemoveFavorite", r -> {
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            st.Favorites.remove(st.favorite(r.id("UserId"), r.id("CYJ_Id"), r.i("FavoriteType", 1)));
            return ok("已取消收藏");
        });

        srv.route("api1_0/Ciyunjie/GetCYJComments", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.Comment c : Store.newestFirst(st.Comments, c -> c.CreatedTime)) {
                if (c.CYJ_Id.equals(r.id("CYJ_Id"))) {
                    rows.add(st.commentRow(c));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/AddComments", r -> {
            String err = userAndContent(st, r);
            if (err != null) {
                return fail(err);
            }
            if (r.s("Comments").trim().isEmpty()) {
                return fail("评论内容不能为空");
            }
            Store.Comment c = new Store.Comment();
            c.Id = st.newId();
            c.CYJ_Id = r.id("CYJ_Id");
            c.UserId = r.id("UserId");
            c.Comments = r.s("Comments");
            c.CreatedTime = Store.now();
            st.Comments.add(c);
            st.message(st.content(c.CYJ_Id).UserId, c.UserId, 3, c.CYJ_Id, " 评论了你的作品：" + c.Comments);
            return ok("评论成功");
        });

        // a reply under a top-level comment (CYJCommentId), to ToUserId
        srv.route("api1_0/Ciyunjie/ReplyComment", r -> {
            Store.Comment parent = null;
            for (Store.Comment c : st.Comments) {
                if (c.Id.equals(r.id("CYJCommentId"))) {
                    parent = c;
                }
            }
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (parent == null) {
                return fail("评论不存在");
            }
            if (r.s("Comments").trim().isEmpty()) {
                return fail("回复内容不能为空");
            }
            Store.Reply reply = new Store.Reply();
            reply.Id = st.newId();
            reply.UserId = r.id("UserId");
            reply.ToUserId = r.id("ToUserId").isEmpty() ? parent.UserId : r.id("ToUserId");
            reply.Comments = r.s("Comments");
            reply.CreatedTime = Store.now();
            parent.ReplyList.add(reply);
            st.message(reply.ToUserId, reply.UserId, 3, parent.CYJ_Id, " 回复了你：" + reply.Comments);
            return ok("回复成功");
        });

        srv.route("api1_0/Ciyunjie/DeleteComments", r -> {
            for (Iterator<Store.Comment> it = st.Comments.iterator(); it.hasNext(); ) {
                if (it.next().Id.equals(r.id("id"))) {
                    it.remove();
                    return ok("删除成功");
                }
            }
            return fail("评论不存在");
        });

        // the author deletes a post: it leaves every list, with its comments, likes, favourites and messages
        srv.route("api1_0/Ciyunjie/DeleteCYJContent", r -> {
            Store.Content c = st.content(r.id("CYJ_Id"));
            if (c == null) {
                return fail("内容不存在");
            }
            if (!c.UserId.equals(r.id("UserId"))) {
                return fail("只能删除自己发布的内容");
            }
            st.Contents.remove(c);
            st.Comments.removeIf(x -> x.CYJ_Id.equals(c.CYJ_Id));
            st.likes.removeIf(x -> x[1].equals(c.CYJ_Id));
            st.Favorites.removeIf(x -> x.FavoriteType != 2 && x.Id.equals(c.CYJ_Id));
            st.messages.removeIf(x -> (x.TypeId == 3 || x.TypeId == 4) && x.ReferenceKey1.equals(c.CYJ_Id));
            return ok("删除成功");
        });

        // multipart: one file part (image / video / audio); answers its URL in msg
        srv.route("fileUpload.ashx", r -> {
            if (r.files.isEmpty()) {
                return fail("没有收到文件");
            }
            if (st.failUploads > 0) {
                st.failUploads--;
                return fail("上传失败，请重试");
            }
            String method = r.s("method").toLowerCase(Locale.ROOT);
            return ok(st.abs(store(st, r.files.get(0), method.contains("video") ? "video" : method.contains("audio") ? "audio" : "image")));
        });

        srv.route("api1_0/Ciyunjie/CreateCYJContent", r -> {
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            Store.Content c = new Store.Content();
            c.CYJ_Id = st.newId();
            c.UserId = r.id("UserId");
            c.ItemType = r.i("ItemType", 10);
            c.Subject = r.s("Subject");
            c.Detail = r.s("Detail");
            c.ImageSizes = r.id("ImageSizes");
            c.Tags = Store.split(r.s("TagsString"));
            c.AudioLink = r.id("AudioLink");
            c.VideoLink = r.id("VideoLink");
            c.ImageLinks = Store.split(r.id("ImageLinksString"));
            c.CreatedTime = Store.now();
            if (c.ImageLinks.isEmpty() && c.VideoLink.isEmpty() && c.Subject.trim().isEmpty() && c.Detail.trim().isEmpty()) {
                return fail("内容不能为空");
            }
            st.Contents.add(c);
            return ok("发表成功");
        });

        // FinalData.SHARE: the page a shared link opens (?id=<CYJ_Id or topic reply id>&type=3)
        srv.route("BSMgr/Share/Share", r -> {
            Store.Content c = st.content(r.id("id"));
            Store.SubTopic s = st.subTopic(r.id("id"));
            String title = c != null ? c.Subject : s != null ? s.Title : "内容不存在";
            String text = c != null ? c.Detail : s != null ? s.Content : "";
            String img = c != null && !c.ImageLinks.isEmpty() ? st.abs(c.ImageLinks.get(0))
                    : s != null && !s.Imgs.isEmpty() ? st.abs(s.Imgs.get(0)) : "";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                    + esc(title) + "</h1><p>" + esc(text) + "</p>" + (img.isEmpty() ? "" : "<img src=\"" + esc(img) + "\">")
                    + "</body></html>";
        });
    }

    /** Keeps an uploaded file in memory; answers its relative URL (served under news/ and news/raw/). */
    static String store(Store st, StubServer.Req.Upload f, String kind) {
        String ext = f.fileName.contains(".") ? f.fileName.substring(f.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!ext.matches("[a-z0-9]{1,5}")) {
            ext = kind.equals("video") ? "mp4" : kind.equals("audio") ? "amr" : "png";
        }
        String name = "u" + st.newId() + "." + ext;
        st.uploads.put(name, f.bytes);
        return "news/" + name;
    }

    private static String userAndContent(Store st, StubServer.Req r) {
        return st.user(r.id("UserId")) == null ? "请先登录" : st.content(r.id("CYJ_Id")) == null ? "内容不存在" : null;
    }

    private static String topicTitle(Store st, Store.SubTopic s) {
        Store.Topic t = st.topic(s.TopicId);
        return t == null ? "" : t.Title;
    }

    // newest first, filtered by CYJ_Id, ItemTypes / ItemTypesString and Tags (a tag of the post, case ignored)
    private static List<Store.Content> filter(Store st, StubServer.Req r) {
        List<String> types = Store.split((r.id("ItemTypes") + "|" + r.id("ItemTypesString")).replace(',', '|'));
        String text = r.s("Tags").trim().toLowerCase(Locale.ROOT);
        List<Store.Content> out = new ArrayList<>();
        for (Store.Content c : Store.newestFirst(st.Contents, c -> c.CreatedTime)) {
            String hay = ("\n" + String.join("\n", c.Tags) + "\n").toLowerCase(Locale.ROOT);
            if ((r.id("CYJ_Id").isEmpty() || c.CYJ_Id.equals(r.id("CYJ_Id")))
                    && (types.isEmpty() || types.contains(String.valueOf(c.ItemType)))
                    && (text.isEmpty() || hay.contains("\n" + text + "\n"))) {
                out.add(c);
            }
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
