package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Audio books: the audio city lists, search, catalogs with chapter audio (small WAV files made
 * here), favourites.
 */
class Audio {

    static void register(StubServer s) {
        State st = s.state();

        s.path("/audioCity/main", r -> Reply.ok(new Reply().with("newBookRecommend", infos(channel(st, r.p("audioType"), "26001")))
                .with("popularNovel", infos(channel(st, r.p("audioType"), "26002")))
                .with("ktSelection", infos(channel(st, r.p("audioType"), "26003")))));
        s.path("/audioCity/getMore", r -> {
            List<Object> all = infos(channel(st, r.p("audioType"), r.p("channel")));
            return Reply.ok(new Reply().with("books", Reply.page(all, Store.pageNum(r), 10)).with("nextPageNum", Store.nextPageNum(all, r)));
        });
        s.path("/audioCity/getByAudioType", r -> {
            List<Object> all = infos(sorted(st, r.p("audioType"), ""));
            return Reply.ok(new Reply().with("list", Reply.page(all, Store.pageNum(r), 10)).with("nextPageNum", Store.nextPageNum(all, r)));
        });
        s.path("/audio/query", r -> {
            List<Object> all = infos(sorted(st, null, r.p("search") == null ? "" : r.p("search")));
            int size = r.i("length", 10);
            int from = Math.min(all.size(), (Math.max(1, r.i("page", 1)) - 1) * size);
            return Reply.ok(all.subList(from, Math.min(all.size(), from + size)));
        });
        s.path("/search/audioSubmit", r -> {
            st.searches.merge(r.p("kw"), 1, Integer::sum);
            return Reply.ok();
        });
        s.path("/search/audioPopular", r -> Store.popular(st, r, true));
        s.path("/audio/catalog", r -> {
            State.AudioBook b = st.audioBook(r.p("bookId"));
            if (b == null) {
                return Reply.fail("没有这本书");
            }
            List<Object> chapters = new ArrayList<Object>();
            for (int i = 0; i < b.chapters.size(); i++) {
                chapters.add(new Reply().with("id", b.id + "-" + (i + 1)).with("name", b.chapters.get(i).title)
                        .with("audioUrl", "https://api.reader.example/audio/file/" + b.id + "/" + (i + 1) + ".wav"));
            }
            return Reply.ok(new Reply().with("id", b.id).with("audioBookInfo", info(b)).with("chapters", chapters).with("palyPosition", 0));
        });
        s.prefix("/audio/file/", r -> {
            String[] part = r.path.split("/");
            State.AudioBook b = st.audioBook(part[3]);
            int n = Integer.parseInt(part[4].replace(".wav", ""));
            return b == null || n < 1 || n > b.chapters.size() ? null : new StubServer.Raw(wav(b.chapters.get(n - 1).seconds, n), "audio/wav");
        });

        s.path("/audioCollect/isCollect", r -> Reply.ok(new Reply().with("isCollect", favourites(st, r.p("uid")).contains(r.p("audioId")) ? "1" : "0")));
        s.path("/audioCollect/sync", r -> {
            List<String> fav = favourites(st, r.p("uid"));
            for (JsonElement e : r.json.getAsJsonArray("audioList")) {
                JsonObject a = e.getAsJsonObject();
                String id = a.has("audioId") ? a.get("audioId").getAsString() : a.get("id").getAsString();
                fav.remove(id);
                if ("add".equals(r.p("action"))) {
                    fav.add(0, id);
                }
            }
            return Reply.ok();
        });
        s.path("/audioCollect/queryCollect", r -> {
            List<Object> list = new ArrayList<Object>();
            for (String id : favourites(st, r.p("uid"))) {
                State.AudioBook b = st.audioBook(id);
                if (b != null) {
                    list.add(info(b).with("audioName", b.title).with("announcer", b.announcer).with("image", b.cover));
                }
            }
            return Reply.ok(new Reply().with("list", list));
        });
    }

    static List<String> favourites(State st, String uid) {
        return st.audioFavourites.computeIfAbsent(uid == null ? "" : uid, k -> new ArrayList<String>());
    }

    /** Audio books of a type (null: all) whose title, author or announcer holds the keyword, hottest first. */
    static List<State.AudioBook> sorted(State st, String type, String kw) {
        List<State.AudioBook> list = new ArrayList<State.AudioBook>();
        for (State.AudioBook b : st.audioBooks) {
            if ((type == null || type.equals(b.type)) && (b.title.contains(kw) || b.author.contains(kw) || b.announcer.contains(kw))) {
                list.add(b);
            }
        }
        list.sort(Comparator.comparingInt((State.AudioBook b) -> -b.hot));
        return list;
    }

    /** A section of an audio type's page: 26001 the newest first, 26003 the three hottest, else the hottest first. */
    static List<State.AudioBook> channel(State st, String type, String channel) {
        List<State.AudioBook> books = sorted(st, type, "");
        if ("26001".equals(channel)) {
            books.sort(Comparator.comparing((State.AudioBook b) -> b.id).reversed());
        } else if ("26003".equals(channel)) {
            books = books.subList(0, Math.min(3, books.size()));
        }
        return books;
    }

    static Reply info(State.AudioBook b) {
        return new Reply().with("id", b.id).with("audioId", b.id).with("name", b.title).with("author", b.author).with("anchor", b.announcer)
                .with("coverUrl", b.cover).with("intro", b.intro).with("chapter", b.chapters.size());
    }

    static List<Object> infos(List<State.AudioBook> books) {
        List<Object> list = new ArrayList<Object>();
        for (State.AudioBook b : books) {
            list.add(info(b));
        }
        return list;
    }

    /** A WAV file (8 kHz, 8-bit mono) holding a tone, its pitch by chapter number. */
    static byte[] wav(int seconds, int n) {
        int rate = 8000;
        int len = rate * Math.max(1, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + len, 4);
        for (char c : "WAVEfmt ".toCharArray()) {
            out.write(c);
        }
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        for (char c : "data".toCharArray()) {
            out.write(c);
        }
        le(out, len, 4);
        for (int i = 0; i < len; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * (300 + 100 * n) * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
