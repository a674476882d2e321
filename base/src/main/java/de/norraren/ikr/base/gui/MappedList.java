/*
 * Presents a source list as an observable list of mapped elements, with the same size and indices
 * as the source. Changes to the source are passed on as equivalent changes of this view, with
 * removed elements mapped as well.
 */
package de.norraren.ikr.base.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

/**
 * Read-only view of a source list in which each element is shown through a mapping function. The
 * mapping runs on every access, so the view always reflects the current source elements.
 */
public class MappedList<E, F> extends TransformationList<E, F> {

    /**
     * It is applied on each get and to removed elements, so it should give equal results for the
     * same element.
     */
    private final Function<F, E> mapper;

    public MappedList(ObservableList<? extends F> source, Function<F, E> mapper) {
        super(source);
        this.mapper = mapper;
    }

    @Override
    public E get(int index) {
        // A fresh mapping runs for every access, so an expensive mapper costs on each read.
        return mapper.apply(getSource().get(index));
    }

    @Override
    public int size() {
        return getSource().size();
    }

    @Override
    public int getSourceIndex(int index) {
        // Index i in the view is element i of the source, so both index translations return the
        // index unchanged.
        return index;
    }

    @Override
    public int getViewIndex(int index) {
        return index;
    }

    @Override
    protected void sourceChanged(ListChangeListener.Change<? extends F> c) {
        // The wrapper moves through the source change c, so next and reset move both together.
        fireChange(new ListChangeListener.Change<E>(this) {

            @Override
            public boolean wasUpdated() {
                return c.wasUpdated();
            }

            @Override
            protected int[] getPermutation() {
                // When the change is a permutation over [from, to), the array holds the new
                // positions for that range. For from 2 and to 5 it holds getPermutation(2), (3)
                // and (4). Otherwise it is empty.
                int[] permutation = new int[c.wasPermutated() ? c.getTo() - c.getFrom() : 0];
                for (int i = 0; i < permutation.length; i++) {
                    permutation[i] = c.getPermutation(c.getFrom() + i);
                }
                return permutation;
            }

            @Override
            public List<E> getRemoved() {
                List<E> removed = new ArrayList<>(c.getRemovedSize());
                for (F element : c.getRemoved()) {
                    // Removed elements are mapped again at each call, so the result depends on the
                    // mapper's current behaviour.
                    removed.add(mapper.apply(element));
                }
                return removed;
            }

            @Override
            public int getFrom() {
                return c.getFrom();
            }

            @Override
            public int getTo() {
                return c.getTo();
            }

            @Override
            public boolean next() {
                return c.next();
            }

            @Override
            public void reset() {
                c.reset();
            }
        });
    }

}
