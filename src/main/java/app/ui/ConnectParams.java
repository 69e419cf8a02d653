/*
 * Holds four untyped slots whose meaning depends on the constructor used. One instance can be a
 * validated realtime voice setting, an emoji metadata index, an action-mode callback adapter, an
 * HTTP call dispatcher, a dependency-graph walker, a keyed store of fragments, or a cancel hook
 * for a view animation. Each method casts the slots to the types its matching constructor stored,
 * so calling it on an instance built another way fails with a ClassCastException or
 * NullPointerException. The dispatcher methods lock on the instance itself: queue changes happen
 * under that lock, and executor submission happens outside it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import actionmode.ActionModeWrapper;
import actionmode.CompatActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStateManager;
import calls.ActiveJob;
import calls.QueuedCall;
import checks.Checks;
import collection.ArrayBackedMap;
import collection.LongKeyedArray;
import collection.SimpleMap;
import core.ValueSource;
import emojidata.MetadataList;
import emojientry.MetadataItem;
import httpcore.HttpUtil;
import httpcore.NamedThreadFactory;
import inject.ObjectFactory;
import input.InputCleaner;
import menu.MenuItemWrapper;
import menu.MenuModel;
import menu.MenuWrapper;
import menucompat.CompatMenuItem;
import pool.ObjectPool;
import signal.CancelListener;
import store.Store;
import sync.Guard;
import wiring.ObjectSource;
import work.Initializer;
import work.Scheduler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConnectParams implements CancelListener, ObjectFactory {

    public Object primary;
    public final Object secondary;
    public final Object tertiary;
    public Object extra;

    /**
     * Stores the values as given. get() later queries primary, secondary and extra as ObjectSource
     * and tertiary as ValueSource.
     */
    public ConnectParams(Object order, Object backendOptions, Object poolSelector, Object callbackPolicy) {
        primary = order;
        secondary = backendOptions;
        tertiary = poolSelector;
        extra = callbackPolicy;
    }

    /**
     * Validates in a fixed order and throws an IOException with a user-facing message at the first
     * failure: space id, then model, then key, then voice. Only a listed voice returns early, so a
     * null or unknown voice always reaches the final throw.
     */
    public ConnectParams(String spaceId, String model, String apiKey, String voice) throws IOException {
        primary = normalizeSpaceId(spaceId);
        String cleanedModel = InputCleaner.cleanModel(model);
        // Accepts only realtime omni names for the two version prefixes, in the flash or plus
        // tier, optionally followed by a suffix of digits and hyphens.
        if (!cleanedModel.matches("qwen3\\.(?:8|5)-omni-(?:flash|plus)-realtime(?:-[0-9-]+)?")) {
            throw new IOException("请使用千问 Omni Realtime 实时语音模型");
        }
        secondary = cleanedModel;
        // Emptiness is tested on the cleaned key, not on the raw argument.
        tertiary = InputCleaner.cleanKey(apiKey);
        if (((String) tertiary).isEmpty()) {
            throw new IOException("请先配置实时对话 API Key");
        }
        if (voice != null) {
            // The model prefix picks the list. The newer prefix uses an unchanged copy of the
            // shared array, and other models get a copy grown to 17 slots. Copying keeps the write
            // to slot 16 out of the shared array.
            boolean startsWith = ((String) secondary).startsWith("qwen3.8-");
            String[] knownVoices = LingoHelpers.realtimeVoices;
            String[] voices;
            if (startsWith) {
                voices = knownVoices.clone();
            } else {
                // Older models additionally offer this voice
                voices = Arrays.copyOf(knownVoices, 17);
                voices[16] = "Ethan";
            }
            // Membership is an exact, case-sensitive equals match.
            if (Arrays.asList(voices).indexOf(voice) >= 0) {
                extra = voice;
                return;
            }
        }
        throw new IOException("请选择当前实时模型支持的音色");
    }

    /**
     * The variant picks the role. 7 makes the dispatcher's ready deque (secondary), running deque
     * (tertiary) and a third deque that is only sized, and it leaves primary null for
     * executorService. 9 puts the graph adjacency map in secondary. Any value other than 5, 7 or 9
     * gives the fragment store: the added list in primary and the keyed map in secondary.
     */
    public ConnectParams(int variant) {
        switch (variant) {
            case 5:
                primary = new ArrayBackedMap(0);
                secondary = new SparseArray();
                tertiary = new LongKeyedArray();
                extra = new ArrayBackedMap(0);
                break;
            case 7:
                secondary = new ArrayDeque();
                tertiary = new ArrayDeque();
                extra = new ArrayDeque();
                break;
            case 9:
                primary = new ObjectPool(10);
                secondary = new SimpleMap(0);
                tertiary = new ArrayList();
                extra = new HashSet();
                break;
            default:
                primary = new ArrayList();
                secondary = new HashMap();
                tertiary = new HashMap();
        }
    }

    public ConnectParams(Typeface typeface, MetadataList metadataList) {
        extra = typeface;
        primary = metadataList;
        tertiary = new androidx.emoji2.text.p_2(1024);
        int hash;
        int n;
        int codepoint;
        int offset;
        androidx.emoji2.text.s_2 metadata;
        // A zero field offset means the vector is absent, which gives zero entries. Otherwise the
        // int at that slot is a relative offset to the vector, and the vector's first int is its
        // entry count.
        hash = metadataList.fieldOffset(6);
        if (hash != 0) {
            offset = metadataList.position + hash;
            n = ((ByteBuffer) metadataList.buffer).getInt(offset);
            offset += n;
            n = ((ByteBuffer) metadataList.buffer).getInt(offset);
        } else {
            n = 0;
        }
        // Two chars per entry leave room for a surrogate pair, so entry i owns indices 2i and
        // 2i+1; 3 entries give a 6-char array.
        secondary = new char[(n * 2)];
        hash = metadataList.fieldOffset(6);
        if (hash != 0) {
            offset = metadataList.position + hash;
            n = ((ByteBuffer) metadataList.buffer).getInt(offset);
            offset += n;
            n = ((ByteBuffer) metadataList.buffer).getInt(offset);
        } else {
            n = 0;
        }
        for (int i = 0; i < n; i = i + 1) {
            metadata = new androidx.emoji2.text.s_2(this, i);
            codepoint = 0;
            MetadataItem table = metadata.c();
            // The codepoint comes from field 4 and is 0 when that field is absent. A codepoint
            // above 0xFFFF fills both chars of its pair, and a smaller one leaves the second char
            // as 0.
            hash = table.fieldOffset(4);
            if (hash != 0) {
                codepoint = ((ByteBuffer) table.buffer).getInt(table.position + hash);
            }
            Character.toChars(
                    codepoint,
                    ((char[]) secondary),
                    (i * 2));
            // The check keeps b() - 1, passed to a() as the end, from going negative.
            Checks.check("invalid metadata codepoint length", metadata.b() > 0);
            ((androidx.emoji2.text.p_2) tertiary).a(metadata, 0, metadata.b() - 1);
        }
    }

    /**
     * In the adapter role, tertiary caches one wrapper per action mode and extra caches one Menu
     * wrapper per menu model, both built with the context in secondary.
     */
    public ConnectParams(Context context, ActionMode.Callback callback) {
        secondary = context;
        primary = callback;
        tertiary = new ArrayList();
        extra = new SimpleMap(0);
    }

    /**
     * Trims, then requires 1 to 63 letters, digits or hyphens that start and end with a letter or
     * digit; null becomes empty and therefore fails. Lowercasing uses Locale.ROOT so the device
     * locale cannot change letters. For example, " My-Space " becomes "my-space" and "-abc" is
     * rejected.
     */
    public static String normalizeSpaceId(String spaceId) throws IOException {
        String cleaned = spaceId == null ? "" : spaceId.trim();
        if (!cleaned.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
            throw new IOException("请填写北京地域的业务空间 ID（不是网址）");
        }
        return cleaned.toLowerCase(Locale.ROOT);
    }

    public void addFragment(Fragment fragment) {
        if (((ArrayList) primary).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        // Appends under the list's monitor, the same lock getAddedFragments copies under.
        synchronized (((ArrayList) primary)) {
            ((ArrayList) primary).add(fragment);
        }
        fragment.p = true;
    }

    /**
     * Depth-first walk that appends a node to blocking only after every node it maps to in
     * secondary, so dependencies come first. visited holds just the current path because nodes
     * leave it on the way back, and meeting one again means a cycle. With A mapped to [B] and B to
     * [C], visiting A appends C, B, A; with A to [B] and B to [A], it throws.
     */
    public void topologicalVisit(Object node, ArrayList blocking, HashSet visited) {
        // Already-emitted nodes are skipped, so shared dependencies are listed once.
        if (blocking.contains(node)) return;
        if (visited.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visited.add(node);
        ArrayList red = (ArrayList) ((SimpleMap) secondary).get(node);
        if (red != null) {
            int i = 0;
            for (int N = red.size(); i < N; i++) {
                topologicalVisit(red.get(i), blocking, visited);
            }
        }
        visited.remove(node);
        blocking.add(node);
    }

    /**
     * Builds the pool on first use, under the instance lock. With no core threads, an unbounded
     * maximum and a SynchronousQueue, each task goes straight to an idle thread or a new one, and
     * threads idle for 60 seconds exit.
     */
    public synchronized ExecutorService executorService() {
        if ((ThreadPoolExecutor) primary == null) {
            TimeUnit seconds = TimeUnit.SECONDS;
            SynchronousQueue queue = new SynchronousQueue();
            String threadName = HttpUtil.clientName + " Dispatcher";
            NamedThreadFactory threadFactory = new NamedThreadFactory(threadName, false);
            primary = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, seconds, queue, threadFactory);
        }
        return (ThreadPoolExecutor) primary;
    }

    public Fragment findActiveFragment(String who) {
        // A missing key and a key made inactive, which is stored as null, both give null.
        Object orNull = ((HashMap) secondary).get(who);
        if (orNull != null) {
            return ((FragmentStateManager) orNull).c;
        }
        return null;
    }

    /**
     * Scans managers in map order and skips null entries. A fragment whose j equals the key is
     * returned directly; otherwise the search continues through that fragment's y.c, and the first
     * non-null result wins.
     */
    public Fragment findFragmentInHierarchy(String findFragmentWithWho) {
        Fragment found = null;
        for (Object next : ((HashMap) secondary).values()) {
            if (next != null) {
                Fragment fragment = ((FragmentStateManager) next).c;
                if (!findFragmentWithWho.equals(fragment.j)) {
                    fragment = fragment.y.c.findFragmentInHierarchy(findFragmentWithWho);
                }
                if (fragment != null) {
                    found = fragment;
                    break;
                }
            }
        }
        return found;
    }

    public void finishInFlight(ArrayDeque deque, Object call) {
        // The removal runs under the lock, but promotion starts only after the lock is released.
        // An AssertionError means the call was not in the deque, for example because it was
        // finished twice.
        synchronized (this) {
            if (!deque.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteAsyncCalls();
    }

    public void finishAsyncCall(QueuedCall call) {
        // Decrementing first means the promotion pass that finishInFlight triggers already sees
        // the freed per-host slot.
        call.hostCount.decrementAndGet();
        finishInFlight((ArrayDeque) tertiary, call);
    }

    /**
     * Pulls fresh values from all four sources on every call and returns a new Initializer;
     * nothing is cached.
     */
    @Override
    public Object get() {
        Executor executor = (Executor) ((ObjectSource) primary).get();
        Store store = (Store) ((ObjectSource) secondary).get();
        Scheduler scheduler = (Scheduler) ((ValueSource) tertiary).get();
        Guard guard = (Guard) ((ObjectSource) extra).get();
        return new Initializer(executor, store, scheduler, guard);
    }

    /**
     * Looks up a wrapper by mode identity and creates and caches one on a miss, so repeated
     * callbacks for one mode share a wrapper.
     */
    public ActionModeWrapper obtainWrapper(CompatActionMode mode) {
        ArrayList wrappers = (ArrayList) tertiary;
        int size = wrappers.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper existing = (ActionModeWrapper) wrappers.get(i);
            if (existing != null && existing.mode == mode) {
                return existing;
            }
        }
        ActionModeWrapper wrapper2 = new ActionModeWrapper(((Context) secondary), mode);
        wrappers.add(wrapper2);
        return wrapper2;
    }

    /**
     * Skips the null entries that makeInactive leaves and returns the managers themselves.
     */
    public ArrayList getActiveFragments() {
        ArrayList<FragmentStateManager> managed = new ArrayList();
        Iterator<FragmentStateManager> iterator = ((HashMap) secondary).values().iterator();
        while (iterator.hasNext()) {
            FragmentStateManager stateManager = iterator.next();
            if (stateManager != null) {
                managed.add(stateManager);
            }
        }
        return managed;
    }

    /**
     * Keeps one element per map entry, with null for inactive keys.
     */
    public ArrayList getActiveFragmentsWithNulls() {
        ArrayList<Fragment> managed = new ArrayList();
        Iterator<FragmentStateManager> iterator = ((HashMap) secondary).values().iterator();
        while (iterator.hasNext()) {
            FragmentStateManager stateManager = iterator.next();
            if (stateManager != null) {
                managed.add(stateManager.c);
            } else {
                managed.add(null);
            }
        }
        return managed;
    }

    /**
     * Returns the shared immutable empty list when nothing has been added. Otherwise it returns a
     * copy taken under the list's lock, so callers can iterate while fragments are being added.
     */
    public List getAddedFragments() {
        if (((ArrayList) primary).isEmpty()) {
            return Collections.emptyList();
        }
        synchronized (((ArrayList) primary)) {
            ArrayList<Fragment> arrayList = new ArrayList((ArrayList) primary);
            return arrayList;
        }
    }

    public void makeActive(FragmentStateManager agentExecutor) {
        Fragment fragment = agentExecutor.c;
        String str = "FragmentManager";
        HashMap active = (HashMap) this.secondary;
        // A non-null entry makes this a no-op, but a null one left by makeInactive is replaced.
        // Level 2 is Log.VERBOSE.
        if (active.get(fragment.j) != null) {
            return;
        }
        active.put(fragment.j, agentExecutor);
        if (Log.isLoggable(str, 2)) {
            Log.v(str, "Added fragment to active set " + fragment);
        }
    }

    /**
     * Stops the view's animation and ends its pending transition in the container, then calls e()
     * on tertiary.
     */
    @Override
    public void cancel() {
        ((View) primary).clearAnimation();
        ((ViewGroup) secondary).endViewTransition(((View) primary));
        ((androidx.fragment.app.f) tertiary).e();
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animation from operation " + ((androidx.fragment.app.O_2) extra) + " has been cancelled.");
        }
    }

    public void makeInactive(FragmentStateManager agentExecutor) {
        Fragment fragment = agentExecutor.c;
        if (fragment.F) {
            ((androidx.fragment.app.G_2) extra).d(fragment);
        }
        // The key stays in the map with a null value, which the getters and makeActive rely on.
        // The log line is written only when the key held a manager before.
        if (((HashMap) secondary).put(fragment.j, null) == null) {
            return;
        }
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    public boolean onMenuItemClicked(CompatActionMode mode, MenuItem item) {
        // A new MenuItemWrapper is made per click, while the mode wrapper comes from the cache.
        return ((ActionMode.Callback) primary).onActionItemClicked(obtainWrapper(mode), new MenuItemWrapper(((Context) secondary), ((CompatMenuItem) item)));
    }

    /**
     * Wraps a menu model once and reuses that wrapper for later calls with the same model.
     */
    public boolean onCreateActionMode2(CompatActionMode mode, MenuModel menu) {
        ActionModeWrapper wrapper = obtainWrapper(mode);
        SimpleMap menus = (SimpleMap) extra;
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper(((Context) secondary), menu);
            menus.put(menu, wrappedMenu);
        }
        return ((ActionMode.Callback) primary).onCreateActionMode(wrapper, wrappedMenu);
    }

    /**
     * Walks the ready deque in order under the lock. A call whose host already has 5 calls running
     * stays queued and is skipped, and the walk stops once 64 calls run. With 63 running and two
     * ready calls on free hosts, only the first moves.
     */
    public void promoteAsyncCalls() {
        byte[] emptyBytes = HttpUtil.emptyBytes;
        ArrayList executable = new ArrayList();
        synchronized (this) {
            Iterator callIterator = ((ArrayDeque) secondary).iterator();
            while (callIterator.hasNext()) {
                QueuedCall asyncCall = (QueuedCall) callIterator.next();
                // At most 64 calls run at once
                if (((ArrayDeque) tertiary).size() >= 64) {
                    break;
                }
                // At most 5 calls per host
                if (asyncCall.hostCount.get() >= 5) {
                    continue;
                }
                // Dequeuing, counting the host and adding to running happen together, so the next
                // pass sees consistent limits.
                callIterator.remove();
                asyncCall.hostCount.incrementAndGet();
                executable.add(asyncCall);
                ((ArrayDeque) tertiary).add(asyncCall);
            }
            synchronized (this) {
                ((ArrayDeque) tertiary).size();
                ((ArrayDeque) extra).size();
            }
        }
        int size = executable.size();
        for (int i = 0; i < size; i++) {
            QueuedCall call = (QueuedCall) executable.get(i);
            ExecutorService executorService = executorService();
            ActiveJob job = call.job;
            ConnectParams dispatcher = job.client.dispatcher;
            byte[] sharedEmptyBytes = HttpUtil.emptyBytes;
            // On rejection, the job fails with an InterruptedIOException whose cause is the
            // rejection, the callback is told, and the call is finished so that its running slot
            // and host count are released. A successful execute skips this through continue.
            try {
                try {
                    executorService.execute(call);
                    continue;
                } catch (RejectedExecutionException rejected) {
                    InterruptedIOException interrupted = new InterruptedIOException("executor rejected");
                    interrupted.initCause(rejected);
                    job.failWith(interrupted);
                    call.callback.onFailure(job, interrupted);
                }
            } catch (Throwable failure) {
                job.client.dispatcher.finishAsyncCall(call);
                throw failure;
            }
            job.client.dispatcher.finishAsyncCall(call);
        }
    }
}
