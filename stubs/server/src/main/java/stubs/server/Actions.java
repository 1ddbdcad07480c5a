package stubs.server;

import java.util.HashMap;
import java.util.Map;

/**
 * server.example: the JSON-action endpoint. The body is {action, pid, mobiletype, token, ...}; the
 * action is the app's request class name lower-cased without "request".
 */
class Actions {

    static void register(StubServer s) {
        final Map<String, StubServer.Route> actions = new HashMap<String, StubServer.Route>();
        State st = s.state();
        s.host("server.example", r -> {
            StubServer.Route a = r.json == null ? null : actions.get(r.p("action"));
            return a == null ? null : a.handle(r);
        });
    }
}
