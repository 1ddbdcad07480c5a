package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The discussion board: thread lists (all / mine / my replies / my favourites, three orders; times
 * in seconds), a thread with its comments, posting, deleting (author or admin), likes and
 * favourites; the star list of the most active users.
 */
class Forum {

    static void register(StubServer s) {
        State st = s.state();

        s.path("/user/starList", r -> {
            List<State.User> users = new ArrayList<State.User>(st.users);
            users.sort(Comparator.comparingInt((State.User u) -> -posts(st, u.uid)));
            List<Object> list = new ArrayList<Object>();
            for (State.User u : users) {
                list.add(new Reply().with("sortNum", list.size() + 1).with("userName", u.nickname).with("photo", u.photo())
                        .with("score", posts(st, u.uid)));
            }
            return Reply.ok(new Reply().with("list", list));
        });
        s.action("generaldiscusslist", r -> {
            String uid = r.p("uid");
            List<State.Thread> list = new ArrayList<State.Thread>();
            for (State.Thread t : st.threads) {
                boolean replied = false;
                for (State.Comment c : st.comments) {
                    replied |= c.threadId.equals(t.id) && c.uid.equals(uid);
                }
                String category = r.p("category");
                if ("2".equals(category) ? t.uid.equals(uid) : "4".equals(category) ? replied : "5".equals(category) ? t.collectors.contains(uid)
                        : !"3".equals(category) || t.top) {
                    list.add(t);
                }
            }
            Comparator<State.Thread> byTime = Comparator.comparingLong((State.Thread t) -> -t.created);
            if ("2".equals(r.p("sort"))) {
                list.sort(Comparator.comparingInt((State.Thread t) -> -comments(st, t.id).size()).thenComparing(byTime));
            } else if ("1".equals(r.p("sort"))) {
                list.sort(byTime);
            } else {
                list.sort(Comparator.comparing((State.Thread t) -> !t.top).thenComparing(Comparator.comparingLong((State.Thread t) -> -t.updated)));
            }
            List<Object> all = new ArrayList<Object>();
            for (State.Thread t : list) {
                all.add(thread(st, t, uid));
            }
            return Reply.ok().with("ret", "0").with("discusslist", Reply.page(all, r, 10)).with("nextpage", Reply.next(all, r, 10));
        });
        s.action("discusscontent", r -> {
            State.Thread t = thread(st, r.p("disscussid"));
            if (t == null) {
                return Reply.fail("帖子不存在");
            }
            t.clicks++;
            return Reply.ok().with("ret", "0").with("discusscontent", thread(st, t, r.p("uid")));
        });
        s.action("discusscomentslist", r -> {
            List<Object> all = new ArrayList<Object>();
            List<State.Comment> list = comments(st, r.p("disscussid"));
            for (int i = 0; i < list.size(); i++) {
                State.Comment c = list.get(i);
                all.add(new Reply().with("discusscomentsid", c.id).with("disscussid", c.threadId).with("text", c.text).with("content", c.text)
                        .with("createdtime", String.valueOf(c.created / 1000)).with("floor", String.valueOf(i + 2)).with("author", author(st, c.uid)));
            }
            return Reply.ok().with("ret", "0").with("commentslist", Reply.page(all, r, 10)).with("nextpage", Reply.next(all, r, 10));
        });
        s.action("adddiscusscontent", r -> {
            State.User u = st.user(r.p("uid"));
            if (u == null || empty(r.p("title")) || empty(r.p("text"))) {
                return Reply.fail(u == null ? "请先登录" : "标题和内容不能为空");
            }
            State.Thread t = new State.Thread();
            t.id = st.id();
            t.uid = u.uid;
            t.title = r.p("title");
            t.text = r.p("text");
            t.created = t.updated = System.currentTimeMillis();
            st.threads.add(t);
            return Reply.ok().with("ret", "0").with("disscussid", t.id);
        });
        s.action("adddiscusscomment", r -> {
            State.Thread t = thread(st, r.p("disscussid"));
            if (st.user(r.p("uid")) == null || t == null || empty(r.p("text"))) {
                return Reply.fail("回复失败");
            }
            State.Comment c = new State.Comment();
            c.id = st.id();
            c.threadId = t.id;
            c.uid = r.p("uid");
            c.text = r.p("text");
            c.created = t.updated = System.currentTimeMillis();
            st.comments.add(c);
            return Reply.ok().with("ret", "0");
        });
        s.action("deletediscuss", r -> {
            State.Thread t = thread(st, r.p("disscussid"));
            if (t == null || !mayDelete(st, r.p("uid"), t.uid)) {
                return Reply.fail("没有权限");
            }
            st.threads.remove(t);
            st.comments.removeIf(c -> c.threadId.equals(t.id));
            return Reply.ok().with("ret", "0");
        });
        s.action("deletediscusscoments", r -> {
            for (State.Comment c : st.comments) {
                if (c.id.equals(r.p("discusscomentsid")) && mayDelete(st, r.p("uid"), c.uid)) {
                    st.comments.remove(c);
                    return Reply.ok().with("ret", "0");
                }
            }
            return Reply.fail("没有权限");
        });
        s.path("/forum/like", r -> {
            State.Thread t = thread(st, r.p("topicId"));
            if (t == null || st.user(r.p("uid")) == null) {
                return Reply.fail("操作失败");
            }
            t.likes.remove(r.p("uid"));
            if ("1".equals(r.p("status"))) {
                t.likes.add(r.p("uid"));
            }
            return Reply.ok();
        });
        s.path("/collect/addPosting", r -> collect(st, r, true));
        s.path("/collect/delPosting", r -> collect(st, r, false));
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean mayDelete(State st, String uid, String owner) {
        State.User u = st.user(uid);
        return u != null && (u.uid.equals(owner) || u.admin);
    }

    private static Object collect(State st, StubServer.Req r, boolean add) {
        State.Thread t = thread(st, r.p("topicId"));
        if (t == null || st.user(r.p("userId")) == null) {
            return Reply.fail("操作失败");
        }
        t.collectors.remove(r.p("userId"));
        if (add) {
            t.collectors.add(r.p("userId"));
        }
        return Reply.ok();
    }

    static State.Thread thread(State st, String id) {
        for (State.Thread t : st.threads) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    static List<State.Comment> comments(State st, String threadId) {
        List<State.Comment> list = new ArrayList<State.Comment>();
        for (State.Comment c : st.comments) {
            if (c.threadId.equals(threadId)) {
                list.add(c);
            }
        }
        return list;
    }

    private static Reply author(State st, String uid) {
        State.User u = st.user(uid);
        return new Reply().with("uid", uid).with("nickname", u == null ? "" : u.nickname).with("image", u == null ? State.DEFAULT_PHOTO : u.photo()).with("level", "1");
    }

    private static Reply thread(State st, State.Thread t, String viewer) {
        String count = String.valueOf(comments(st, t.id).size());
        return new Reply().with("disscussid", t.id).with("title", t.title).with("text", t.text).with("content", t.text)
                .with("author", author(st, t.uid)).with("createdtime", String.valueOf(t.created / 1000)).with("updatedtime", String.valueOf(t.updated / 1000))
                .with("commentCount", count).with("replycount", count).with("clickcount", String.valueOf(t.clicks))
                .with("like", t.likes.contains(viewer) ? "1" : "0").with("likeCount", String.valueOf(t.likes.size()))
                .with("iscollect", t.collectors.contains(viewer) ? "1" : "0").with("type", t.top ? "top" : "")
                .with("floor", "1");
    }

    /** Star list score: the user's threads and comments. */
    static int posts(State st, String uid) {
        int n = 0;
        for (State.Thread t : st.threads) {
            n += t.uid.equals(uid) ? 1 : 0;
        }
        for (State.Comment c : st.comments) {
            n += c.uid.equals(uid) ? 1 : 0;
        }
        return n;
    }
}
