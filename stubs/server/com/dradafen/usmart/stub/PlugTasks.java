// Stand-in for a smart plug's on-board task list: its timers and schedules (cmds 102-106).
package com.dradafen.usmart.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlugTasks {
    /** The app reads at most 4 pages of 5 (TimerActivity1/ScheduleActivity1 on reply 105). */
    public static final int MAX = 20;
    /** The task fields the list screens read from each 106 item, all ints but cntTime (long) and name. */
    static final String[] FIELDS = {"enable", "sn", "mode", "week", "hour", "minute", "second", "switch", "countSec", "cntTime", "name"};

    public final List<Map<String, Object>> tasks = new ArrayList<>();
    private int nextSn = 1;

    /** The reply payload g for one task command (102 add, 103 delete, 104 modify, 105 count, 106 page); g is the request payload. */
    public synchronized Map<String, Object> handle(int cmd, Map<String, Object> g) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("cmd", cmd);
        int code = 0;
        Map<String, Object> task = find(num(g.get("sn")));
        switch (cmd) {
            case 102:
                if (tasks.size() >= MAX) { code = 1; break; }
                task = new LinkedHashMap<>();
                task.put("sn", nextSn++);
                copy(g, task);
                tasks.add(task);
                reply.put("sn", task.get("sn"));
                break;
            case 103:
                if (task == null) code = 1; else tasks.remove(task);
                break;
            case 104:
                if (task == null) { code = 1; break; }
                copy(g, task);
                reply.put("sn", task.get("sn"));
                break;
            case 105:
                reply.put("totalItem", tasks.size());
                break;
            case 106:
                int page = (int) num(g.get("page"));
                List<Map<String, Object>> msg = new ArrayList<>();
                for (int i = page * 5; i >= 0 && i < Math.min(tasks.size(), page * 5 + 5); i++) msg.add(new LinkedHashMap<>(tasks.get(i)));
                reply.put("msg", msg);
                break;
            default:
                code = 1;
        }
        reply.put("code", code);
        return reply;
    }

    /** How many tasks the plug holds (its status field taskCount). */
    public synchronized int count() {
        return tasks.size();
    }

    private Map<String, Object> find(long sn) {
        for (Map<String, Object> t : tasks) if (num(t.get("sn")) == sn) return t;
        return null;
    }

    /** Takes the task fields from a 102/104 request; the sn stays the plug's own. */
    private static void copy(Map<String, Object> g, Map<String, Object> task) {
        for (String k : FIELDS) {
            if (k.equals("sn")) continue;
            Object v = g.containsKey(k) ? g.get(k) : task.containsKey(k) ? task.get(k) : 0;
            if (k.equals("name")) task.put(k, String.valueOf(v));
            else if (k.equals("cntTime")) task.put(k, num(v));
            else task.put(k, (int) num(v));
        }
    }

    private static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try { return v == null ? -1 : Long.parseLong(String.valueOf(v)); } catch (NumberFormatException e) { return -1; }
    }
}
