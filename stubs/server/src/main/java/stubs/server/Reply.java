package stubs.server;

import java.util.LinkedHashMap;

/** The backend's usual reply: {"ret":"1","msg":...,"data":...}; ret "0" on an error. */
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
        r.put("ret", "0");
        r.put("msg", msg);
        return r;
    }

    Reply with(String key, Object value) {
        put(key, value);
        return this;
    }
}
