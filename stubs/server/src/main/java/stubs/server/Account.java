package stubs.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts: device token, register, log in, verification codes, profile, follow lists, messages.
 * JSON actions answer ret "0" on success, but register/login/modify answer "1" (as JsonRequest reads them).
 */
class Account {

    static void register(StubServer s) {
        State st = s.state();

        s.action("installedinfo", r -> Reply.ok().with("ret", "0").with("token", UUID.randomUUID().toString()));
        s.path("/novel/get_validatecode", r -> {
            String phone = r.p("phone");
            if (phone == null || phone.isEmpty()) {
                return Reply.fail("请输入手机号");
            }
            st.codes.put(phone, String.format("%06d", (int) (Math.random() * 1000000)));
            return Reply.ok();
        });
        s.action("regkuaiting", r -> {
            String name = r.p("username");
            String password = r.p("password");
            if (st.userByName(name) != null) {
                return Reply.fail("用户名已存在").with("ret", "2");
            }
            if (password == null || password.length() < 6 || password.length() > 16) {
                return Reply.fail("密码不符合要求").with("ret", "3");
            }
            if (r.p("code") != null && !r.p("code").equals(st.codes.get(name))) {
                return Reply.fail("验证码错误").with("ret", "5");
            }
            State.User u = new State.User();
            u.uid = st.id();
            u.username = name;
            u.phone = name;
            u.password = password;
            u.nickname = r.p("nickname");
            u.gender = r.p("gender");
            u.token = UUID.randomUUID().toString();
            st.users.add(u);
            return user(st, u, null).with("ret", "1").with("token", u.token);
        });
        s.action("loginkuaiting", r -> {
            String name = r.p("username") != null ? r.p("username") : r.p("phone");
            State.User u = st.userByName(name);
            if (u == null || !u.password.equals(r.p("password"))) {
                return Reply.fail("用户名或密码错误");
            }
            if (u.frozen) {
                return Reply.fail("账号已被冻结");
            }
            u.token = UUID.randomUUID().toString();
            return user(st, u, null).with("ret", "1").with("token", u.token);
        });
        s.action("modifyuserinfo", r -> {
            State.User u = st.user(r.p("uid"));
            if (u == null) {
                return Reply.fail("用户不存在");
            }
            if (r.p("newpassword") != null && !r.p("newpassword").isEmpty()) {
                if (!u.password.equals(r.p("oldpassword"))) {
                    return Reply.fail("原密码错误");
                }
                u.password = r.p("newpassword");
            }
            if (r.p("nickname") != null) {
                u.nickname = r.p("nickname");
            }
            if (r.p("personalizedsignature") != null) {
                u.sign = r.p("personalizedsignature");
            }
            if (r.p("image") != null && !r.p("image").isEmpty()) {
                u.avatar = avatar(st, u, r.p("image"));
            }
            return user(st, u, null).with("ret", "1").with("token", u.token);
        });
        s.action("ktuserinfo", r -> {
            State.User u = st.user(r.p("ouid") != null && !r.p("ouid").isEmpty() ? r.p("ouid") : r.p("uid"));
            return u == null ? Reply.fail("用户不存在") : user(st, u, st.user(r.p("uid"))).with("ret", "0");
        });
        s.action("addattention", r -> follow(st, r, true));
        s.action("delattention", r -> follow(st, r, false));
        s.action("attentionlist", r -> {
            State.User o = st.user(r.p("ouid") != null && !r.p("ouid").isEmpty() ? r.p("ouid") : r.p("uid"));
            List<State.User> list = new ArrayList<State.User>();
            for (String id : o == null ? new ArrayList<String>() : o.following) {
                list.add(st.user(id));
            }
            return users(st, r, list);
        });
        s.action("fanslist", r -> {
            String ouid = r.p("ouid") != null && !r.p("ouid").isEmpty() ? r.p("ouid") : r.p("uid");
            List<State.User> list = new ArrayList<State.User>();
            for (State.User u : st.users) {
                if (u.following.contains(ouid)) {
                    list.add(u);
                }
            }
            return users(st, r, list);
        });
        s.action("hotuserlist", r -> {
            List<State.User> list = new ArrayList<State.User>(st.users);
            list.sort((a, b) -> fans(st, b.uid) - fans(st, a.uid));
            return users(st, r, list);
        });
        s.action("freezeaccount", r -> {
            State.User admin = st.user(r.p("adminuid"));
            State.User u = st.user(r.p("uid"));
            if (admin == null || !admin.admin || u == null) {
                return Reply.fail("没有权限");
            }
            u.frozen = true;
            return Reply.ok().with("ret", "0");
        });

        s.path("/novel/reset_password", r -> {
            State.User u = st.userByName(r.p("phone"));
            if (u == null) {
                return Reply.fail("该手机号未注册");
            }
            if (!code(st, r.p("phone"), r.p("code"))) {
                return Reply.fail("验证码错误");
            }
            u.password = r.p("newpassword");
            return Reply.ok();
        });
        s.path("/novel/bindPhone", r -> {
            State.User u = st.user(r.p("uid"));
            if (u == null || !u.password.equals(r.p("pass"))) {
                return Reply.fail("密码错误");
            }
            if (!code(st, r.p("mobile"), r.p("code"))) {
                return Reply.fail("验证码错误");
            }
            u.phone = r.p("mobile");
            return Reply.ok();
        });
        s.path("/novel/userInfo", r -> {
            State.User u = st.user(r.p("uid"));
            if (u == null) {
                return Reply.fail("用户不存在");
            }
            if (r.p("name") != null) {
                u.nickname = r.p("name");
            }
            if (r.p("sign") != null) {
                u.sign = r.p("sign");
            }
            if (r.p("sex") != null) {
                u.gender = r.p("sex");
            }
            if (r.p("birthday") != null) {
                u.birthday = r.p("birthday");
            }
            if (r.p("address") != null) {
                u.address = r.p("address");
                u.coordinate = r.p("coordinate");
            }
            return Reply.ok();
        });
        s.path("/novel/photo", r -> {
            State.User u = st.user(r.p("uid"));
            if (u == null || r.p("image") == null || r.p("image").isEmpty()) {
                return Reply.fail("上传失败");
            }
            u.avatar = avatar(st, u, r.p("image"));
            return Reply.ok().with("image", u.avatar);
        });
        s.path("/novel/identity", r -> {
            State.User u = st.user(r.p("uid"));
            return u == null ? Reply.fail("用户不存在") : Reply.ok(u.token != null ? u.token : (u.token = UUID.randomUUID().toString()));
        });
        s.path("/message/list", r -> Reply.ok(new Reply().with("timestamp", latest(st.messages, "createTime")).with("list", st.messages)));
        s.path("/notice/getAll", r -> Reply.ok(new Reply().with("notices", st.notices)).with("ret", "0"));
    }

