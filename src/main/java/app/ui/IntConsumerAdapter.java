/*
 * Wraps an IntConsumer so it can be passed wherever an IntCallback is expected, storing it as
 * given.
 */
package app.ui;

import callback.IntCallback;

import java.util.function.IntConsumer;

public final class IntConsumerAdapter implements IntCallback {

    public final IntConsumer consumer;

    public IntConsumerAdapter(IntConsumer intConsumer) {
        this.consumer = intConsumer;
    }
}
