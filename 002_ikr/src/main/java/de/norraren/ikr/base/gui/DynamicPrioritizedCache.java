/*
 * A keyed cache that holds each value through a soft reference and keeps a configurable number of
 * entries strongly reachable, chosen in comparator order. Each insertion, and each change of the
 * count or comparator properties, re-ranks the entries: it pins the first ones strongly and leaves
 * the rest soft. A daemon watcher drains the reference queue, drops entries whose values the
 * collector cleared, and re-ranks again. getOrCreate lets only one thread build a missing value
 * per key, while other callers for that key wait on the shared lock. Switching enabled off
 * discards all entries and stops the watcher.
 */
package de.norraren.ikr.base.gui;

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
import javafx.concurrent.Task;

public class DynamicPrioritizedCache<K, V> {
    /**
     * Lower bound on strongly held entries, capped at the entry count; the combined target is
     * shown at update.
     */
    private final IntegerProperty fixedStrongReferenceCount;
    /**
     * Largest number of entries left only softly reachable.
     */
    private final IntegerProperty deltaStrongReferenceCount;
    private final ObjectProperty<Comparator<K>> prioritizer;
    private final BooleanProperty enabled;

    /**
     * Guards data, worklist, queue and watcher, and is the monitor that getOrCreate waits on and
     * notifies.
     */
    private final Object lock;
    private Map<K, VariableReference<V>> data;
    private Set<K> worklist;
    private ReferenceQueue<V> queue;
    private QueueWatcher<V> watcher;

    public DynamicPrioritizedCache(int fixedStrongReferenceCount, int deltaStrongReferenceCount, Comparator<K> prioritizer) {
        this.fixedStrongReferenceCount = new SimpleIntegerProperty(fixedStrongReferenceCount);
        this.deltaStrongReferenceCount = new SimpleIntegerProperty(deltaStrongReferenceCount);
        this.prioritizer = new SimpleObjectProperty<>(prioritizer);
        this.enabled = new SimpleBooleanProperty(true);

        this.lock = new Object();

        // Runs before the listeners exist, so update always finds data already set.
        init();

        this.fixedStrongReferenceCount.addListener((obsVal, oldVal, newVal) -> update());
        this.deltaStrongReferenceCount.addListener((obsVal, oldVal, newVal) -> update());
        this.prioritizer.addListener((obsVal, oldVal, newVal) -> update());
        this.enabled.addListener((obsVal, oldVal, newVal) -> {
            // Only turning the cache off clears it; turning it on again continues from the empty
            // state.
            if (!newVal) reinit();
        });
    }

    public DynamicPrioritizedCache(int fixedStrongReferenceCount, int deltaStrongReferenceCount, ObjectBinding<Comparator<K>> prioritizer) {
        // The property is bound after construction, so later binding changes reach update through
        // the listener.
        this(fixedStrongReferenceCount, deltaStrongReferenceCount);

        this.prioritizer.bind(prioritizer);
    }

    public DynamicPrioritizedCache(int fixedStrongReferenceCount, int deltaStrongReferenceCount) {
        // The cast selects the Comparator constructor, because a bare null would also match the
        // ObjectBinding one.
        this(fixedStrongReferenceCount, deltaStrongReferenceCount, (Comparator<K>) null);
    }

    /**
     * Replaces the collections instead of clearing them, so a getOrCreate already in progress
     * writes into its captured old map. The old watcher is cancelled because it watches the
     * discarded queue.
     */
    private void init() {
        synchronized (lock) {
            this.data = new HashMap<>();
            this.worklist = new HashSet<>();
            this.queue = new ReferenceQueue<>();

            if (watcher != null) {
                watcher.cancel();
                watcher = null;
            }
        }
    }

    public int getFixedStrongReferenceCount() {
        return fixedStrongReferenceCount.get();
    }

    public void setFixedStrongReferenceCount(int fixedStrongReferenceCount) {
        this.fixedStrongReferenceCount.set(fixedStrongReferenceCount);
    }

    public IntegerProperty fixedStrongReferenceCountProperty() {
        return fixedStrongReferenceCount;
    }

    public int getDeltaStrongReferenceCount() {
        return deltaStrongReferenceCount.get();
    }

    public void setDeltaStrongReferenceCount(int deltaStrongReferenceCount) {
        this.deltaStrongReferenceCount.set(deltaStrongReferenceCount);
    }

    public IntegerProperty deltaStrongReferenceCountProperty() {
        return deltaStrongReferenceCount;
    }

    public Comparator<K> getPrioritizer() {
        return prioritizer.get();
    }

    public void setPrioritizer(Comparator<K> prioritizer) {
        this.prioritizer.set(prioritizer);
    }

