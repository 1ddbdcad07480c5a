package stubs.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App configuration, version checks and downloads (fonts are a copy of a font this machine has),
 * ad paths (no ads), praise-for-coins, feedback, short videos, the game grid.
 */
class Config {

    static final String[] FONTS = {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf"};

    static void register(StubServer s) {
        State st = s.state();

        s.path("/version", r -> r.i("vid", 0) >= st.version.code ? Reply.ok() : Reply.fail("有新版本").with("data",
                new Reply().with("appVersion", st.version.name).with("appDescription", st.version.description)
                        .with("appDownload", st.version.download).with("appIsForceUpdate", false)));
        s.action("clientupdate", r -> Reply.ok().with("ret", "0").with("vid", st.version.name)
                .with("downloadurl", st.version.download).with("description", st.version.description));
        s.path("/appConfig/getConfig", r -> Reply.ok(st.configs));
        s.path("/appConfig/getAdConfig", r -> Reply.ok(new ArrayList<Object>()));
        s.path("/adShow/show", r -> {
            st.count("adShow" + r.p("adPosition"), 1);
            return Reply.ok();
        });
        s.host("res.example", r -> {
            for (String f : FONTS) {
                if (r.path.startsWith("/download/font/") && new File(f).isFile()) {
                    return new StubServer.Raw(Files.readAllBytes(new File(f).toPath()), "font/ttf");
                }
            }
            return null;
        });
        s.host("res.reader.example", r -> {
            byte[] b = st.files.get(r.host + r.path);
            if (b == null && st.version.download.endsWith(r.path)) {
                b = ("reader " + st.version.name).getBytes("UTF-8");
            }
            return b == null ? null : new StubServer.Raw(b, r.path.endsWith(".png") ? "image/png" : "application/octet-stream");
        });

        s.path("/comment/queryMsg", r -> Reply.ok(st.praiseMessage));
        s.path("/comment/add", r -> {
            if (st.user(r.p("userId")) == null || Forum.empty(r.p("msg"))) {
                return Reply.fail("提交失败");
            }
            State.Praise p = new State.Praise();
            p.id = st.id();
            p.uid = r.p("userId");
            p.msg = r.p("msg");
            p.appStore = r.p("appStore");
            p.version = r.p("appVersion");
            p.status = 1;
            p.time = System.currentTimeMillis();
            st.praises.add(0, p);
            return Reply.ok(new Reply().with("id", p.id));
        });
        s.path("/comment/uploadImg", r -> {
            for (State.Praise p : st.praises) {
                if (p.id.equals(r.p("id")) && !Forum.empty(r.p("image"))) {
                    p.image = "https://res.reader.example/praise/" + p.id + ".png";
                    st.files.put("res.reader.example/praise/" + p.id + ".png", java.util.Base64.getMimeDecoder().decode(r.p("image")));
                    p.status = 4;
                    return Reply.ok();
                }
            }
            return Reply.fail("提交失败");
        });
        s.path("/comment/list", r -> {
            List<Object> all = new ArrayList<Object>();
            for (State.Praise p : st.praises) {
                if (p.uid.equals(r.p("userId"))) {
                    all.add(new Reply().with("id", p.id).with("msg", p.msg).with("appStore", p.appStore).with("version", p.version)
                            .with("status", p.status).with("coin", st.praiseCoins).with("image", p.image).with("createTime", p.time));
                }
            }
            return Reply.ok(new Reply().with("list", Reply.page(all, Store.pageNum(r), 10)).with("nextPageNum", Store.nextPageNum(all, r)));
        });
        s.path("/feedback/commit", r -> {
            if (Forum.empty(r.p("desc"))) {
                return Reply.fail("请输入反馈内容");
            }
            st.feedback.add(new java.util.LinkedHashMap<String, String>(r.params));
            return Reply.ok();
        });

        s.path("/game", r -> Reply.ok(st.games));
        s.path("/video/getVideoList", r -> {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> v : st.videos) {
                list.add(new Reply().with("id", v.get("id")).with("title", v.get("title")).with("videoUrl", v.get("videoUrl"))
                        .with("views", st.count("video" + v.get("id"), 0)));
            }
            return Reply.ok(new Reply().with("list", list));
        });
        s.path("/video/getVideoLike", r -> {
            String id = r.p("videoId");
            st.count("video" + id, 1);
            String uid = r.p("userId");
            return Reply.ok(new Reply().with("likeYes", st.videoVotes.getOrDefault(id + "/" + uid, 0) == 1 ? 1 : 0)
                    .with("dislike", st.videoVotes.getOrDefault(id + "/" + uid, 0) == 2 ? 1 : 0)
                    .with("like", new Reply().with("likeCount", votes(st, id, 1)).with("dislikeCount", votes(st, id, 2))));
        });
        s.path("/video/like", r -> {
            if (st.user(r.p("userId")) == null) {
                return Reply.fail("请先登录");
            }
            String key = r.p("videoId") + "/" + r.p("userId");
            if ("1".equals(r.p("status"))) {
                st.videoVotes.put(key, r.i("type", 1));
            } else {
                st.videoVotes.remove(key);
            }
            return Reply.ok();
        });
    }

    private static int votes(State st, String videoId, int type) {
        int n = 0;
        for (Map.Entry<String, Integer> e : st.videoVotes.entrySet()) {
            n += e.getKey().startsWith(videoId + "/") && e.getValue() == type ? 1 : 0;
        }
        return n;
    }
}
