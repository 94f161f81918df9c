/*
 * Supplies a pager with one CountdownFragment per event, built from that event's position and
 * document id. A list of events and a map from document id to index are rebuilt together whenever
 * an EventListChanged arrives, and then the pager is told to refresh. getItemPosition checks each
 * live fragment against the new map, so fragments whose event has moved or disappeared are
 * recreated.
 */
package hdn.android.countdown;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.EventListChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountdownFragmentAdapter extends FragmentStatePagerAdapter {
	public static final String TAG = CountdownFragmentAdapter.class.getName();

	private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	/**
	 * Mirrors the positions in events; with duplicate document ids, the later index wins.
	 */
	private final Map<String, Integer> docIdToIndex = Collections.synchronizedMap(new HashMap<String, Integer>());
	long createdAt = 0l;

	
	public CountdownFragmentAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
	}

	public CountdownFragmentAdapter(FragmentManager fragmentManager, List<Event> events) {
		super(fragmentManager);
		setEvents(events);
		createdAt = System.currentTimeMillis();
	}
	
	private synchronized void setEvents(List<Event> newEvents) {
		// Both collections are cleared and refilled inside one synchronized call, so the index map
		// never points into a stale list.
		events.clear();
		docIdToIndex.clear();

		int index = 0;
		for (Event event : newEvents) {
			events.add(event);
			docIdToIndex.put(event.getDocId(), index);
			index++;
		}
	}
	
	public synchronized int indexOf(Event event) {
		if (null == event) {
			return -1;
		}
		Integer idx = docIdToIndex.get(event.getDocId());
		return null != idx ? idx : -1;
	}
	
	public synchronized Event getEvent(int position) {
		return events.get(position); 
	}

	@Override
	public synchronized Fragment getItem(int position) {
		return CountdownFragment.newInstance(position, events.get(position).getDocId());
	}
	
	@Override
	public synchronized int getItemPosition(Object object) {
		CountdownFragment f = (CountdownFragment)object;
		String docId = f.getDocId();
		// A fragment whose event is not loaded yet has a null id and is not in the map. A fragment
		// whose event now sits at a different index gets POSITION_NONE, so the pager destroys it
		// and builds a new one from getItem.
		if (docIdToIndex.containsKey(docId)) {
			int index = docIdToIndex.get(docId);
		  if (index == f.getPosition()) {
		    return index;
		  }
		}
	  return POSITION_NONE;
	}

	@Override
	public synchronized int getCount() {
		return events.size();
	}

	@Override
	public synchronized CharSequence getPageTitle(int position) {
		return events.get(position).getEventName();
	}
	
	public void onEvent(EventListChanged eventObj) {
		setEvents(eventObj.eventList);
		// Called after the rebuild so the pager requeries getCount and getItemPosition against the
		// new data.
		notifyDataSetChanged();
	}
}