    public ObjectProperty<Comparator<K>> prioritizerProperty() {
        return prioritizer;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    public void reinit() {
        init();
    }

    /**
     * Also counts entries whose values were cleared but not yet removed by the watcher.
     */
    public int getEntryCount() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public V get(K key) {
        synchronized (lock) {
            VariableReference<V> ref = data.get(key);
            // A cleared soft reference yields null, so a collected entry reads as absent.
            return ref != null ? ref.get() : null;
        }
    }

    public boolean contains(K key) {
        return get(key) != null;
    }

    public V getOrCreate(K key, Function<? super K, ? extends V> creator) {
        V value = get(key);
        if (value != null) return value;

        Map<K, VariableReference<V>> myData;
        Set<K> myWorklist;
        ReferenceQueue<V> myQueue;
        V newValue = null;

        synchronized (lock) {
            // Another thread is building this key; the notifyAll after creation wakes us.
            // Interrupts are swallowed and the wait repeats.
            while (worklist.contains(key)) {
                try {
                    lock.wait();
                } catch (InterruptedException e) { /* ignored */ }
            }

            // Re-check, since the finished creator may have stored the value; the monitor is
            // reentrant, so get can take the lock again.
            V existing = get(key);
            if (existing != null) return existing;

            // Captured so that, if reinit runs during creation, the value and worklist removal go
            // to the same old structures.
            myData = this.data;
            myWorklist = this.worklist;
            myQueue = this.queue;

            myWorklist.add(key);
        }
        try {
            // Runs outside the lock, so other keys stay readable and creatable meanwhile.
            newValue = creator.apply(key);
        } finally {
            synchronized (lock) {
                // A null result, a thrown exception or a disabled cache stores nothing, but the
                // key is still released so waiters retry.
                if (isEnabled() && newValue != null) {
                    myData.put(key, new VariableReference<>(newValue, myQueue));
                    update();
                }

                myWorklist.remove(key);
                lock.notifyAll();
            }
        }

        return newValue;
    }

    private void update() {
        synchronized (lock) {
            int entryCount = data.size();
            // Negative settings count as zero.
            int fixedStrongCount = Math.max(fixedStrongReferenceCount.get(), 0);
            int deltaStrongCount = Math.max(deltaStrongReferenceCount.get(), 0);

            // Example: 10 entries, fixed 3, delta 4 gives max(min(10,3), 10-4) = 6 strong; with 2
            // entries it gives max(2, -2) = 2, so both stay strong.
            int targetStrongCount = Math.max(Math.min(entryCount, fixedStrongCount), entryCount - deltaStrongCount);

            Comparator<K> comparator = prioritizer.get();
            List<Map.Entry<K, VariableReference<V>>> sortedRefs;
            if (comparator != null) {
                sortedRefs = data.entrySet().stream()
                    .sorted((o1, o2) -> comparator.compare(o1.getKey(), o2.getKey()))
                    .collect(Collectors.toList());
            } else {
                // Without a comparator, HashMap iteration order decides which entries stay strong.
                sortedRefs = data.entrySet().stream()
                    .collect(Collectors.toList());
            }

            int strongCount = 0;
            int softCount = 0;
            for (Map.Entry<K, VariableReference<V>> entry: sortedRefs) {
                if (strongCount < targetStrongCount) {
                    // Pinning fails when the value is already cleared; that entry counts as soft
                    // and the next one in order takes the slot.
                    if (entry.getValue().setStrong(true)) strongCount++;
                    else softCount++;
                } else {
                    entry.getValue().setStrong(false);
                    softCount++;
                }
            }

            // The watcher is needed only while some entry is soft, since only soft values can be
            // cleared and enqueued.
            if (softCount > 0) {
                if (watcher == null) {
                    watcher = new QueueWatcher<>(queue, ref -> {
                        synchronized (lock) {
                            // Removes the entry holding this exact reference, then re-ranks the
                            // rest so a soft entry can move up into the freed strong slot.
                            data.values().remove(ref);
                            update();
                        }
                    });

                    Thread watcherThread = new Thread(watcher);
                    // Daemon, so a thread blocked on the queue does not keep the JVM running.
                    watcherThread.setDaemon(true);
                    watcherThread.start();
                }
            } else if (watcher != null) {
                watcher.cancel();
                watcher = null;
            }
        }
    }

    /**
     * A soft reference that can also hold its referent strongly, which keeps it from being
     * collected.
     */
    private static class VariableReference<T> extends SoftReference<T> {
        private T strongRef;

        private VariableReference(T referent, ReferenceQueue<? super T> queue) {
            super(referent, queue);
        }

        /**
         * Returns whether the referent is now held strongly; releasing always reports true.
         */
        private synchronized boolean setStrong(boolean strong) {
            if (strong) {
                if (strongRef == null) strongRef = get();
                return strongRef != null;
            } else {
                if (strongRef != null) strongRef = null;
                return true;
            }
        }
    }

    private static class QueueWatcher<V> extends Task<Void> {
        private final ReferenceQueue<V> queue;
        private final Consumer<Reference<? extends V>> worker;

        private QueueWatcher(ReferenceQueue<V> queue, Consumer<Reference<? extends V>> worker) {
            this.queue = queue;
            this.worker = worker;
        }

        @Override
        protected Void call() {
            // Task.cancel interrupts the thread blocked in remove; the interrupt is swallowed and
            // the loop ends on this check.
            while (!isCancelled()) {
                try {
                    Reference<? extends V> ref = queue.remove();
                    worker.accept(ref);
                } catch (InterruptedException e) { /* ignored */ }
            }

            return null;
        }
    }
}
