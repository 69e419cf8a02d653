package app.ui;

public final class StateHolder {
    public final AppState state;

    public StateHolder(AppState holderState) {
        this.state = holderState;
    }

    public StateHolder() {
        this(new AppState());
    }
}
