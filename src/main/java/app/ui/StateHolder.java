/*
 * Holds one HttpRequestRunner; the no-argument constructor makes a new one.
 */
package app.ui;

public final class StateHolder {
    public final HttpRequestRunner state;

    public StateHolder(HttpRequestRunner holderState) {
        this.state = holderState;
    }

    public StateHolder() {
        this(new HttpRequestRunner());
    }
}
