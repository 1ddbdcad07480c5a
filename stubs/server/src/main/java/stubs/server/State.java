package stubs.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data: seeded from stubs/server/seed.json, then changed by the requests
 * (registrations, shelves, comments, threads, orders, sign-ins...). Tests read it for assertions.
 */
public class State {

    public static class Category {
        public String id, name;
    }

    public static class Chapter {
        public String title, text;
    }

    public static class Book {
        public String id, title, author, categoryId, cover, intro, status;
        public int hot;
        public long updated;
        public List<Chapter> chapters = new ArrayList<Chapter>();
    }

    public static class AudioChapter {
        public String title;
        public int seconds;
    }

    public static class AudioBook {
        public String id, title, author, announcer, type, cover, intro;
        public int hot;
        public List<AudioChapter> chapters = new ArrayList<AudioChapter>();
    }

    public static class User {
        public String uid, username, phone, password, nickname, gender, avatar, sign, token, address, coordinate, birthday;
        public boolean admin, frozen;
        public int rechargeCoins, giveCoins, costCoins;
        public long adFreeUntil;
        public List<String> signDays = new ArrayList<String>();
        public List<String> following = new ArrayList<String>();

        public int coins() {
            return rechargeCoins + giveCoins - costCoins;
        }

        /** The user's photo, or for a user without one (one who signed up in the app) the backend's default portrait. */
        public String photo() {
            return avatar == null || avatar.isEmpty() ? DEFAULT_PHOTO : avatar;
        }
    }

    public static final String DEFAULT_PHOTO = "https://res.reader.example/avatar/default.png";

    public static class Item {
        public String id, name, color;
        public int coin, give, days;
        public double money;
    }

    /** A comment on a book or audio book (sidCode = md5 of its title + author [+ anchor]); replies alike. */
    public static class Review {
        public String id, sidCode, uid, content, parentId;
        public int score;
        public long time;
        public List<String> likes = new ArrayList<String>();
    }

    /** A request for a missing book (求书), and an error report. */
    public static class Ask {
        public String uid, bookName, author;
        public int coin;
        public long time;
    }

    /** A recharge order: created unpaid; only a test may set paid (no payment service here). */
    public static class Order {
        public String id, uid, itemId, payType;
        public boolean paid, credited;
        public long time;
    }

    /** A coin record of a user: kind "recharge", "cost" or "give"; or "invite", a friend invited (name: the phone). */
    public static class Record {
        public String uid, kind, name;
        public int coins, type;
        public double money;
        public long time, endTime;
    }

    /** A forum thread and a comment on it. */
    public static class Thread {
        public String id, uid, title, text;
        public boolean top;
        public int clicks;
        public long created, updated;
        public List<String> likes = new ArrayList<String>();
        public List<String> collectors = new ArrayList<String>();
    }

    public static class Comment {
        public String id, threadId, uid, text;
        public long created;
    }

    /** The latest app version: the version check compares the app's version code with it. */
    public static class Version {
        public int code;
        public String name, description, download;
    }

    /** A praise-for-coins report: status 1 not done, 2 rewarded, 3 failed, 4 in review. */
    public static class Praise {
        public String id, uid, msg, appStore, version, image;
        public int status;
        public long time;
    }

    public List<Category> categories = new ArrayList<Category>();
    public List<Book> books = new ArrayList<Book>();
    public List<AudioBook> audioBooks = new ArrayList<AudioBook>();
    public List<User> users = new ArrayList<User>();
    public List<Item> rechargeItems = new ArrayList<Item>();
    public List<Item> costItems = new ArrayList<Item>();
    public List<String> hotWords = new ArrayList<String>();
    /** System messages (message/list) and announcements (notice/getAll). */
    public List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
    /** Verification codes sent, by phone number. */
    public Map<String, String> codes = new HashMap<String, String>();
    /** Uploaded files served back, by host + path (avatars, praise screenshots). */
    public Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Synced shelves and public book lists by uid (entries as the app posts them), opened-book reports. */
    public Map<String, List<JsonObject>> shelves = new HashMap<String, List<JsonObject>>();
    public Map<String, List<JsonObject>> bookLists = new HashMap<String, List<JsonObject>>();
    public List<JsonObject> uploads = new ArrayList<JsonObject>();
    public List<Review> reviews = new ArrayList<Review>();
    public List<Ask> asks = new ArrayList<Ask>();
    public List<Map<String, String>> errorReports = new ArrayList<Map<String, String>>();
    public List<Map<String, Object>> errorTypes = new ArrayList<Map<String, Object>>();
    public List<String> bannedWords = new ArrayList<String>();
    /** Searches by keyword, reads by sidCode, praises/eggs/"more" by book id. */
    public Map<String, Integer> searches = new HashMap<String, Integer>();
    public Map<String, Integer> counts = new HashMap<String, Integer>();
    public List<Thread> threads = new ArrayList<Thread>();
    public List<Comment> comments = new ArrayList<Comment>();
    public List<Map<String, Object>> configs = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> jokes = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
    /** The game grid of the community tab: name, description, cover url, login (the game page), enabled. */
    public List<Map<String, Object>> games = new ArrayList<Map<String, Object>>();
    /** Video votes by "videoId/uid": 1 like, 2 dislike. */
    public Map<String, Integer> videoVotes = new HashMap<String, Integer>();
    public String praiseMessage;
    public int praiseCoins;
    public List<Praise> praises = new ArrayList<Praise>();
    public List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    public List<Order> orders = new ArrayList<Order>();
    public List<Record> records = new ArrayList<Record>();
    /** Favourite audio book ids by uid. */
    public Map<String, List<String>> audioFavourites = new HashMap<String, List<String>>();
    public List<Map<String, Object>> reads = new ArrayList<Map<String, Object>>();
    private int nextId = 10000;
    public Version version = new Version();
    public TaskWall.Data wall = new TaskWall.Data();

    public static State load(File seed) {
        try (Reader in = new InputStreamReader(Files.newInputStream(seed.toPath()), "UTF-8")) {
            return StubServer.GSON.fromJson(in, State.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seed.getAbsolutePath(), e);
        }
    }

    public Book book(String id) {
        for (Book b : books) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    public AudioBook audioBook(String id) {
        for (AudioBook b : audioBooks) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    public User user(String uid) {
        for (User u : users) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    public User userByToken(String token) {
        for (User u : users) {
            if (token != null && token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public int count(String key, int add) {
        int n = counts.getOrDefault(key, 0) + add;
        counts.put(key, n);
        return n;
    }

    public Item item(List<Item> items, String id) {
        for (Item i : items) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    public Category category(String id) {
        for (Category c : categories) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public Book bookByTitle(String title, String author) {
        for (Book b : books) {
            if (b.title.equals(title) && (author == null || author.isEmpty() || b.author.equals(author))) {
                return b;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> shelf(String uid) {
        return shelves.computeIfAbsent(uid == null ? "" : uid, k -> new ArrayList<JsonObject>());
    }

    public synchronized List<JsonObject> bookLists(String uid) {
        return bookLists.computeIfAbsent(uid == null ? "" : uid, k -> new ArrayList<JsonObject>());
    }

    /** A new id, unique in this server. */
    public String id() {
        return String.valueOf(++nextId);
    }

    public User userByName(String name) {
        for (User u : users) {
            if (name != null && (name.equals(u.username) || name.equals(u.phone))) {
                return u;
            }
        }
        return null;
    }
}
