package stubs.server;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The book sites and other pages the app reads, each serving the seed's books in that site's own
 * JSON form, as the app's parser for it reads it. A book's id on a site is a prefix and its seed
 * id ("zs1001" on zhuishu, "bd1001" on baidu, "sg1001" as sogou's md).
 */
class Sites {

    static void register(StubServer s) {
        State st = s.state();
        s.host("city.ip138.com", r -> new StubServer.Raw("<html><body><center>您的IP是：[127.0.0.1] 来自：本机</center></body></html>", "GBK", "text/html"));

        s.host("api.zhuishushenqi.com", r -> {
            if (r.path.equals("/book/auto-complete")) {
                List<String> words = new ArrayList<String>();
                for (State.Book b : Store.search(st, r.p("query"))) {
                    words.add(b.title);
                }
                return new Reply().with("keywords", words).with("ok", true);
            }
            if (r.path.equals("/book/fuzzy-search")) {
                List<Object> books = new ArrayList<Object>();
                for (State.Book b : Store.search(st, r.p("query"))) {
                    books.add(new Reply().with("_id", "zs" + b.id).with("title", b.title).with("author", b.author)
                            .with("cover", "/agent/" + URLEncoder.encode(b.cover, "UTF-8")).with("shortIntro", b.intro)
                            .with("cat", Store.category(st, b)).with("lastChapter", last(b)));
                }
                return new Reply().with("books", books).with("total", books.size()).with("ok", true);
            }
            if (r.path.equals("/toc")) {
                State.Book b = st.book(r.p("book").replace("zs", ""));
                List<Object> tocs = new ArrayList<Object>();
                for (String source : new String[]{"zhuishuvip", "my176"}) {
                    tocs.add(new Reply().with("_id", "toc-" + source + "-" + b.id).with("source", source).with("name", source)
                            .with("host", source + ".example").with("lastChapter", last(b)).with("title", b.title));
                }
                return tocs;
            }
            String[] part = r.path.split("/");
            State.Book b = st.book(part[2].substring(part[2].lastIndexOf('-') + 1).replace("zs", ""));
            if (b == null) {
                return null;
            }
            List<Object> chapters = new ArrayList<Object>();
            for (int i = 0; i < b.chapters.size(); i++) {
                chapters.add(new Reply().with("title", b.chapters.get(i).title).with("link", b.id + "/" + (i + 1)));
            }
            return part[1].equals("mix-atoc") ? new Reply().with("mixToc", new Reply().with("chapters", chapters)
                    .with("chaptersUpdated", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(b.updated)))).with("ok", true) : new Reply().with("chapters", chapters);
        });
        s.host("chapter2.zhuishushenqi.com", r -> {
            String[] part = r.path.split("/");
            State.Chapter c = Shelf.chapter(st, part[part.length - 2], part[part.length - 1]);
            return c == null ? null : new Reply().with("ok", true).with("chapter", new Reply().with("title", c.title).with("body", c.text));
        });

        s.host("k.sogou.com", r -> {
            List<Object> list = new ArrayList<Object>();
            for (State.Book b : Store.search(st, r.p("keyword"))) {
                for (String site : new String[]{"", "-b"}) {
                    list.add(sogouBook(st, b, site));
                }
            }
            return new Reply().with("list", list).with("pageTotal", "1").with("pagetotal", "1");
        });
        s.host("novel.mse.sogou.com", r -> {
            State.Book b = st.book(r.p("md").replace("sg", "").replace("-b", ""));
            if (b == null) {
                return null;
            }
            if (r.path.endsWith("getDirData.php")) {
                List<Object> chapters = new ArrayList<Object>();
                for (int i = 0; i < b.chapters.size(); i++) {
                    chapters.add(new Reply().with("name", b.chapters.get(i).title).with("url", String.valueOf(i + 1)).with("cmd", String.valueOf(i + 1)));
                }
                return new Reply().with("book", sogouBook(st, b, "")).with("chapter", chapters);
            }
            State.Chapter c = Shelf.chapter(st, b.id, r.p("url"));
            return c == null ? null : new Reply().with("content", java.util.Collections.singletonList(new Reply().with("block", c.text)));
        });

        s.host("m.baidu.com", r -> {
            if (r.path.startsWith("/book/data/")) {
                Reply result = new Reply();
                if (r.path.endsWith("/cates")) {
                    List<Object> cates = new ArrayList<Object>();
                    for (State.Category c : st.categories) {
                        List<State.Book> books = Store.sorted(st, Store.byHot(), b -> b.categoryId.equals(c.id));
                        cates.add(new Reply().with("cateid", c.id).with("catename", c.name).with("firstnovel", books.isEmpty() ? "" : books.get(0).title));
                    }
                    result.put("cates", cates);
                } else {
                    String cate = r.p("cateid");
                    String key = r.path.substring("/book/data/".length());
                    List<Object> books = new ArrayList<Object>();
                    for (State.Book b : Store.sorted(st, Store.byHot(), b -> cate == null || b.categoryId.equals(cate))) {
                        books.add(new Reply().with("gid", "bd" + b.id).with("title", b.title).with("author", b.author).with("category", Store.category(st, b))
                                .with("coverImage", b.cover).with("summary", b.intro).with("status", b.status).with("rec_con", String.valueOf(b.hot)));
                    }
                    result.put(key, r.i("pn", 1) > 1 ? new ArrayList<Object>() : books);
                }
                return new Reply().with("result", result);
            }
            State.Book b = st.book(r.p("gid").replace("bd", ""));
            if (b == null) {
                return null;
            }
            if ("1".equals(r.p("dir"))) {
                List<Object> group = new ArrayList<Object>();
                for (int i = 0; i < b.chapters.size(); i++) {
                    group.add(new Reply().with("cid", String.valueOf(i + 1)).with("text", b.chapters.get(i).title)
                            .with("href", "http://www.baidu-site.example/" + b.id + "/" + (i + 1) + ".html"));
                }
                return new Reply().with("data", new Reply().with("group", group));
            }
            State.Chapter c = Shelf.chapter(st, b.id, r.p("cid"));
            return c == null ? null : new Reply().with("data", new Reply().with("content", "<p>" + c.text.replace("\n", "</p><p>") + "</p>"));
        });

        s.host("m.qidian.com", r -> {
            // isfinish is the state filter's id: none for all, 1 for books still being written, 2 for finished ones.
            List<Object> records = new ArrayList<Object>();
            for (State.Book b : Store.sorted(st, Store.byHot(), b -> r.i("isfinish", 0) == 0 || "完结".equals(b.status) == (r.i("isfinish", 0) == 2))) {
                records.add(new Reply().with("bid", b.id).with("bName", b.title).with("bAuth", b.author).with("desc", b.intro));
            }
            // Any pageNum above 1 gets an empty record list, so every matching book arrives on the
            // first page and the list ends there, unlike the real Qidian lists, which go on over
            // further pages.
            return new Reply().with("code", 0).with("data", new Reply().with("records", r.i("pageNum", 1) > 1 ? new ArrayList<Object>() : records));
        });

        SpareSites.register(s);

        s.host("m2.qiushibaike.com", r -> {
            // /article/list/{latest|suggest|imgrank}: newest first, most voted first, the jokes with a picture
            String type = r.path.substring(r.path.lastIndexOf('/') + 1);
            List<Map<String, Object>> jokes = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> j : st.jokes) {
                if (!"imgrank".equals(type) || j.get("image") != null) {
                    jokes.add(j);
                }
            }
            jokes.sort(Comparator.comparingLong((Map<String, Object> j) -> -((Number) j.get("latest".equals(type) ? "created_at" : "up")).longValue()));
            int page = r.i("page", 1);
            int count = r.i("count", 10);
            int from = Math.min(jokes.size(), (page - 1) * count);
            List<Object> items = new ArrayList<Object>();
            for (Map<String, Object> j : jokes.subList(from, Math.min(jokes.size(), from + count))) {
                // Every joke gets comments_count 0 and the same fixed thumb for its user, unlike
                // the real Qiushibaike items, which carry each joke's own comment count and its
                // poster's avatar.
                Reply item = new Reply().with("content", j.get("content")).with("format", j.get("image") == null ? "word" : "image")
                        .with("created_at", j.get("created_at")).with("user", new Reply().with("login", j.get("login")).with("thumb", "res.reader.example/avatar/joke.png"))
                        .with("votes", new Reply().with("up", j.get("up"))).with("comments_count", 0);
                if (j.get("image") != null) {
                    item.with("low_loc", "//" + j.get("image")).with("high_loc", "//" + j.get("image"))
                            .with("image_size", new Reply().with("s", Arrays.asList(j.get("width"), j.get("height"))));
                }
                items.add(item);
            }
            return new Reply().with("err", 0).with("items", items).with("page", page).with("total", jokes.size());
        });
    }

    private static String last(State.Book b) {
        return b.chapters.get(b.chapters.size() - 1).title;
    }

    private static Reply sogouBook(State st, State.Book b, String site) throws Exception {
        return new Reply().with("md", "sg" + b.id + site).with("bookid", b.id).with("bookname", b.title).with("author", b.author)
                .with("nameMD5", Store.md5(b.title)).with("authorMD5", Store.md5(b.author)).with("desc", b.intro)
                .with("status", b.status).with("type", Store.category(st, b)).with("picurl", b.cover).with("chapter", last(b))
                .with("date", String.valueOf(b.updated)).with("site", site.isEmpty() ? "sogou.example" : "mirror.example");
    }
}
