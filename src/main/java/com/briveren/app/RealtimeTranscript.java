package com.briveren.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Subtitles of the current conversation page, in arrival order; kept in memory only. */
final class RealtimeTranscript {
    static final class Line {
        final boolean user;
        String text = "";
        boolean done;

        Line(boolean user) {
            this.user = user;
        }
    }

    private final LinkedHashMap<String, Line> lines = new LinkedHashMap<>();

    void accept(String id, boolean user, String text, boolean finalText) {
        if (id == null || id.isEmpty() || text == null || text.isEmpty()) return;
        // The prefix keeps user and assistant messages with the same id apart, e.g. id m1
        // from the user becomes key u:m1.
        String key = (user ? "u:" : "a:") + id;
        Line line = lines.get(key);
        if (line == null) {
            line = new Line(user);
            lines.put(key, line);
            // LinkedHashMap iterates in insertion order and existing keys are never put again,
            // so this removes the message added first once more than 40 are kept.
            if (lines.size() > 40) lines.remove(lines.keySet().iterator().next());
        }
        // Once an entry is final, later non-final pieces are ignored while a final piece
        // still overwrites; pieces Hel and lo give Hello, then a final Hello. replaces it.
        if (!line.done || finalText) {
            String updated = finalText ? text : line.text + text;
            // Text is cut to its first 4000 characters.
            line.text = updated.substring(0, Math.min(4000, updated.length()));
            line.done = finalText;
        }
    }

    List<Line> lines() {
        return new ArrayList<>(lines.values());
    }

    void clear() {
        lines.clear();
    }
}