    /** A user as the login, user-info and user-list replies give it; viewer decides "isattention". */
    static Reply user(State st, State.User u, State.User viewer) {
        Reply m = new Reply();
        m.put("uid", u.uid);
        m.put("username", u.username);
        m.put("nickname", u.nickname);
        m.put("image", u.photo());
        m.put("personalizedsignature", u.sign);
        m.put("experience", "1");
        m.put("contributions", String.valueOf(u.coins()));
        int reviews = 0;
        for (State.Review v : st.reviews) {
            reviews += u.uid.equals(v.uid) && v.parentId == null ? 1 : 0;
        }
        m.put("reviewcount", String.valueOf(reviews));
        m.put("attentioncount", String.valueOf(u.following.size()));
        m.put("fanscount", String.valueOf(fans(st, u.uid)));
        m.put("bookscount", String.valueOf(st.bookLists(u.uid).size()));
        m.put("isattention", viewer != null && viewer.following.contains(u.uid) ? "1" : "0");
        m.put("isadmin", u.admin ? "1" : "0");
        m.put("sex", "2".equals(u.gender) ? 2 : 1);
        m.put("address", u.address);
        m.put("coordinate", u.coordinate);
        m.put("birthday", u.birthday);
        return m;
    }

    static int fans(State st, String uid) {
        int n = 0;
        for (State.User u : st.users) {
            if (u.following.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    private static Object follow(State st, StubServer.Req r, boolean add) {
        State.User u = st.user(r.p("uid"));
        State.User o = st.user(r.p("ouid"));
        if (u == null || o == null || u == o) {
            return Reply.fail("操作失败");
        }
        u.following.remove(o.uid);
        if (add) {
            u.following.add(o.uid);
        }
        return Reply.ok().with("ret", "0");
    }

    private static Object users(State st, StubServer.Req r, List<State.User> all) {
        State.User viewer = st.user(r.p("uid"));
        List<Object> list = new ArrayList<Object>();
        for (Object u : Reply.page(all, r, 10)) {
            list.add(user(st, (State.User) u, viewer));
        }
        return Reply.ok().with("ret", "0").with("userlist", list).with("nextpage", Reply.next(all, r, 10));
    }

    private static boolean code(State st, String phone, String code) {
        return code != null && code.equals(st.codes.get(phone));
    }

    private static String avatar(State st, State.User u, String base64) {
        String path = "/avatar/" + u.uid + "-" + st.id() + ".png";
        st.files.put("res.reader.example" + path, Base64.getMimeDecoder().decode(base64));
        return "https://res.reader.example" + path;
    }

    static long latest(List<Map<String, Object>> list, String key) {
        long max = 0;
        for (Map<String, Object> m : list) {
            max = Math.max(max, ((Number) m.get(key)).longValue());
        }
        return max;
    }
}
