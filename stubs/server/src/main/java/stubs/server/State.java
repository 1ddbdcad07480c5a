package stubs.server;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        public String uid, phone, password, nickname, gender, avatar, sign, token, address;
        public int rechargeCoins, giveCoins, costCoins;
        public long adFreeUntil;
        public List<String> signDays = new ArrayList<String>();
        public List<String> following = new ArrayList<String>();

        public int coins() {
            return rechargeCoins + giveCoins - costCoins;
        }
    }

    public static class Item {
        public String id, name;
        public int coin, days;
        public double money;
    }

    public List<Category> categories = new ArrayList<Category>();
    public List<Book> books = new ArrayList<Book>();
    public List<AudioBook> audioBooks = new ArrayList<AudioBook>();
    public List<User> users = new ArrayList<User>();
    public List<Item> rechargeItems = new ArrayList<Item>();
    public List<Item> costItems = new ArrayList<Item>();
    public List<String> hotWords = new ArrayList<String>();
    public String version = "1.0";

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

    public User userByPhone(String phone) {
        for (User u : users) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }
}
