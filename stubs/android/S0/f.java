/*
 * Stand-in (stubs/) for Play services' TaskExecutors, under the name the app's minified capture
 * code uses: a is TaskExecutors.MAIN_THREAD.
 */
package S0;

import G.n_2;

public final class f {
    public static final n_2 a = new n_2();

    private f() {}
}
