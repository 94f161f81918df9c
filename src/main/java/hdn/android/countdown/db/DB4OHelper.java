/*
 * Wraps a single embedded db4o database file in the app's files directory. It stores events,
 * styles, widget preferences and the user. The ObjectContainer is static and shared by all
 * instances: the first constructor to find it null or closed opens it, and close() or
 * deleteDatabase() resets it so the next constructor reopens it. On open, listeners are attached
 * that give or record IDs for IDHolder objects on creation and save the ID counters on every
 * commit. Each save and delete method commits at once.
 */
package hdn.android.countdown.db;

import android.content.Context;
import android.text.TextUtils;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.AndroidSupport;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.events.CancellableObjectEventArgs;
import com.db4o.events.Event4;
import com.db4o.events.EventArgs;
import com.db4o.events.EventListener4;
import com.db4o.events.EventRegistry;
import com.db4o.events.EventRegistryFactory;
import com.db4o.query.Predicate;
import com.db4o.query.Query;
import com.db4o.query.QueryComparator;

import hdn.android.countdown.domain.AutoIncrement;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.domain.IDHolder;
import hdn.android.countdown.domain.Style;
import hdn.android.countdown.domain.User;
import hdn.android.countdown.domain.WidgetPref;

import java.io.File;
import java.util.List;

public class DB4OHelper {

	public static final String TAG = DB4OHelper.class.getSimpleName();
	/**
	 * Shared by every instance and every thread; only close() clears it.
	 */
	private static ObjectContainer container = null;
	private Context context;
	
	/**
	 * Delegates ordering to Event.compareTo and is used where queries must return events in that
	 * order.
	 */
	static final QueryComparator<Event> eventComparator = new QueryComparator<Event>() {
		@Override
		public int compare(Event e1, Event e2) {
			return e1.compareTo(e2);
		}
	};
	
	public DB4OHelper(Context context) {
		this.context = context;
		// Reopens when the last container was closed by close(), deleteDatabase() or restore();
		// otherwise this instance only reuses the shared container.
		if (container == null || container.ext().isClosed()) {
			String dbPath = db4oDBFullPath(DB4OHelper.this.context);
			EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
			// Field indexes are named by string and must match the stored classes' field names, or
			// db4o has no field to index.
			configuration.common().objectClass(Event.class).objectField("targetTime").indexed(true);
			configuration.common().objectClass(Event.class).objectField("eventName").indexed(true);
			configuration.common().objectClass(Event.class).objectField("id").indexed(true);
			
			configuration.common().objectClass(Style.class).objectField("id").indexed(true);
			configuration.common().objectClass(WidgetPref.class).objectField("widgetId").indexed(true);
			
			// Adds db4o's Android settings to the configuration before the file is opened.
			configuration.common().add(new AndroidSupport());
			container = Db4oEmbedded.openFile(configuration, dbPath);
			
			// Only the instance that opens the container builds its counter here; other instances
			// create one lazily in getAutoIncrement.
			if (autoIncrement == null) {
				autoIncrement = new AutoIncrement(container);
			}
			
			EventRegistry registry = EventRegistryFactory.forObjectContainer(container);
			registry.creating().addListener(new EventListener4() {
				
				// Fires before a new object is first stored. With auto-increment on, the object
				// gets the next ID for its class. Otherwise its own ID is passed to setNextID.
				// These listeners read enableAutoIncrement from the instance that opened the
				// container, not from later instances.
				@Override
				public void onEvent(Event4 e, EventArgs args) {
					CancellableObjectEventArgs cArgs = (CancellableObjectEventArgs)args;
					if (cArgs.object() instanceof IDHolder) {
						IDHolder o = (IDHolder) cArgs.object();
						if (enableAutoIncrement) {
							o.setId(getAutoIncrement().getNextID(o.getClass()));
						} else {
							getAutoIncrement().setNextID(o.getClass(), o.getId());
						}
					}
				}
			});
			
			registry.committing().addListener(new EventListener4() {
				
				@Override
				public void onEvent(Event4 e, EventArgs args) {
					// Saves the counter state before each commit, so IDs handed out in a
					// transaction persist with it.
					getAutoIncrement().storeState();
				}
			});
		}
	}
	
	/**
	 * Off by default. Changing it matters only on the instance whose constructor opened the
	 * container, because only that instance's listeners were registered.
	 */
	boolean enableAutoIncrement = false;
	
	public boolean isEnableAutoIncrement() {
		return enableAutoIncrement;
	}
	public void setEnableAutoIncrement(boolean enableAutoIncrement) {
		this.enableAutoIncrement = enableAutoIncrement;
	}

	AutoIncrement autoIncrement;
	/**
	 * Synchronized so that concurrent first calls build only one counter for this instance.
	 */
	final synchronized AutoIncrement getAutoIncrement() {
		if (autoIncrement == null) {
			autoIncrement = new AutoIncrement(container);
		}
		return autoIncrement;
	}
	
	public String db4oDBFullPath(Context context) {
        return context.getFilesDir() + "/countdown.db4o";
    }

    /**
     * Nulling the static field lets the next constructor open a fresh container.
     */
    public void close() {
    	if (container != null) {
            container.close();
    		container = null;
    	}

    }
    
    public List<hdn.android.countdown.model.WidgetPref> getMigrateWidgetPrefs() {
    	// Reads objects of the model-package class, which is separate from the domain class; every
    	// non-null stored instance matches.
    	return container.query(new Predicate<hdn.android.countdown.model.WidgetPref>() {
			@Override
			public boolean match(hdn.android.countdown.model.WidgetPref candidate) {
				return candidate != null;
			}
		});
    }
    
