package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The task wall's offer-wall service (com.zalnonor): its JSON API on api.zalnonor.example and its H5
 * pages on h5.zalnonor.example, computed from the seed's "wall" apps and ads and from what each user
 * has done. No ad network behind it: a share reported done credits the ad's reward.
 */
public class TaskWall {

    public static class App {
        public String appId, offerUnit;
        public int queryInterval;
        public Map<String, Object> shareParam = new LinkedHashMap<String, Object>();
        public Map<String, String> channelMode = new LinkedHashMap<String, String>();
        public List<String> adSpaces = new ArrayList<String>();
    }

    public static class Ad {
        public String adId, title, text, image;
        public int reward;
        /** Share channels offered: {id: 1 WeChat, 2 Moments, 3 QQ, 4 Qzone, 5 Weibo; open_mode: "1" app, "2" system sheet}. */
        public List<Map<String, Object>> channels = new ArrayList<Map<String, Object>>();
    }

    public static class Member {
        public String appId, userId;
        public int points;
        public List<String> done = new ArrayList<String>();
        public List<Map<String, Object>> unreported = new ArrayList<Map<String, Object>>();
    }

    /** A point the SDK uploaded: start_share, done_share, cancel_share, ad_wall_close, ad_detail_close. */
    public static class Point {
        public String appId, userId, point, values;
    }

    public static class Data {
        public List<App> apps = new ArrayList<App>();
        public List<Ad> ads = new ArrayList<Ad>();
        public List<Member> members = new ArrayList<Member>();
        public List<Point> points = new ArrayList<Point>();

        App app(String appId) {
            for (App a : apps) {
                if (a.appId.equals(appId)) {
                    return a;
                }
            }
            return null;
        }

        Ad ad(String adId) {
            for (Ad a : ads) {
                if (a.adId.equals(adId)) {
                    return a;
                }
            }
            return null;
        }

        public Member member(String appId, String userId) {
            for (Member m : members) {
                if (m.appId.equals(appId) && m.userId.equals(userId)) {
                    return m;
                }
            }
            Member m = new Member();
            m.appId = appId;
            m.userId = userId;
            members.add(m);
            return m;
        }
    }

    static final String H5 = "https://h5.zalnonor.example/";

    static void register(StubServer s) {
        final Data d = s.state().wall;
        // /apps/{appId}/config | adSpaces/{id} | adSpaces/{id}/ads/{adId}/actValidation | Users/{uid}/offer | Users/{uid}/completedTask | statistics
        s.host("api.zalnonor.example", r -> {
            String[] p = r.path.split("/");
            App app = p.length > 3 && p[1].equals("apps") ? d.app(p[2]) : null;
            if (app == null) {
                return null;
            }
            String uid = p[3].equals("Users") && p.length == 6 ? p[4] : r.p("userId");
            Member m = uid == null ? null : d.member(app.appId, uid);
            if (p[3].equals("config") && m != null) {
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("offer_unit", app.offerUnit);
                a.put("share_param", app.shareParam);
                a.put("channel_mode", app.channelMode);
                Map<String, Object> global = new LinkedHashMap<String, Object>();
                global.put("OfferQueryInterval", String.valueOf(app.queryInterval));
                return map("app", a, "global", global);
            }
            if (p[3].equals("adSpaces") && p.length > 4 && app.adSpaces.contains(p[4]) && m != null) {
                List<Ad> open = new ArrayList<Ad>();
                for (Ad ad : d.ads) {
                    if (!m.done.contains(ad.adId)) {
                        open.add(ad);
                    }
                }
                if (p.length == 5) {
                    return open.isEmpty() ? map("adSpace", map("id", p[4])) : map("adSpace", map("id", p[4]),
                            "new_tasks", map("task_count", open.size(), "task_hint", open.get(0).title, "task_icon", open.get(0).image));
                }
                Ad ad = p.length == 8 && p[7].equals("actValidation") ? d.ad(p[6]) : null;
                if (ad == null) {
                    return null;
                }
                String wall = H5 + "apps/" + app.appId + "/adSpaces/" + p[4] + "/ads?userid=" + uid;
                boolean valid = open.contains(ad);
                return map("actValid", map("validate", valid, "prompt", valid ? null
                                : map("img", "", "buttonText", "看看别的任务", "content", "<p>这个任务你已经完成了</p>", "gotourl", wall)),
                        "donePrompt", map("img", "", "buttonText", "继续赚" + app.offerUnit,
                                "content", "<p>分享成功，获得" + ad.reward + app.offerUnit + "</p>", "gotourl", wall));
            }
            if (p.length == 6 && p[5].equals("offer")) {
                return map("available_points", m.points);
            }
            if (p.length == 6 && p[5].equals("completedTask")) {
                List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>(m.unreported);
                m.unreported.clear();
                return map("task", tasks);
            }
            if (p[3].equals("statistics") && m != null) {
                Point point = new Point();
                point.appId = app.appId;
                point.userId = uid;
                point.point = r.p("point");
                point.values = r.p("values");
                d.points.add(point);
                // done_share values: adSpaceId, adId, actionId, channel, shared url
                String[] v = String.valueOf(point.values).split(",");
                Ad ad = v.length > 1 ? d.ad(v[1]) : null;
                if ("done_share".equals(point.point) && ad != null && !m.done.contains(ad.adId)) {
                    m.done.add(ad.adId);
                    m.points += ad.reward;
                    m.unreported.add(map("adId", ad.adId, "title", ad.title, "reward", ad.reward));
                }
                return map("result", "ok");
            }
            return null;
        });
        // /apps/{appId}/adSpaces/{id}/ads?userid= (the wall) | /ads/{adId} (an offer's page)
        s.host("h5.zalnonor.example", r -> {
            String[] p = r.path.split("/");
            if (p.length == 3 && p[1].equals("ads") && d.ad(p[2]) != null) {
                Ad ad = d.ad(p[2]);
                return page(ad.title, "<h1>" + ad.title + "</h1><p>" + ad.text + "</p>");
            }
            App app = p.length == 6 && p[1].equals("apps") ? d.app(p[2]) : null;
            if (app == null || !app.adSpaces.contains(p[4]) || !p[5].equals("ads") || r.p("userid") == null) {
                return null;
            }
            Member m = d.member(app.appId, r.p("userid"));
            List<Map<String, Object>> offers = new ArrayList<Map<String, Object>>();
            StringBuilder list = new StringBuilder();
            for (Ad ad : d.ads) {
                boolean done = m.done.contains(ad.adId);
                offers.add(map("adId", ad.adId, "url", H5 + "ads/" + ad.adId,
                        "firstline_one", "分享给好友，可得", "firstline_two", ad.reward + app.offerUnit,
                        "sharechannel", ad.channels,
                        "share", map("title", ad.title, "text", ad.text, "image_url", ad.image, "target_url", H5 + "s/" + ad.adId)));
                list.append("<li onclick=\"zalnonor.openAdDetail(JSON.stringify(offers[").append(offers.size() - 1).append("]))\">")
                        .append(ad.title).append(done ? " 已完成" : " +" + ad.reward + app.offerUnit).append("</li>");
            }
            return page("任务墙", "<p>已有" + m.points + app.offerUnit + "</p><ul>" + list + "</ul>"
                    + "<script>var offers = " + StubServer.GSON.toJson(offers) + ";</script>");
        });
    }

    static StubServer.Raw page(String title, String body) {
        return new StubServer.Raw("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>", "UTF-8", "text/html");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
