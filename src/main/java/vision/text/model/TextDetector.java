package vision.text.model;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

import modules.ModuleApi;

/**
 * A text detector that is closed together with the lifecycle it observes.
 */
public interface TextDetector extends Closeable, LifecycleObserver, ModuleApi {
    /**
     * Closes this detector; also called when the observed lifecycle is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
