/*
 * Serves three unrelated roles with the same three fields, chosen by the constructor used. As a
 * task listener queue, context is a private monitor, queue is a lazily created deque and
 * mIsDispatching marks an active drain. As a saved-state controller, context is the owner, queue
 * is its StateRegistry and mIsDispatching records attachment. As a TTS callback, queue is the
 * CaptureRequest, context is the audio file and mIsDispatching tells whether the audio came from
 * the cache. Each method casts the fields to its own role, so calling it on an instance built for
 * another role throws ClassCastException.
 */
package async.tasks;

import app.ui.CaptureRequest;
import app.ui.CloudSynthesizer;
import app.ui.MessageSink;
import app.ui.TtsPlayer;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.Recreator;

import savedstate.AttachObserver;
import savedstate.StateOwner;
import savedstate.StateProvider;
import savedstate.StateRegistry;

import structures.IterableMap;
import structures.MapIterator;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Shared holder that serves as the listener queue of a task, as the saved-state controller of an owner,
 * and as the callback of one TTS playback.
 */
public final class StateRestorer implements MessageSink {

    public final Object context;
    public Object queue;
    public boolean mIsDispatching;

    public StateRestorer() {
        context = new Object();
    }

    public StateRestorer(StateOwner owner) {
        this.context = owner;
        queue = new StateRegistry();
    }

    public StateRestorer(androidx.activity.j_2 executor, androidx.activity.d_2 callback) {
        context = new Object();
        queue = new ArrayList<>();
    }

    public StateRestorer(CaptureRequest request, boolean cached, File file) {
        queue = request;
        mIsDispatching = cached;
        this.context = file;
    }

    @Override
    public void onPlaybackError(String message) {
        CaptureRequest request = (CaptureRequest) queue;
        int id = request.id;
        CloudSynthesizer synthesizer = request.synthesizer;
        // Callbacks from a request whose id no longer matches the synthesizer's generation are
        // stale and are ignored.
        if (id != synthesizer.generation) {
            return;
        }
        TtsPlayer cache = synthesizer.cache;
        File file = (File) this.context;
        // Only files inside the cache directory are removed
        if (file.getParentFile().equals(cache.cacheDir)) {
            synchronized (TtsPlayer.LOCK) {
                file.delete();
            }
        }
        ((CaptureRequest) queue).synthesizer.stop();
        ((CaptureRequest) queue).errorSink
                .accept("\u53d1\u97f3\u672a\u80fd\u64ad\u653e\uff0c\u7f13\u5b58\u5df2\u6e05\u7406\uff0c\u8bf7\u518d\u70b9\u4e00\u6b21\u542c\u53d1\u97f3\u3002"
                .concat(message));
    }

    @Override
    public void onFailure(String message) {
        CaptureRequest request = (CaptureRequest) queue;
        CloudSynthesizer synthesizer = request.synthesizer;
        int generation = synthesizer.generation;
        // Playback is stopped and the message reported only for the current generation.
        if (request.id == generation) {
            synthesizer.stop();
            request.statusSink.accept(message);
        }
    }

    public void performAttach() {
        StateOwner owner = (StateOwner) this.context;
        LifecycleRegistry lifecycle = owner.getLifecycle();
        // Attaching is allowed only while the owner's lifecycle is still INITIALIZED. The
        // Recreator observer is added before the registry's own attach observer.
        if (lifecycle.c != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(owner));
        StateRegistry registry = (StateRegistry) queue;
        if (registry.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        lifecycle.addObserver(new AttachObserver(registry));
        registry.attached = true;
        mIsDispatching = true;
    }

    @Override
    public void onStatus(String status) {
        CaptureRequest request = (CaptureRequest) queue;
        int generation = request.synthesizer.generation;
        if (request.id != generation) {
            return;
        }
        // Only an exact match with the fixed literal counts as the end of the current segment.
        boolean finished = status.equals("\u64ad\u653e\u5b8c\u6210");
        Consumer statusSink = request.statusSink;
        if (finished) {
            // Continue with the next segment
            ArrayList segments = request.segments;
            int next = request.index + 1;
            Consumer errorSink = request.errorSink;
            // Speaks the following segment with the same voice, model, id and sinks. For example,
            // segment 2 finishing starts segment 3.
            request.synthesizer.speak(segments, next, request.voice, request.model, request.id, statusSink, errorSink);
            return;
        }
        // Otherwise shows a progress line made of a fixed prefix, the cache marker only when the
        // audio was cached, then the label, a separator and the raw status.
        statusSink.accept(new StringBuilder("\u5343\u95ee TTS").append(mIsDispatching ? " \u00b7 \u672c\u5730\u7f13\u5b58" : "").append(request.label)
                .append(" \u00b7 ").append(status).toString());
    }

    public void performRestore(Bundle bundle) {
        // Attaches lazily, so the first restore on an unattached controller runs the attach step,
        // including its INITIALIZED check.
        if (!mIsDispatching) {
            performAttach();
        }
        LifecycleRegistry lifecycle = ((StateOwner) context).getLifecycle();
        // Restoring is rejected once the owner has reached STARTED or any later state.
        if (lifecycle.c.compareTo(Lifecycle.State.STARTED) >= 0) {
            String message = "performRestore cannot be called when owner is " + lifecycle.c;
            throw new IllegalStateException(message);
        }
        StateRegistry registry = (StateRegistry) queue;
        if (!registry.attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (registry.restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null bundle, or one without the registry key, leaves restoredState null. Either way
        // the registry can be restored only once.
        registry.restoredState = bundle != null ? bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key") : null;
        registry.restored = true;
    }

    public void performSave(Bundle bundle) {
        StateRegistry registry = (StateRegistry) queue;
        Bundle components = new Bundle();
        Bundle restoredState = (Bundle) registry.restoredState;
        // Previously restored entries are copied first, so a provider saving under the same key
        // replaces them. For example, restored {a} plus a provider for b yields {a, b}.
        if (restoredState != null) {
            components.putAll(restoredState);
        }
        IterableMap providers = (IterableMap) registry.providers;
        MapIterator iterator = new MapIterator(providers);
        providers.iterators.put(iterator, Boolean.FALSE);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            components.putBundle((String) entry.getKey(), ((StateProvider) entry.getValue()).saveState());
        }
        // With no restored state and no providers, nothing is written and the outgoing bundle
        // stays untouched.
        if (!components.isEmpty()) {
            bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
        }
    }

    public void addListener(CallbackRegistration item) {

        synchronized (context) {

            // The deque is created on first registration, under the same monitor that
            // flushListeners uses.
            if (this.queue == null) {
                this.queue = new ArrayDeque<>();
            }

            ((ArrayDeque) queue).add(item);

        }

    }

    /**
     * Hands every queued registration the task, one at a time; only one thread drains the queue at once.
     */
    public void flushListeners(Task task) {

        synchronized (context) {

            // A null queue means nothing was ever registered. If a drain is already running, this
            // call returns, because that drain also polls items added while it runs.
            if (queue == null || mIsDispatching) {
                return;
            }

            mIsDispatching = true;

        }

        while (true) {

            CallbackRegistration registration;

            synchronized (context) {
                // Each item is taken under the monitor but dispatched outside it, so other threads
                // can register or flush without waiting on a running dispatch.
                registration = (CallbackRegistration) ((ArrayDeque) queue).poll();
                if (registration == null) {
                    // The flag is cleared in the same locked step that sees the queue empty, so
                    // every item added before that point is polled by this loop.
                    mIsDispatching = false;
                    return;
                }
            }

            registration.dispatch(task);

        }

    }

}
