package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Coins: balance, recharge items and orders (created unpaid: the pay services are not here, and
 * only a test may mark an order paid), ad-free time, records, daily sign-in, coins for reading and
 * sharing.
 */
class Wallet {

    static final int SIGN_IN_COINS = 10;
    static final int AD_FREE = 21001;
    /** Coins a yuan buys, as the app counts them (ReaderConstants.defaultSpeed). */
    static final int COINS_PER_YUAN = 50;

    static void register(StubServer s) {
        State st = s.state();

        s.path("/user/coin", r -> {
            State.User u = st.user(r.p("uid"));
            return u == null ? Reply.fail("请先登录") : Reply.ok(new Reply().with("coin", new Reply().with("myCoins", u.coins())
                    .with("rechargeCoins", u.rechargeCoins).with("giveCoins", u.giveCoins).with("costCoins", u.costCoins)));
        });
        s.path("/recharge/item", r -> {
            List<Object> items = new ArrayList<Object>();
            for (State.Item i : st.rechargeItems) {
                items.add(new Reply().with("id", i.id).with("name", i.name).with("recharge", i.money)
                        .with("give", (double) i.give / COINS_PER_YUAN));
            }
            return Reply.ok(new Reply().with("items", items));
        });
        s.path("/wxpay/prepay", r -> {
            State.Order o = order(st, r, "wxpay");
            return o == null ? Reply.fail("下单失败") : Reply.ok(new Reply().with("orderId", o.id).with("appid", "").with("partnerid", "")
                    .with("prepayid", o.id).with("noncestr", o.id).with("timestamp", String.valueOf(o.time / 1000))
                    .with("package", "Sign=WXPay").with("sign", ""));
        });
        s.path("/alipay/prepay", r -> {
            State.Order o = order(st, r, "alipay");
            return o == null ? Reply.fail("下单失败") : Reply.ok(new Reply().with("orderId", o.id).with("payInfo", "out_trade_no=" + o.id));
        });
        s.path("/wxpay/app_query_trade", r -> query(st, r));
        s.path("/alipay/app_query_trade", r -> query(st, r));
        s.path("/recharge/pageList", r -> records(st, r, "recharge", v -> new Reply().with("finishTime", v.time)
                .with("rechargeMoney", v.money).with("giveMoney", (double) v.coins / COINS_PER_YUAN)));

        s.path("/cost/item", r -> {
            List<Object> items = new ArrayList<Object>();
            for (State.Item i : st.costItems) {
                items.add(new Reply().with("id", i.id).with("name", i.name).with("price", i.coin).with("color", i.color));
            }
            return Reply.ok(items);
        });
        s.path("/cost/buyAd", r -> {
            State.User u = st.user(r.p("uid"));
            State.Item i = st.item(st.costItems, r.p("itemId"));
            if (u == null || i == null) {
                return Reply.fail("购买失败");
            }
            if (u.coins() < i.coin) {
                return Reply.fail("快币不足").with("ret", "2");
            }
            u.costCoins += i.coin;
            u.adFreeUntil = Math.max(u.adFreeUntil, System.currentTimeMillis()) + i.days * 86400000L;
            record(st, u, "cost", i.name, i.coin).endTime = u.adFreeUntil;
            st.records.get(st.records.size() - 1).type = AD_FREE;
            return Reply.ok();
        });
        s.path("/user/ad_time", r -> {
            State.User u = st.user(r.p("uid"));
            // a user who never bought ad-free time has none
            return u == null ? Reply.fail("请先登录") : Reply.ok(u.adFreeUntil == 0 ? new Reply()
                    : new Reply().with("adTime", new Reply().with("endTime", u.adFreeUntil)));
        });
        s.path("/cost/pageList", r -> records(st, r, "cost", v -> new Reply().with("buyItemName", v.name).with("coins", v.coins)
                .with("createTime", v.time).with("endTime", v.endTime).with("type", v.type)));
        s.path("/give/pageList", r -> records(st, r, "give", v -> new Reply().with("coins", v.coins).with("createTime", v.time)
                .with("declare", v.name).with("description", v.name).with("type", v.type)));
        s.path("/invite/pageList", r -> records(st, r, "invite", v -> new Reply().with("friendPhone", v.name)
                .with("status", st.userByName(v.name) == null ? 1 : 2).with("updateTime", String.valueOf(v.time))));

        s.path("/signin/is_submit", r -> Reply.ok().with("ret", signedToday(st.user(r.p("user"))) ? "2" : "1"));
        s.path("/signin/submit", r -> {
            State.User u = st.user(r.p("user"));
            if (u == null) {
                return Reply.fail("请先登录");
            }
            if (signedToday(u)) {
                return Reply.fail("今天已经签到过了");
            }
            u.signDays.add(today());
            u.giveCoins += SIGN_IN_COINS;
            record(st, u, "give", "签到", SIGN_IN_COINS);
            return Reply.ok(new Reply().with("signinMsg", "签到成功，获得" + SIGN_IN_COINS + "快币"));
        });
        s.path("/signin/list", r -> {
            State.User u = st.user(r.p("user"));
            List<String> days = new ArrayList<String>();
            for (String d : u == null ? days : u.signDays) {
                if (d.startsWith(r.p("date"))) {
                    days.add(d);
                }
            }
            return Reply.ok(days);
        });

        s.path("/give/read", r -> read(st, r.params));
        s.path("/give/readList", r -> {
            for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                Map<?, ?> m = StubServer.GSON.fromJson(e, Map.class);
                Map<String, String> p = new java.util.HashMap<String, String>();
                for (Map.Entry<?, ?> x : m.entrySet()) {
                    p.put(String.valueOf(x.getKey()), x.getValue() instanceof Number ? String.valueOf(((Number) x.getValue()).longValue()) : String.valueOf(x.getValue()));
                }
                read(st, p);
            }
            return Reply.ok();
        });
        s.path("/give/share", r -> give(st, r.p("uid"), "分享", 5));
        s.path("/mobile/dailyTask/queryDailyTask", r -> new StubServer.Raw("<html><head><title>领快币</title></head><body><p>每日签到 +"
                + SIGN_IN_COINS + "快币</p><p>分享 +5快币</p><p>点击广告 +1快币</p></body></html>", "UTF-8", "text/html"));
        s.path("/give/clickAd", r -> give(st, r.p("uid"), "点击广告", 1));
    }

    static State.Record record(State st, State.User u, String kind, String name, int coins) {
        State.Record v = new State.Record();
        v.uid = u.uid;
        v.kind = kind;
        v.name = name;
        v.coins = coins;
        v.time = System.currentTimeMillis();
        st.records.add(v);
        return v;
    }

    private static Object give(State st, String uid, String name, int coins) {
        State.User u = st.user(uid);
        if (u == null) {
            return Reply.fail("请先登录");
        }
        u.giveCoins += coins;
        record(st, u, "give", name, coins);
        return Reply.ok();
    }

    /** Reading time: one coin for each full ten minutes (duration in ms). */
    private static Object read(State st, Map<String, String> p) {
        st.reads.add(new java.util.LinkedHashMap<String, Object>(p));
        int coins = (int) (Long.parseLong(p.getOrDefault("duration", "0")) / 600000);
        return coins > 0 ? give(st, p.get("userId"), "阅读《" + p.get("bookName") + "》", coins) : Reply.ok();
    }

    private static State.Order order(State st, StubServer.Req r, String payType) {
        State.Item i = st.item(st.rechargeItems, r.p("itemId"));
        if (st.user(r.p("uid")) == null || i == null) {
            return null;
        }
        State.Order o = new State.Order();
        o.id = st.id();
        o.uid = r.p("uid");
        o.itemId = i.id;
        o.payType = payType;
        o.time = System.currentTimeMillis();
        st.orders.add(o);
        return o;
    }

    /** ret "1" paid (coins credited once), "3" not paid. */
    private static Object query(State st, StubServer.Req r) {
        for (State.Order o : st.orders) {
            if (o.id.equals(r.p("out_trade_no")) && o.uid.equals(r.p("uid"))) {
                if (!o.paid) {
                    return Reply.fail("支付未完成").with("ret", "3");
                }
                if (!o.credited) {
                    State.Item i = st.item(st.rechargeItems, o.itemId);
                    State.User u = st.user(o.uid);
                    u.rechargeCoins += i.coin;
                    u.giveCoins += i.give;
                    State.Record v = record(st, u, "recharge", i.name, i.give);
                    v.money = i.money;
                    o.credited = true;
                }
                return Reply.ok();
            }
        }
        return Reply.fail("订单不存在");
    }

    interface Form {
        Reply of(State.Record v);
    }

    private static Object records(State st, StubServer.Req r, String kind, Form form) {
        List<Object> all = new ArrayList<Object>();
        for (State.Record v : st.records) {
            if (v.kind.equals(kind) && v.uid.equals(r.p("uid"))) {
                all.add(0, form.of(v));
            }
        }
        return Reply.ok(new Reply().with("list", Reply.page(all, Store.pageNum(r), 10)).with("nextPageNum", Store.nextPageNum(all, r)));
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static boolean signedToday(State.User u) {
        return u != null && u.signDays.contains(today());
    }
}
