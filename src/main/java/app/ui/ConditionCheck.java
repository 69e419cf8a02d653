/*
 * Reports whether a captured generation is still current for its target. Types 0 and 1 both
 * require an AudioDecoder whose generation matches and that is not cancelled. The import check
 * (type 2) now lives in ExtractAudioTask.
 */
package app.ui;

import java.util.function.BooleanSupplier;

public final class ConditionCheck implements BooleanSupplier {
    public final int type;
    public final Object target;
    public final int generation;

    public ConditionCheck(Object target, int generation, int type) {
        this.type = type;
        this.target = target;
        this.generation = generation;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.type) {
            case 0:
                // A generation captured as 2 returns false as soon as the decoder moves to 3.
                return this.generation == ((AudioDecoder) this.target).generation && !((AudioDecoder) this.target).cancelled;
            default:
                AudioDecoder decoder = (AudioDecoder) this.target;
                return this.generation == decoder.generation && !decoder.cancelled;
        }
    }
}
