package stubs.server;

import com.google.gson.JsonElement;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Book store: channel lists, search, book details, catalogs and chapters (JSON actions), comments
 * and replies, scores, error reports, requests for missing books.
 */
class Store {

    static void register(StubServer s) {
        State st = s.state();

        s.path("/bookCity/main", r -> {
            List<State.Book> hot = section(st, "popularNovel");
            return Reply.ok(new Reply().with("ktSelection", infos(st, hot.subList(0, Math.min(3, hot.size()))))
                    .with("newBookRecommend", infos(st, section(st, "newBookRecommend"))).with("popularNovel", infos(st, hot))
                    .with("originalSky", infos(st, section(st, "originalSky"))));
        });
        // 更多 of a front-page section: the "channel" is the section's name
        s.path("/bookCity/getMore", r -> bookCity(st, r, section(st, r.p("channel"))));
        s.path("/bookCity/finish", r -> bookCity(st, r, sorted(st, byHot(), b -> "完结".equals(b.status))));
        // 推荐: the books readers score best (then the most viewed); 排行: by views
        s.path("/bookCity/recommend", r -> {
            Map<State.Book, Float> scores = new java.util.HashMap<State.Book, Float>();
            for (State.Book b : st.books) {
                scores.put(b, score(st, md5(b.title + b.author)));
            }
            return bookCity(st, r, sorted(st, Comparator.comparing((State.Book b) -> -scores.get(b)).thenComparing(byHot()), b -> true));
        });
        s.path("/bookCity/rank", r -> bookCity(st, r, sorted(st, byHot(), b -> true)));
        s.path("/bookCity/classify", r -> bookCity(st, r, sorted(st, byHot(), b -> b.categoryId.equals(r.p("categoryId")))));

        s.path("/search/submit", r -> {
            st.searches.merge(r.p("kw"), 1, Integer::sum);
            return Reply.ok();
        });
        s.path("/search/popular", r -> popular(st, r, false));
        s.path("/books/search", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Book b : search(st, r.p("keyword"))) {
                list.add(new Reply().with("id", b.id).with("name", b.title).with("author", b.author).with("coverUrl", b.cover)
                        .with("intro", b.intro).with("categoryName", category(st, b)));
            }
            return Reply.ok(Reply.page(list, r, 10));
        });
        s.action("estimateillegal", r -> {
            for (String w : st.bannedWords) {
                if (r.p("bookname") != null && r.p("bookname").contains(w)) {
                    return Reply.fail("搜索内容含有违规词");
                }
            }
            return Reply.ok().with("ret", "0");
        });
        s.action("srcbooklist", r -> {
            List<Object> all = storeBooks(st, sorted(st, byHot(), b -> true));
            return Reply.ok().with("ret", "0").with("srcbooklistinfo", Reply.page(all, r, 10)).with("nextpage", Reply.next(all, r, 10));
        });

        s.action("bookdetail", r -> {
            State.Book b = st.book(r.p("bookid"));
            if (b == null) {
                return Reply.fail("没有这本书");
            }
            // stars (0..5) from the comments' scores (0..10)
            Reply d = storeBook(st, b).with("ret", "0").with("star", String.valueOf(Math.round(score(st, md5(b.title + b.author)) / 2)))
                    .with("wordtotal", String.valueOf(words(b)))
                    .with("praisescount", String.valueOf(st.count("praise" + b.id, 0)))
                    .with("eggscount", String.valueOf(st.count("egg" + b.id, 0)))
                    .with("morecount", String.valueOf(st.count("more" + b.id, 0)));
            List<State.Book> related = sorted(st, byHot(), o -> o != b && o.categoryId.equals(b.categoryId));
            d.put("relatedbookinfo", storeBooks(st, related));
            d.put("lastupdateinfo", new Reply().with("chapterid", String.valueOf(b.chapters.size()))
                    .with("chaptertitle", b.chapters.get(b.chapters.size() - 1).title).with("updatetime", String.valueOf(b.updated / 1000)));
            return d;
        });
        s.action("addbookpraise", r -> Reply.ok().with("ret", "0").with("praisescount", String.valueOf(st.count("praise" + r.p("bookid"), 1))));
        s.action("addbookegg", r -> Reply.ok().with("ret", "0").with("eggscount", String.valueOf(st.count("egg" + r.p("bookid"), 1))));
        s.action("bookmore", r -> Reply.ok().with("ret", "0").with("morecount", String.valueOf(st.count("more" + r.p("bookid"), 1))));
        s.action("bookcataloglist", r -> catalog(st, r.p("bookid"), 0, "bookcataloglistinfo"));
        s.action("updatecatalog", r -> catalog(st, r.p("bookid"), r.i("chapterid", 0), "bookcataloglistinfo"));
        s.action("downloadchapter", r -> {
            State.Chapter c = Shelf.chapter(st, r.p("bookid"), r.p("chapterid"));
            return c == null ? Reply.fail("没有这一章") : Reply.ok().with("ret", "0").with("text", c.text);
        });
        s.action("downloadmultichapter", r -> {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement id : r.json.getAsJsonArray("chapterids")) {
                State.Chapter c = Shelf.chapter(st, r.p("bookid"), id.getAsString());
                if (c != null) {
                    list.add(new Reply().with("chapterid", id.getAsString()).with("chaptertitle", c.title).with("text", c.text));
                }
            }
            return Reply.ok().with("ret", "0").with("chapterarray", list);
        });
        s.action("updatebooks", r -> {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : r.json.getAsJsonArray("booksinfo")) {
                Map<?, ?> info = StubServer.GSON.fromJson(e, Map.class);
                State.Book b = st.book(String.valueOf(info.get("bookid")));
                int read = 0;
                try {
                    read = Integer.parseInt(String.valueOf(info.get("chapterid")));
                } catch (NumberFormatException ignored) {
                }
                if (b != null && b.chapters.size() > read) {
                    list.add(new Reply().with("bookid", b.id).with("bookname", b.title).with("servertag", info.get("servertag"))
                            .with("chapterid", String.valueOf(b.chapters.size())).with("count", String.valueOf(b.chapters.size() - read))
                            .with("lastchaptertitle", b.chapters.get(b.chapters.size() - 1).title).with("lastupdate", String.valueOf(b.updated / 1000)));
                }
            }
            return Reply.ok().with("ret", "0").with("booksupdateinfo", list);
        });

        s.path("/record/detail", r -> {
            st.count("read" + r.p("sidCode"), 1);
            return Reply.ok();
        });
        s.path("/bookReview/score", r -> Reply.ok(new Reply().with("bookScore", new Reply().with("score", score(st, r.p("sidCode"))))
                .with("readCount", st.count("read" + r.p("sidCode"), 0))));
        s.path("/bookReview/review", r -> {
            if (st.user(r.p("uid")) == null) {
                return Reply.fail("请先登录");
            }
            if (r.p("content") == null || r.p("content").trim().isEmpty()) {
                return Reply.fail("请输入评论内容");
            }
            State.Review v = review(st, r, r.p("sidCode"), null);
            v.score = r.i("score", 0);
            return Reply.ok();
        });
        s.path("/bookReview/reviewMore", r -> Reply.ok(new Reply().with("list", reviews(st, r, r.p("sidCode"), null, r.p("reviewId")))));
        s.path("/bookReview/reply", r -> {
            if (st.user(r.p("uid")) == null) {
                return Reply.fail("请先登录");
            }
            State.Review parent = reviewById(st, r.p("reviewId"));
            if (parent == null || r.p("content") == null || r.p("content").trim().isEmpty()) {
                return Reply.fail("回复失败");
            }
            review(st, r, parent.sidCode, parent.id);
            return Reply.ok();
        });
        s.path("/bookReview/replyMore", r -> Reply.ok(new Reply().with("list", reviews(st, r, null, r.p("reviewId"), r.p("replyId")))));
        s.path("/bookReview/like", r -> {
            State.Review v = reviewById(st, r.p("reviewId"));
            if (v == null || st.user(r.p("uid")) == null) {
                return Reply.fail("操作失败");
            }
            v.likes.remove(r.p("uid"));
            if ("1".equals(r.p("status"))) {
                v.likes.add(r.p("uid"));
            }
            return Reply.ok();
        });
        s.action("bookreviewlist", r -> {
            State.Book b = st.book(r.p("bookid"));
            List<Object> all = new ArrayList<Object>();
            for (State.Review v : st.reviews) {
                if (b != null && v.parentId == null && v.sidCode.equals(md5(b.title + b.author))) {
                    State.User u = st.user(v.uid);
                    all.add(0, new Reply().with("image", u.photo()).with("nickname", u.nickname).with("reviewtime", String.valueOf(v.time)).with("text", v.content));
                }
            }
            return Reply.ok().with("ret", "0").with("bookreviewtotoal", String.valueOf(all.size()))
                    .with("bookreviewlistinfo", Reply.page(all, r, 10)).with("nextpage", Reply.next(all, r, 10));
        });
        s.action("addbookreview", r -> {
            State.Book b = st.book(r.p("bookid"));
            if (b == null || st.user(r.p("uid")) == null) {
                return Reply.fail("评论失败");
            }
            review(st, r, md5(b.title + b.author), null).content = r.p("text");
            return Reply.ok().with("ret", "0");
        });

        s.path("/book/errorType", r -> Reply.ok(new Reply().with("errorType", st.errorTypes)));
        s.path("/book/submitError", r -> {
            if (r.p("bookErrorType") == null || r.p("bookErrorType").isEmpty()) {
                return Reply.fail("请选择错误类型");
            }
            st.errorReports.add(new java.util.LinkedHashMap<String, String>(r.params));
            return Reply.ok();
        });
        s.path("/book/request", r -> {
            State.User u = st.user(r.p("userId"));
            if (u == null) {
                return Reply.fail("请先登录");
            }
            int coin = r.i("coin", 0);
            if (coin > u.coins()) {
                return Reply.fail("快币不足");
            }
            u.costCoins += coin;
            Wallet.record(st, u, "cost", "求书悬赏", coin);
            State.Ask a = new State.Ask();
            a.uid = u.uid;
            a.bookName = r.p("bookName");
            a.author = r.p("author");
            a.coin = coin;
            a.time = System.currentTimeMillis();
            st.asks.add(0, a);
            return Reply.ok();
        });
        s.path("/book/requestList", r -> {
            List<Object> all = new ArrayList<Object>();
            int coins = 0;
            for (State.Ask a : st.asks) {
                if (a.uid.equals(r.p("userId"))) {
                    State.Book b = st.bookByTitle(a.bookName, a.author);
                    coins += a.coin;
                    all.add(new Reply().with("bookName", a.bookName).with("author", a.author).with("coin", a.coin)
                            .with("status", b == null ? 1 : 2).with("bookId", b == null ? "" : b.id)
                            .with("coverUrl", b == null ? "" : b.cover).with("intro", b == null ? "" : b.intro)
                            .with("words", b == null ? 0 : words(b)));
                }
            }
            return Reply.ok(new Reply().with("coins", coins).with("requets", all.size()).with("list", Reply.page(all, pageNum(r), 10))
                    .with("nextPageNum", nextPageNum(all, r)));
        });
    }

    interface Filter {
        boolean test(State.Book b);
    }

    static Comparator<State.Book> byHot() {
        return Comparator.comparingInt((State.Book b) -> -b.hot);
    }

    static List<State.Book> sorted(State st, Comparator<State.Book> order, Filter filter) {
        List<State.Book> list = new ArrayList<State.Book>();
        for (State.Book b : st.books) {
            if (filter.test(b)) {
                list.add(b);
            }
        }
        list.sort(order);
        return list;
    }

    /** Keyword search over title, author and category. */
    static List<State.Book> search(State st, String kw) {
        return sorted(st, byHot(), b -> kw != null && !kw.isEmpty()
                && (b.title.contains(kw) || b.author.contains(kw) || kw.equals(category(st, b))));
    }

    static String category(State st, State.Book b) {
        State.Category c = st.category(b.categoryId);
        return c == null ? "" : c.name;
    }

    static int words(State.Book b) {
        int n = 0;
        for (State.Chapter c : b.chapters) {
            n += c.text.length();
        }
        return n;
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** A book in the store's StoreBookInfo form (channel lists). */
    static Reply info(State st, State.Book b) {
        return new Reply().with("id", b.id).with("bookId", b.id).with("name", b.title).with("author", b.author)
                .with("coverUrl", b.cover).with("categoryName", category(st, b)).with("intro", b.intro)
                .with("views", b.hot).with("isFull", "完结".equals(b.status)).with("full", "完结".equals(b.status));
    }

    static List<Object> infos(State st, List<State.Book> books) {
        List<Object> list = new ArrayList<Object>();
        for (State.Book b : books) {
            list.add(info(st, b));
        }
        return list;
    }

    /** A book in the app's StoreBook form (JSON actions). */
    static Reply storeBook(State st, State.Book b) {
        return new Reply().with("bookid", b.id).with("title", b.title).with("author", b.author).with("description", b.intro)
                .with("image", b.cover).with("finishflag", "完结".equals(b.status) ? "1" : "0").with("categoryname", category(st, b))
                .with("totalviews", String.valueOf(b.hot)).with("wordcount", String.valueOf(words(b)))
                .with("lastupdate", String.valueOf(b.updated)).with("servertag", "server").with("status", b.status);
    }

    static List<Object> storeBooks(State st, List<State.Book> books) {
        List<Object> list = new ArrayList<Object>();
        for (State.Book b : books) {
            list.add(storeBook(st, b));
        }
        return list;
    }

    /** A front-page section's books: 新书 the newest first, 原创天空 the unfinished ones, the others by views. */
    static List<State.Book> section(State st, String name) {
        if ("newBookRecommend".equals(name)) {
            return sorted(st, Comparator.comparingLong((State.Book b) -> -b.updated), b -> true);
        }
        return sorted(st, byHot(), b -> !"originalSky".equals(name) || !"完结".equals(b.status));
    }

    /** The average score of a book's comments (sidCode), 0 without any. */
    static float score(State st, String sidCode) {
        int sum = 0, n = 0;
        for (State.Review v : st.reviews) {
            if (v.parentId == null && v.sidCode.equals(sidCode)) {
                sum += v.score;
                n++;
            }
        }
        return n == 0 ? 0 : (float) sum / n;
    }

    private static Object bookCity(State st, StubServer.Req r, List<State.Book> books) {
        List<Object> all = infos(st, books);
        return Reply.ok(new Reply().with("books", Reply.page(all, pageNum(r), 10)).with("nextPageNum", nextPageNum(all, r)));
    }

    /** Search words: the seed's, then the most searched; with images for the audio search. */
    static Object popular(State st, StubServer.Req r, boolean audio) {
        List<String> words = new ArrayList<String>(st.hotWords);
        List<Map.Entry<String, Integer>> searched = new ArrayList<Map.Entry<String, Integer>>(st.searches.entrySet());
        searched.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> e : searched) {
            if (!words.contains(e.getKey())) {
                words.add(e.getKey());
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (String w : words) {
            State.Book b = audio ? null : st.bookByTitle(w, null);
            list.add(new Reply().with("keyword", w).with("imgUrl", b == null ? "" : b.cover));
        }
        return Reply.ok(new Reply().with("list", Reply.page(list, pageNum(r), 6)));
    }

    /** The store's lists page with "pageNum" and answer "nextPageNum" (0 after the last). */
    static StubServer.Req pageNum(StubServer.Req r) {
        StubServer.Req p = new StubServer.Req();
        p.params.put("page", String.valueOf(r.i("pageNum", 1)));
        return p;
    }

    static int nextPageNum(List<?> all, StubServer.Req r) {
        String next = Reply.next(all, pageNum(r), 10);
        return next.isEmpty() ? 0 : Integer.parseInt(next);
    }

    private static Object catalog(State st, String bookId, int after, String key) {
        State.Book b = st.book(bookId);
        if (b == null) {
            return Reply.fail("没有这本书");
        }
        List<Object> list = new ArrayList<Object>();
        for (int i = after; i < b.chapters.size(); i++) {
            list.add(new Reply().with("chapterid", String.valueOf(i + 1)).with("chaptertitle", b.chapters.get(i).title)
                    .with("lastupdate", String.valueOf(b.updated)));
        }
        // the app keeps a book's last update as an int: seconds here and in the update check
        return Reply.ok().with("ret", "0").with(key, list).with("lastupdate", String.valueOf(b.updated / 1000));
    }

    private static State.Review review(State st, StubServer.Req r, String sidCode, String parentId) {
        State.Review v = new State.Review();
        v.id = st.id();
        v.sidCode = sidCode;
        v.parentId = parentId;
        v.uid = r.p("uid");
        v.content = r.p("content");
        v.time = System.currentTimeMillis();
        st.reviews.add(v);
        return v;
    }

    static State.Review reviewById(State st, String id) {
        for (State.Review v : st.reviews) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    /** Comments (newest first) of a sidCode or replies to a comment, after the one with id "after". */
    static List<Object> reviews(State st, StubServer.Req r, String sidCode, String parentId, String after) {
        List<Object> list = new ArrayList<Object>();
        boolean take = after == null || after.isEmpty();
        for (int i = st.reviews.size() - 1; i >= 0 && list.size() < 10; i--) {
            State.Review v = st.reviews.get(i);
            boolean mine = parentId == null ? v.parentId == null && v.sidCode.equals(sidCode) : parentId.equals(v.parentId);
            if (mine && take) {
                State.User u = st.user(v.uid);
                int replies = 0;
                for (State.Review o : st.reviews) {
                    replies += v.id.equals(o.parentId) ? 1 : 0;
                }
                list.add(new Reply().with("id", v.id).with("userId", v.uid).with("userName", u.nickname).with("avatar", u.photo())
                        .with("content", v.content).with("score", v.score).with("updateTime", v.time).with("replyCount", replies)
                        .with("likeCount", v.likes.size()).with("like", v.likes.contains(r.p("uid")) ? "1" : "0"));
            }
            take |= mine && v.id.equals(after);
        }
        return list;
    }
}
