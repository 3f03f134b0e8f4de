// Stand-in for the cloud server: the support desk (questions asked from the app, their answers, and the a=10002 push on an answer).
package com.dradafen.usmart.stub;

import static com.dradafen.usmart.stub.StubServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QuestionRoutes {
    private QuestionRoutes() {
    }

    static void register(StubServer s) {
        s.route("/user/add/question.do", QuestionRoutes::add)
         .route("/user/query/question.do", QuestionRoutes::query)
         .route("/user/handle/question.do", QuestionRoutes::handle);
    }

    /** Support answers question qid: status 3 (replied, unread), then the push to its asker on u/<userId>. */
    public static void answer(String qid, String reply) {
        StubServer s = StubServer.start();
        Map<String, Object> q;
        synchronized (s.store) {
            q = find(s.store, null, qid);
            q.put("resultBody", reply);
            q.put("returnTime", System.currentTimeMillis());
            q.put("status", 3);
        }
        s.publish("u/" + q.get("userId"), "{\"a\":\"10002\",\"f\":\"" + System.currentTimeMillis()
                + "\",\"h\":\"0.0.1\",\"g\":\"" + qid + "\"}");
    }

    private static Object add(Store st, Map<String, String> p) {
        String userId = st.auth(p).userId;
        String body = p.get("body");
        if (body == null || body.trim().isEmpty()) throw new StubServer.Fail(0, "the question is empty");
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("qid", st.newId());
        q.put("userId", userId);
        q.put("type", p.getOrDefault("type", ""));
        q.put("os", Integer.parseInt(p.getOrDefault("os", "0")));
        q.put("systemVersion", p.getOrDefault("systemVersion", ""));
        q.put("status", 0);
        q.put("question_icon", p.getOrDefault("question_icon", ""));
        q.put("body", body);
        q.put("createTime", System.currentTimeMillis());
        st.questions.add(q);
        return ok(null);
    }

    private static Object query(Store st, Map<String, String> p) {
        String userId = st.auth(p).userId;
        int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        int skip = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * limit;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> q : st.questions) {
            if (q.get("userId").equals(userId) && skip-- <= 0 && list.size() < limit) list.add(q);
        }
        return ok(Map.of("list", list));
    }

    /** handelType 1: the asker has read the answer (status 3 becomes 1). */
    private static Object handle(Store st, Map<String, String> p) {
        Map<String, Object> q = find(st, st.auth(p).userId, p.get("id"));
        if (!"1".equals(p.get("handelType"))) throw new StubServer.Fail(0, "unknown handelType " + p.get("handelType"));
        if (Integer.valueOf(3).equals(q.get("status"))) q.put("status", 1);
        return ok(null);
    }

    private static Map<String, Object> find(Store st, String userId, String qid) {
        for (Map<String, Object> q : st.questions) {
            if (q.get("qid").equals(qid) && (userId == null || q.get("userId").equals(userId))) return q;
        }
        throw new StubServer.Fail(0, "no such question");
    }
}
