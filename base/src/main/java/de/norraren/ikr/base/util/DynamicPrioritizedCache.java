/*
 * Caches values by key under soft references and, after each store or parameter change, re-ranks
 * the entries so the top ones are also held strongly. getOrCreate runs the creator outside the
 * lock while a worklist makes other callers for the same key wait, then stores the value and calls
 * update. update ranks entries by the prioritizer and pins live ones up to a threshold. While any
 * entry is soft it keeps a daemon QueueWatcher running, which drops collected references from the
 * map and re-ranks. One lock guards the map, worklist, queue and watcher, and reinit swaps them
 * all for fresh ones.
 */
package de.norraren.ikr.base.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

/**
 * <p>
 * A cache that manages softly referenced map entries, and ensures that highly prioritized entries are furthermore kept
 * in memory with strong references.
 * <p>
 * The number of strongly referenced entries is at least the fixed count (limited by the number of entries) and at
 * least the number of entries minus the delta count. Entries are ranked by the prioritizer, if one is set.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class DynamicPrioritizedCache<K, V> {

    // Parameter properties
    private final IntegerProperty fixedStrongReferenceCount;
    private final IntegerProperty deltaStrongReferenceCount;
    private final ObjectProperty<Comparator<K>> prioritizer;
    private final BooleanProperty enabled;

    // State
    private final Object lock;
    private Map<K, VariableReference<V>> data;
    /**
     * Keys whose creator is running right now; other callers for the same key wait until the key
     * is removed.
     */
    private Set<K> worklist;
    /**
     * Soft references of the current generation are enqueued here once their values are collected,
     * for the watcher to handle.
     */
    private ReferenceQueue<V> queue;
    /**
     * The running watcher, or null after init or when the last update found no soft entry.
     */
    private QueueWatcher<V> watcher;

    public DynamicPrioritizedCache(final int fixedStrongReferenceCount,
                                   final int deltaStrongReferenceCount,
                                   final Comparator<K> prioritizer) {

        this.fixedStrongReferenceCount = new SimpleIntegerProperty(fixedStrongReferenceCount);
        this.deltaStrongReferenceCount = new SimpleIntegerProperty(deltaStrongReferenceCount);
        this.prioritizer = (ObjectProperty<Comparator<K>>) new SimpleObjectProperty<>(prioritizer);
        this.enabled = new SimpleBooleanProperty(true);
        this.lock = new Object();

        init();

        // Changing either count or the comparator re-ranks the existing entries at once.
        this.fixedStrongReferenceCount.addListener((obsVal, oldVal, newVal)   -> update());
        this.deltaStrongReferenceCount.addListener((obsVal, oldVal, newVal)   -> update());
        this.prioritizer.addListener((obsVal, oldVal, newVal)                 -> update());
        // Disabling clears the cache through reinit; enabling again does nothing by itself, and
        // while disabled getOrCreate stores nothing.
        this.enabled.addListener((obsVal, oldVal, newVal) -> { if (!newVal) { reinit(); }});
    }

    public DynamicPrioritizedCache(final int fixedStrongReferenceCount,
                                   final int deltaStrongReferenceCount,
                                   final ObjectBinding<Comparator<K>> prioritizer) {

        this(fixedStrongReferenceCount, deltaStrongReferenceCount);
        // Once bound, the prioritizer follows the binding, and setPrioritizer throws because
        // JavaFX refuses to set a bound property.
        this.prioritizer.bind(prioritizer);
    }

    public DynamicPrioritizedCache(final int fixedStrongReferenceCount,
                                   final int deltaStrongReferenceCount) {

        this(fixedStrongReferenceCount, deltaStrongReferenceCount, (Comparator<K>) null);
    }

    private void init() {
        synchronized (lock) {
            this.data = new HashMap<>();
            this.worklist = new HashSet<>();
            this.queue = new ReferenceQueue<>();
            // Cancelling stops the old watcher thread; the old queue and map are simply dropped.
            if (watcher != null) {
                watcher.cancel();
                watcher = null;
            }
        }
    }

    public int getFixedStrongReferenceCount() {
        return this.fixedStrongReferenceCount.get();
    }

    public void setFixedStrongReferenceCount(final int fixedStrongReferenceCount) {
        this.fixedStrongReferenceCount.set(fixedStrongReferenceCount);
    }

    public IntegerProperty fixedStrongReferenceCountProperty() {
        return this.fixedStrongReferenceCount;
    }

    public int getDeltaStrongReferenceCount() {
        return this.deltaStrongReferenceCount.get();
    }

    public void setDeltaStrongReferenceCount(final int deltaStrongReferenceCount) {
        this.deltaStrongReferenceCount.set(deltaStrongReferenceCount);
    }

    public IntegerProperty deltaStrongReferenceCountProperty() {
        return this.deltaStrongReferenceCount;
    }

    public Comparator<K> getPrioritizer() {
        return this.prioritizer.get();
    }

    public void setPrioritizer(Comparator<K> prioritizer) {
        this.prioritizer.set(prioritizer);
    }

    public ObjectProperty<Comparator<K>> prioritizerProperty() {
        return this.prioritizer;
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }

    public void setEnabled(final boolean enabled) {
        this.enabled.set(enabled);
    }

    public BooleanProperty enabledProperty() {
        return this.enabled;
    }

    public void reinit() {
        init();
    }

    public int getEntryCount() {
        // Read without the lock; the count includes entries whose value was collected but not yet
        // removed by the watcher.
        return this.data.size();
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    /**
     * Reads under the lock. Null means the key is absent or its value was already collected.
     */
    public V get(final K key) {
        synchronized (this.lock) {
            VariableReference<V> ref = this.data.get(key);
            return ref != null ? ref.get() : null;
        }
    }

    public boolean contains(final K key) {
        // Also false for a key whose value was already collected.
        return get(key) != null;
    }

    public V getOrCreate(final K key, final Function<? super K, ? extends V> creator) {
        // Fast path that does not wait on the worklist.
        V value = get(key);
        if (value != null)
            return value;

        Map<K, VariableReference<V>> myData;
        Set<K> myWorklist;
        ReferenceQueue<V> myQueue;

        // Check again with the lock held
        synchronized (this.lock) {
            // Waits while another thread creates this key; interrupts are swallowed so the wait
            // resumes, and the creator's notifyAll ends it.
            while (this.worklist.contains(key))
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            // Re-read under the lock, since the other thread may have stored the value by now;
            // Java monitors are reentrant, so get can take the lock again.
            value = get(key);
            if (value != null)
                return value;

            // Snapshots the current generation, so that after a reinit during creation the result
            // goes into the old map and the key leaves the same worklist it was added to.
            myData = this.data;
            myWorklist = this.worklist;
            myQueue = this.queue;
            myWorklist.add(key);
        }

        try {
            // Runs outside the lock so that a slow creator does not block callers working on other
            // keys.
            value = creator.apply(key);
        } finally {
            //  Cache the created entry
            synchronized (this.lock) {
                // Null results and values created while disabled are not cached, so the next call
                // runs the creator again; if the creator throws, value stays null and the
                // exception propagates after this cleanup.
                if (isEnabled() && value != null) {
                    myData.put(key, new VariableReference<>(value, myQueue));
                    update();
                }
                myWorklist.remove(key);
                // Wakes all waiters; each one re-checks the worklist for its own key.
                this.lock.notifyAll();
            }
        }

        return value;
    }

    private void update() {
        synchronized (this.lock) {
            int entryCount = this.data.size();
            int fixedStrongCount = Math.max(this.fixedStrongReferenceCount.get(), 0);
            int deltaStrongCount = Math.max(this.deltaStrongReferenceCount.get(), 0);
            // Example: 10 entries with fixed 3 and delta 4 give max(min(10,3), 10-4) = 6 strong
            // entries; with 2 entries it gives max(2, -2) = 2, so both are strong. Negative
            // settings count as 0.
            final int quantityThreshold = Math.max(Math.min(entryCount, fixedStrongCount), entryCount - deltaStrongCount);

            final List<Map.Entry<K,VariableReference<V>>> sortedRefs;
            final Comparator<K> comparator = this.prioritizer.get();
            // Without a comparator the order is the HashMap's iteration order, so which entries
            // get pinned is arbitrary.
            if (comparator != null) {
                sortedRefs = this.data.entrySet().stream()
                        .sorted((o1, o2) -> comparator.compare(o1.getKey(), o2.getKey()))
                        .collect(Collectors.toList());
            } else {
                sortedRefs = this.data.entrySet().stream().collect(Collectors.toList());
            }

            int strongCount = 0;
            int softCount = 0;
            for (Map.Entry<K,VariableReference<V>> entry : sortedRefs) {
                if (strongCount < quantityThreshold) {
                    // A reference whose value was already collected cannot be pinned; it counts as
                    // soft, and the next entry takes its place in the quota.
                    if (entry.getValue().setStrong(true)) {
                        ++strongCount;
                    } else {
                        ++softCount;
                    }
                } else {
                    entry.getValue().setStrong(false);
                    ++softCount;
                }
            }

            // Make sure the queue watcher is in proper state
            if (softCount > 0) {
                if (this.watcher == null) {
                    // The worker removes the collected reference from whichever map is current,
                    // matching by reference identity, and re-ranks the entries that remain.
                    this.watcher = new QueueWatcher<>(this.queue, (ref) -> {
                        synchronized (this.lock) {
                            this.data.values().remove(ref);
                            update();
                        }
                    });
                    final Thread watcherThread = new Thread(watcher);
                    // Daemon thread, so a watcher blocked on the queue never keeps the JVM alive.
                    watcherThread.setDaemon(true);
                    watcherThread.start();
                }
            } else {
                if (this.watcher != null) {
                    // Task.cancel interrupts the watcher thread that is blocked on the queue,
                    // which ends its loop.
                    this.watcher.cancel();
                    this.watcher = null;
                }
            }
        }
    }

    private static class QueueWatcher<V> extends Task<Void> {
        private final ReferenceQueue<V> queue;
        private final Consumer<Reference<? extends V>> worker;

        private QueueWatcher(final ReferenceQueue<V> queue, final Consumer<Reference<? extends V>> worker) {
            this.queue = queue;
            this.worker = worker;
        }

        @Override
        protected Void call() {
            // cancel interrupts queue.remove, and catching the InterruptedException lets the loop
            // see isCancelled and stop; the worker runs on this thread and takes the cache lock.
            while (!isCancelled()) {
                try {
                    this.worker.accept(this.queue.remove());
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            return null;
        }
    }

    private static class VariableReference<T> extends SoftReference<T> {
        /**
         * Strong copy of the referent while the entry is pinned; null while it is held only
         * softly.
         */
        private T strongRef;

        private VariableReference(final T referent, final ReferenceQueue<? super T> queue) {
            super(referent, queue);
        }

        /**
         * Returns whether the entry is strong after the call: false when pinning is requested but
         * the referent was already cleared; unpinning always returns true.
         */
        private synchronized boolean setStrong(final boolean strong) {
            if (strong) {
                if (this.strongRef == null) {
                    this.strongRef = get();
                }
                return this.strongRef != null;
            } else if (this.strongRef != null) {
                this.strongRef = null;
            }
            return true;
        }
    }
}
