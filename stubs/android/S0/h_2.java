/*
 * Stand-in (stubs/) for Play services' task listener queue, under the name the app's minified
 * capture code uses: g adds a listener; a finished task takes every waiting listener out and hands
 * itself to each, one at a time.
 */
package S0;

import java.util.ArrayDeque;

public final class h_2 {
    private final ArrayDeque<g_2> waiting = new ArrayDeque<>();

    public void g(g_2 registration) {
        synchronized (waiting) {
            waiting.add(registration);
        }
    }

    void flush(j_2<?> task) {
        while (true) {
            g_2 next;
            synchronized (waiting) {
                next = waiting.poll();
            }
            if (next == null) return;
            next.dispatch(task);
        }
    }
}
