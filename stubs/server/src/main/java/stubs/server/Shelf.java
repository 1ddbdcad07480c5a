package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookshelf sync, default books, opened-book reports, public book lists, and the server books'
 * chapters (books/update, books/chapters and the chapter text address it hands out).
 */
class Shelf {

    static void register(StubServer s) {
        State st = s.state();

        s.path("/bookcase/syncNew", r -> {
            List<JsonObject> shelf = st.shelf(r.p("uid"));
            for (JsonElement e : r.json.getAsJsonArray("bookshelf")) {
                JsonObject b = entry(e);
                shelf.removeIf(o -> key(o).equals(key(b)));
                if (!"del".equals(r.p("action"))) {
                    shelf.add(b);
                }
            }
            return Reply.ok().with("ret", "0");
        });
        s.action("synchronizebookshelflist", r -> {
            List<JsonObject> shelf = st.shelf(r.p("uid"));
            shelf.clear();
            for (JsonElement e : r.json.getAsJsonArray("bookshelf")) {
                shelf.add(entry(e));
            }
            return Reply.ok().with("ret", "0");
        });
        s.path("/bookcase/query", r -> Reply.ok().with("ret", "0").with("bookshelf", st.shelf(r.p("queryUserId"))));
        s.path("/bookcase/defaultBooks", r -> {
            List<Object> books = new ArrayList<Object>();
            for (State.Book b : st.books) {
                books.add(new Reply().with("bookId", b.id).with("name", b.title).with("author", b.author).with("coverUrl", b.cover));
            }
            return Reply.ok(new Reply().with("books", books));
        });
        s.path("/book/uploadBookcase", r -> {
            for (JsonElement e : JsonParser.parseString(r.body).getAsJsonObject().getAsJsonArray("books")) {
                st.uploads.add(e.getAsJsonObject());
            }
            return Reply.ok();
        });

        s.action("getbooklist", r -> {
            List<JsonObject> all = st.bookLists(r.p("uid"));
            return Reply.ok().with("ret", "0").with("uid", r.p("uid")).with("booklist", Reply.page(all, r, 10)).with("nextpage", Reply.next(all, r, 10));
        });
        s.action("addbooklist", r -> bookList(st, r, true));
        s.action("delbooklist", r -> bookList(st, r, false));

        s.prefix("/books/update/", r -> {
            String[] part = r.path.split("/");
            State.Book b = st.book(part[3]);
            if (b == null) {
                return Reply.fail("没有这本书");
            }
            int from = part.length > 4 ? Integer.parseInt(part[4]) : 0;
            List<Object> chapters = new ArrayList<Object>();
            for (int i = from; i < b.chapters.size(); i++) {
                chapters.add(new Reply().with("id", String.valueOf(i + 1)).with("name", b.chapters.get(i).title));
            }
            return Reply.ok(new Reply().with("chapters", chapters).with("lastUpdateTime", String.valueOf(b.updated)));
        });
        s.path("/books/chapters", r -> {
            State.Chapter c = chapter(st, r.p("bookId"), r.p("chapterId"));
            return c == null ? Reply.fail("没有这一章") : Reply.ok("https://api.reader.example/books/text/" + r.p("bookId") + "/" + r.p("chapterId"));
        });
        s.prefix("/books/text/", r -> {
            String[] part = r.path.split("/");
            State.Chapter c = chapter(st, part[3], part[4]);
            return c == null ? null : new StubServer.Raw("<p>" + c.text.replace("\n", "</p><p>") + "</p>", "UTF-8", "text/html");
        });
    }

    static State.Chapter chapter(State st, String bookId, String chapterId) {
        State.Book b = st.book(bookId);
        try {
            return b.chapters.get(Integer.parseInt(chapterId) - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /** A shelf or book-list entry as the app sends it (the book's id under "id"), kept as listed (under "bookid"). */
    private static JsonObject entry(JsonElement e) {
        JsonObject b = e.getAsJsonObject().deepCopy();
        if (!b.has("bookid") && b.has("id")) {
            b.add("bookid", b.remove("id"));
        }
        return b;
    }

    private static String key(JsonObject o) {
        return o.get("bookid") + "|" + o.get("type");
    }

    private static String id(JsonObject o) {
        return String.valueOf(o.has("bookid") ? o.get("bookid") : o.get("id"));
    }

    private static Object bookList(State st, StubServer.Req r, boolean add) {
        List<JsonObject> list = st.bookLists(r.p("uid"));
        for (JsonElement e : r.json.getAsJsonArray("bookinfo")) {
            JsonObject b = entry(e);
            list.removeIf(o -> id(o).equals(id(b)));
            if (add) {
                list.add(b);
            }
        }
        return Reply.ok().with("ret", "0");
    }
}
