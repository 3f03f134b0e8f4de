// Stand-in for a smart plug's on-board task list: its timers and schedules (cmds 102-106).
package com.dradafen.usmart.stub;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlugTasks {
    /** The reply payload g for one task command (102 add, 103 delete, 104 modify, 105 count, 106 page); g is the request payload. */
    public synchronized Map<String, Object> handle(int cmd, Map<String, Object> g) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("cmd", cmd);
        reply.put("code", 1);
        return reply;
    }

    /** How many tasks the plug holds (its status field taskCount). */
    public synchronized int count() {
        return 0;
    }
}
