// Stand-in for the app's backend server (FinalData.BASE_URL): topics (TC) with their replies, comments and
// upvotes, and vote activities with their entries, votes and joins.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Store.fail;
import static server.Store.ok;
import static server.Store.page;

final class TopicVoteApi {

    static void register(StubServer srv) {
        Store st = srv.store;

        srv.route("api1_0/Ciyunjie/GetTCTopics", r -> page(topicRows(st, false), r));
        srv.route("api1_0/Ciyunjie/GetHotTCTopics", r -> page(topicRows(st, true), r));

        // replies of a topic (TopicId) or one reply (SubTopicId); SortType 1 newest, 2 most upvoted, 3 most commented
        srv.route("api1_0/Ciyunjie/GetTCSubTopics", r -> {
            List<Store.SubTopic> list = new ArrayList<>();
            for (Store.SubTopic s : Store.newestFirst(st.SubTopics, s -> s.CreatedTime)) {
                if ((r.id("TopicId").isEmpty() || s.TopicId.equals(r.id("TopicId")))
                        && (r.id("SubTopicId").isEmpty() || s.Id.equals(r.id("SubTopicId")))) {
                    list.add(s);
                }
            }
            if (r.i("SortType", 1) == 2) {
                list.sort(Comparator.comparingInt((Store.SubTopic s) -> -s.Upvoters.size()));
            } else if (r.i("SortType", 1) == 3) {
                list.sort(Comparator.comparingInt((Store.SubTopic s) -> -st.tcCommentCount(s.Id)));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.SubTopic s : list) {
                rows.add(st.subTopicRow(s, r.id("UserId")));
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/GetTCSubTopicsComments", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.TcComment c : Store.newestFirst(st.TcComments, c -> c.CreatedTime)) {
                if (c.SubTopicId.equals(r.id("SubTopicId"))) {
                    rows.add(st.tcCommentRow(c, r.id("UserId")));
                }
            }
            return page(rows, r);
        });

        srv.route("api1_0/Ciyunjie/UpvoteSubTopic", r -> {
            Store.SubTopic s = st.subTopic(r.id("subTopicId"));
            if (st.user(r.id("userId")) == null) {
                return fail("请先登录");
            }
            if (s == null) {
                return fail("内容不存在");
            }
            return s.Upvoters.add(r.id("userId")) ? ok("点赞成功") : fail("已经赞过了");
        });

        srv.route("api1_0/Ciyunjie/UpvoteTCComments", r -> {
            Store.TcComment c = tcComment(st, r.id("commentsId"));
            if (st.user(r.id("userId")) == null) {
                return fail("请先登录");
            }
            if (c == null) {
                return fail("评论不存在");
            }
            return c.Upvoters.add(r.id("userId")) ? ok("点赞成功") : fail("已经赞过了");
        });

        srv.route("api1_0/Ciyunjie/AddSubTopicComments", r -> {
            Store.SubTopic s = st.subTopic(r.id("SubTopicId"));
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (s == null) {
                return fail("内容不存在");
            }
            if (r.s("Content").trim().isEmpty()) {
                return fail("评论内容不能为空");
            }
            Store.TcComment c = new Store.TcComment();
            c.Id = st.newId();
            c.SubTopicId = s.Id;
            c.UserId = r.id("UserId");
            c.Content = r.s("Content");
            c.CreatedTime = Store.now();
            st.TcComments.add(c);
            return ok("评论成功");
        });

        srv.route("api1_0/Ciyunjie/ReplySubTopicComments", r -> {
            Store.TcComment parent = tcComment(st, r.id("ParentCommentId"));
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (parent == null) {
                return fail("评论不存在");
            }
            if (r.s("Content").trim().isEmpty()) {
                return fail("回复内容不能为空");
            }
            Store.TcReply reply = new Store.TcReply();
            reply.Id = st.newId();
            reply.UserId = r.id("UserId");
            reply.ToUserId = r.id("ToUserId").isEmpty() ? parent.UserId : r.id("ToUserId");
            reply.Content = r.s("Content");
            reply.CreatedTime = Store.now();
            parent.ReplyList.add(reply);
            return ok("回复成功");
        });

        srv.route("api1_0/Ciyunjie/CreateTopic", r -> {
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (r.s("Title").trim().isEmpty() && r.s("Content").trim().isEmpty() && r.id("Imgs").isEmpty()) {
                return fail("内容不能为空");
            }
            Store.Topic t = new Store.Topic();
            t.Id = st.newId();
            t.UserId = r.id("UserId");
            t.Title = r.s("Title");
            t.Content = r.s("Content");
            t.Tags = Store.split(r.s("Tags"));
            t.Imgs = Store.split(r.id("Imgs"));
            t.CreatedTime = Store.now();
            st.Topics.add(t);
            return ok("发表成功");
        });

        // a reply to a topic (ParentId): tags arrive joined with "|" and are answered joined with ";"
        srv.route("api1_0/Ciyunjie/JoinTopic", r -> {
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (st.topic(r.id("ParentId")) == null) {
                return fail("话题不存在");
            }
            if (r.s("Content").trim().isEmpty() && r.id("Imgs").isEmpty()) {
                return fail("内容不能为空");
            }
            Store.SubTopic s = new Store.SubTopic();
            s.Id = st.newId();
            s.TopicId = r.id("ParentId");
            s.UserId = r.id("UserId");
            s.Title = r.s("Title");
            s.Content = r.s("Content");
            s.Tags = Store.split(r.s("Tags"));
            s.Imgs = Store.split(r.id("Imgs"));
            s.CreatedTime = Store.now();
            st.SubTopics.add(s);
            return ok("发表成功");
        });

        // the activity of an ItemType 3 post (Id = its CYJ_Id); without Id, all of them
        srv.route("api1_0/Vote/GetActivities", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.Activity a : st.Activities) {
                if (r.id("Id").isEmpty() || a.Id.equals(r.id("Id"))) {
                    rows.add(st.activityRow(a));
                }
            }
            return page(rows, r);
        });

        // entries; SearchText matches number or title; SortType 1 join order, 2 most votes (default), 3 fewest
        srv.route("api1_0/Vote/GetActivityContents", r -> {
            String text = r.s("SearchText").trim().toLowerCase(Locale.ROOT);
            List<Store.Entry> list = new ArrayList<>();
            int total = 0;
            for (Store.Entry e : st.Entries) {
                if (e.ActivityId.equals(r.id("Id"))) {
                    total++;
                    if (text.isEmpty() || String.valueOf(e.ContentNumber).contains(text)
                            || e.Title.toLowerCase(Locale.ROOT).contains(text)) {
                        list.add(e);
                    }
                }
            }
            list.sort(Comparator.comparingInt((Store.Entry e) -> e.ContentNumber));
            int sort = r.i("SortType", 2);
            if (sort != 1) {
                list.sort(Comparator.comparingInt((Store.Entry e) -> sort == 3 ? e.NumberOfVotes : -e.NumberOfVotes));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Store.Entry e : list) {
                rows.add(st.entryRow(e));
            }
            Map<String, Object> out = page(rows, r);
            out.put("Total", total);
            return out;
        });

        // one vote per user per entry per day, while the activity runs
        srv.route("api1_0/Vote/DoVote", r -> {
            Store.Entry e = null;
            for (Store.Entry x : st.Entries) {
                if (x.Id.equals(r.id("contentId"))) {
                    e = x;
                }
            }
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            if (e == null) {
                return fail("参赛作品不存在");
            }
            String closed = closed(activity(st, e.ActivityId));
            if (closed != null) {
                return fail(closed);
            }
            if (!e.Votes.add(r.id("UserId") + "|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                return fail("今天已经为TA投过票了");
            }
            e.NumberOfVotes++;
            return ok("投票成功");
        });

        srv.route("api1_0/Vote/JoinActivity", r -> {
            Store.Activity a = activity(st, r.id("ActivityId"));
            if (st.user(r.id("UserId")) == null) {
                return fail("请先登录");
            }
            String closed = closed(a);
            if (closed != null) {
                return fail(closed);
            }
            if (r.id("Imgs").isEmpty()) {
                return fail("请上传照片");
            }
            Store.Entry e = new Store.Entry();
            e.Id = st.newId();
            e.ActivityId = a.Id;
            for (Store.Entry x : st.Entries) {
                if (x.ActivityId.equals(a.Id)) {
                    e.ContentNumber = Math.max(e.ContentNumber, x.ContentNumber);
                }
            }
            e.ContentNumber++;
            e.UserId = r.id("UserId");
            e.Title = r.s("Title");
            e.Phone = r.id("phone");
            e.ImageSizes = r.id("ImageSizes");
            e.Imgs = Store.split(r.id("Imgs"));
            st.Entries.add(e);
            return ok("报名成功，编号" + e.ContentNumber);
        });
    }

    private static List<Map<String, Object>> topicRows(Store st, boolean hot) {
        List<Store.Topic> list = Store.newestFirst(st.Topics, t -> t.CreatedTime);
        if (hot) {
            list.sort(Comparator.comparingInt((Store.Topic t) -> -st.subTopicCount(t.Id)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Topic t : list) {
            rows.add(st.topicRow(t));
        }
        return rows;
    }

    private static Store.TcComment tcComment(Store st, String id) {
        for (Store.TcComment c : st.TcComments) {
            if (c.Id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static Store.Activity activity(Store st, String id) {
        for (Store.Activity a : st.Activities) {
            if (a.Id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Why the activity takes no votes or entries now, or null while it runs. */
    private static String closed(Store.Activity a) {
        if (a == null) {
            return "活动不存在";
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return now.compareTo(a.StartTime) < 0 ? "活动还未开始" : now.compareTo(a.EndTime) > 0 ? "活动已结束" : null;
    }
}