    public List<WidgetPref> getAllWidgetPrefs() {
    	Query query = container.query();
    	query.constrain(WidgetPref.class);
    	return query.execute();
    }
    
    public WidgetPref getWidgetPref(final int widgetId) {
    	// Any query failure is swallowed and reported as null, the same as no match; the first
    	// match wins.
    	try {
	    	List<WidgetPref> result = container.query(new Predicate<WidgetPref>() {
				@Override
				public boolean match(WidgetPref candidate) {
					return candidate != null && candidate.getWidgetId() == widgetId;
				}
			});
	    	if (result != null && ! result.isEmpty()) {
	    		return result.get(0);
	    	}
    	} catch (Exception e) {
    		// ignore
    	}
    	return null;
    }

    public void saveWidgetPref(WidgetPref widgetPref) {
    	// update event
    	Event event = getEventById(widgetPref.getEvent().getId());
    	if (event == null) {
    		event = getEventByNameNTime(widgetPref.getEvent().getEventName(), widgetPref.getEvent().getTargetTime());
    	}
    	if (event != null) {
    		widgetPref.setEvent(event);
    	}
        container.store(widgetPref);
        container.commit();
    }

	public void removeWidgetPref(int appWidgetId) {
		WidgetPref widgetPref = getWidgetPref(appWidgetId);
		if (widgetPref != null) {
			container.delete(widgetPref);
			container.commit();
		}
	}
	
	public void removeObject(Object obj) {
		container.delete(obj);
		container.commit();
	}
	
	public void removeStyle(Style style) {
		// Reloads by ID, because db4o deletes only instances it already tracks. A detached copy
		// with the same ID would not remove the stored style; an unknown ID leaves the database
		// unchanged.
		style = getStyleById(style.getId());
		if (style != null) {
			container.delete(style);
			container.commit();
		}
	}
	
	public void removeEvent(Event event) {
		// Same reload-by-ID step as removeStyle, for events.
		event = getEventById(event.getId());
		if (event != null) {
			container.delete(event);
			container.commit();
		}
	}
	
	public Event getEventByName(final String eventName) {
		List<Event> result = container.query(new Predicate<Event>() {
			@Override
			public boolean match(Event candidate) {
				return candidate != null ? candidate.getEventName().equals(eventName) : false;
			}
		}, eventComparator);
		// Returns the earliest match in eventComparator order, or null when none matches.
		return result != null && ! result.isEmpty() ? result.get(0) : null;
	}

	public Style getStyleById(final int id) {
		List<Style> result = container.query(new Predicate<Style>() {
			@Override
			public boolean match(Style candidate) {
				return candidate != null ? candidate.getId() == id : false;
			}
		});
		return result != null && ! result.isEmpty() ? result.get(0) : null;
	}

	public Event getEventByNameNTime(final String eventName, final long targetTime) {
		List<Event> result = container.query(new Predicate<Event>() {
			@Override
			public boolean match(Event candidate) {
				return candidate != null 
						? (TextUtils.equals(candidate.getEventName(), eventName) && targetTime == candidate.getTargetTime()) 
						: false;
			}
		});
		return result != null && ! result.isEmpty() ? result.get(0) : null;
	}

	public Event getEventById(final int id) {
		List<Event> result = container.query(new Predicate<Event>() {
			@Override
			public boolean match(Event candidate) {
				return candidate != null ? candidate.getId() == id : false;
			}
		});
		return result != null && ! result.isEmpty() ? result.get(0) : null;
	}
	
    public List<hdn.android.countdown.model.Style> getMigrateStyles() {
    	Query query = container.query();
    	query.constrain(hdn.android.countdown.model.Style.class);
    	return query.execute();
    }
    
    public List<Style> getAllStyles() {
    	Query query = container.query();
    	query.constrain(Style.class);
    	// SODA ordering by the indexed id field, so styles come back in ascending ID order.
    	query.descend("id").orderAscending();
    	return query.execute();
    }
    
    public List<hdn.android.countdown.model.Event> getMigrateEvents() {
    	return container.query(new Predicate<hdn.android.countdown.model.Event>() {
			@Override
			public boolean match(hdn.android.countdown.model.Event candidate) {
				return true;
			}
		});
    }
    
    public List<Event> getAllEvents() {
    	return container.query(new Predicate<Event>() {
			@Override
			public boolean match(Event candidate) {
				return true;
			}
		}, eventComparator);
    }

    public void saveEvent(Event event) {
        container.store(event);
        container.commit();
    }
    
    public void saveStyle(Style style) {
	    container.store(style);
	    container.commit();
    }
    
    public void saveUser(User user) {
    	container.store(user);
    	container.commit();
    }

    public User getUser() {
    	ObjectSet<User> result = container.query(new Predicate<User>() {

			@Override
			public boolean match(User candidate) {
				return true;
			}
    	});

    	// Returns any one stored User, in no set order, or null if there is none.
    	return result != null && result.size() > 0 ? result.get(0) : null;
    }
    
    public void rollback() {
        container.rollback();
    }
    
    public void deleteDatabase() {
    	close();
        File db = new File(db4oDBFullPath(this.context));
        db.delete();
    }
    
    public void backup(String backupFile) {
    	// Writes a copy of the open database to the given path without closing it.
    	container.ext().backup(backupFile);
    }
    
    public void restore(String backupFile) {
    	// Closes and deletes the live file first. Afterwards the static container is null until a
    	// new DB4OHelper is built, which then opens the restored file.
    	deleteDatabase();
    	
    	// A rename across storage volumes fails; the backup is then kept, not deleted.
    	if (new File(backupFile).renameTo(new File(db4oDBFullPath(this.context)))) {
    		new File(backupFile).delete();
    	}
    }
}
