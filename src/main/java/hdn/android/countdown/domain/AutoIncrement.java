/*
 * Hands out per-class integer IDs from a counter map that is loaded from the db4o container on
 * first use and written back only when storeState is called. getNextID and setNextID both reach
 * the map through ensureLoadedIncrements, which either finds the single stored
 * PersistedAutoIncrements object or creates a new one. Counter changes stay in memory until
 * storeState runs. All public methods synchronize on the instance, so they share the cached state
 * under one lock.
 */
package hdn.android.countdown.domain;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-class ID counters, persisted in the db4o container as a single state object.
 */
public class AutoIncrement {

	private ObjectContainer container;
	/**
	 * Null until the first getNextID or setNextID call loads or creates it; storeState does
	 * nothing while it is null.
	 */
	private PersistedAutoIncrements state;

	public AutoIncrement(final ObjectContainer container) {
		this.container = container;
	}
	
	public synchronized int getNextID(Class<?> klass) {
		PersistedAutoIncrements state = ensureLoadedIncrements();
		return state.nextNumber(klass);
	}

	/**
	 * Stores one more than the larger of the passed in nextID and the current counter for the class.
	 */
	public synchronized void setNextID(Class<?> klass, int nextID) {
		PersistedAutoIncrements state = ensureLoadedIncrements();
		state.setNextNumber(klass, nextID);
	}
	
	public synchronized void storeState() {
		if (null != state) {
			// An update depth of 2 reaches the map inside the state object, so changed counters
			// are written along with the outer object.
			container.ext().store(state, 2);
		}
	}
	
	private PersistedAutoIncrements ensureLoadedIncrements() {
		if (null == state) {
			state = loadOrCreateState();
		}
		
		return state;
	}
	
	private PersistedAutoIncrements loadOrCreateState() {
		PersistedAutoIncrements rval;
		ObjectSet<PersistedAutoIncrements> result = container.query(PersistedAutoIncrements.class);
		
		// With no stored object a new one is created but not stored, so nothing reaches the
		// database until storeState.
		if (0 == result.size()) {
			rval = new PersistedAutoIncrements();
		} else if (1 == result.size()) {
			rval = result.get(0);
		} else {
			throw new IllegalStateException("Cannot have more than one state stored in database");
		}
		
		return rval;
	}

	static class PersistedAutoIncrements {
		private final Map<Class<?>, Integer> currentHighestIds = new HashMap<Class<?>, Integer>();
		
		/**
		 * Stores the incremented value and returns it: on an empty map the first call returns 1,
		 * the next returns 2.
		 */
		public int nextNumber(Class<?> key) {
			Integer currentHighest = currentHighestIds.get(key);
			if (null == currentHighest) {
				currentHighest = Integer.valueOf(0);
			}
			
			Integer next = Integer.valueOf(currentHighest.intValue() + 1);
			currentHighestIds.put(key, next);
			
			return next.intValue();
		}
		
		/**
		 * Example: counter 5 and candidate 3 stores 6; candidate 9 stores 10, so the following
		 * nextNumber returns 11.
		 */
		public void setNextNumber(Class<?> key, int highestCandidate) {
			Integer currentHighest = currentHighestIds.get(key);
			if (null == currentHighest) {
				currentHighest = Integer.valueOf(0);
			}

            Integer newCurHighest;
			if (highestCandidate > currentHighest) {
				newCurHighest = Integer.valueOf(highestCandidate);
			} else {
				newCurHighest = Integer.valueOf(currentHighest);
			}
			
			Integer nextToUse = Integer.valueOf(newCurHighest + 1);
			
			currentHighestIds.put(key, nextToUse);
		}
	}
}
