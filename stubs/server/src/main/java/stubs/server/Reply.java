package stubs.server;

import java.util.LinkedHashMap;
import java.util.List;

/** The backend's usual reply: {"ret":"1","msg":...,"data":...}; ret "-1" and a message on an error. */
class Reply extends LinkedHashMap<String, Object> {

    static Reply ok() {
        Reply r = new Reply();
        r.put("ret", "1");
        r.put("msg", "成功");
        return r;
    }

    static Reply ok(Object data) {
        Reply r = ok();
        r.put("data", data);
        return r;
    }

    static Reply fail(String msg) {
        Reply r = new Reply();
        r.put("ret", "-1");
        r.put("msg", msg);
        return r;
    }

    Reply with(String key, Object value) {
        put(key, value);
        return this;
    }

    /** One page (request field "page", from 1) of the list. */
    static <T> List<T> page(List<T> all, StubServer.Req r, int size) {
        int from = Math.min(all.size(), (Math.max(1, r.i("page", 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** The next page's number, or "" after the last. */
    static String next(List<?> all, StubServer.Req r, int size) {
        int page = Math.max(1, r.i("page", 1));
        return page * size < all.size() ? String.valueOf(page + 1) : "";
    }
}
