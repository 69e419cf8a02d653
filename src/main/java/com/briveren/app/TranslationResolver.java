/*
 * Picks the translation source for each request. The free lookup is used when the caller asks for
 * it. Otherwise a fresh AI profile snapshot is taken, and the AI lookup runs only if that profile
 * reports ready. Exceptions from any source reach the caller.
 */
package com.briveren.app;

final class TranslationResolver {
    interface Profiles { AiProfile snapshot() throws Exception; }
    interface Free { AiProtocol.Result lookup(String word) throws Exception; }
    interface Ai { AiProtocol.Result lookup(AiProfile profile, String word, String paragraph) throws Exception; }

    private final Profiles profiles;
    private final Free free;
    private final Ai ai;

    TranslationResolver(Profiles profiles, Free free, Ai ai) {
        this.profiles = profiles;
        this.free = free;
        this.ai = ai;
    }

    AiProtocol.Result translate(String word, String paragraph, boolean useFreeOnly)
            throws Exception {
        if (useFreeOnly) return free.lookup(word);
        // The profile is read again on every call, so settings changes apply to the next
        // translation. Only the AI path receives the paragraph.
        AiProfile profile = profiles.snapshot();
        return profile.ready() ? ai.lookup(profile, word, paragraph) : free.lookup(word);
    }
}
