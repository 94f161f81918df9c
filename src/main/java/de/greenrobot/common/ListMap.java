package de.greenrobot.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HashMap which uses List values.
 * 
 * @param <K>
 *            Key type
 * @param <V>
 *            Value type
 */
public class ListMap<K, V> extends AbstractMultimap<K, V, List<V>> {

    private final boolean copyOnWrite;

    public ListMap() {
        // Backed by a plain HashMap with ArrayList values, so it is not thread-safe.
        this(new HashMap<K, List<V>>(), false);
    }

    /**
     * @param useCopyOnWriteList
     *            Whether to use {@link CopyOnWriteArrayList} for values
     */
    public ListMap(Map<K, List<V>> map, boolean useCopyOnWriteList) {
        super(map);
        copyOnWrite = useCopyOnWriteList;
    }

    @Override
    protected List<V> createNewCollection() {
        // Copy-on-write lists allow iteration while values are added, at the cost of copying on
        // every write.
        return copyOnWrite ? new CopyOnWriteArrayList<V>() : new ArrayList<V>();
    }
}
