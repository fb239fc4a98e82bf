/*
 * Records ad inventory events (session begin and end, display opportunities, ad appearances and
 * disappearances) as JSON rows in the ADINVENTORYEVENT table through an EventStore. Rows are held
 * in memory until onAnalyticsLoggerInitCompleted supplies the store. The public logging methods
 * keep session state on the caller's thread. Database work runs as AsyncDatabaseRunnable on the
 * store's worker thread, which keeps its own copies of session state. Consolidation groups the raw
 * rows into Session objects, adds one aggregate event per session, empties the table and carries a
 * still-open last session forward. startSession must run before endSession or any logging call, or
 * an IllegalStateException is thrown.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInventoryAnalytics implements EventStorePlugin {
    /**
     * Each type string is stored as the only element of the EVENTTYPE JSON array, and
     * getAdInventorySessions matches rows back against these exact values.
     */
    private static final String EVENT_TYPE_SESSION_BEGIN = "session_begin";
    private static final String EVENT_TYPE_SESSION_END = "session_end";
    private static final String EVENT_TYPE_DISPLAY_OPPORTUNITY = "display_opportunity";
    private static final String EVENT_TYPE_AD_APPEAR = "ad_appear";
    private static final String EVENT_TYPE_AD_DISAPPEAR = "ad_disappear";

    /**
     * Keys inside the PARAMETERS JSON object of each raw row.
     */
    private static final String EVENT_PARAM_KEY_SESSION_IDENTIFIER = "session";
    private static final String EVENT_PARAM_KEY_SLOT = "slot";

    /**
     * Supplies session identifiers; startSession asks for one new identifier each time it runs.
     */
    public interface UuidProvider {
        @NonNull
        String getUuid();
    }

    /**
     * Pairs a queued event with an optional action that runs on the database thread just before
     * that event's insert. This keeps the worker thread's session state changing in step with the
     * row order.
     */
    public static class EventRunnableWrapper {
        public final Event event;
        public final Runnable dbThreadRunnable;

        public EventRunnableWrapper(@NonNull Event event, @Nullable Runnable dbThreadRunnable) {
            this.event = event;
            this.dbThreadRunnable = dbThreadRunnable;
        }
    }

    @NonNull
    private final UuidProvider mUuidProvider;
    @NonNull
    private final Clock mClock;
    @Nullable
    private EventStore mEventStore;

    /**
     * Set by startSession and left set by endSession, so logging after a session has ended only
     * warns instead of throwing.
     */
    @Nullable
    private String mCurrentSessionIdentifier;
    private boolean mIsSessionOpen;

    /*
     * Holds all events logged before mEventStore is available.
     */
    @NonNull
    private final List<EventRunnableWrapper> mPendingEvents = new ArrayList<>();

    /*
     * The following ones are accessed only from the
     * EventStore's internal worker thread.
     */
    @Nullable
    private String mCurrentSessionIdentifierForDatabaseThread;
    /**
     * Open session carried over from the previous consolidation, with its events cleared, so its
     * later events extend it. Null when no open session spans two consolidations.
     */
    @Nullable
    private Session mLastDumpedSessionForDatabaseThread;

    public AdInventoryAnalytics(
            @NonNull UuidProvider uuidProvider, @NonNull Clock clock) {

        mUuidProvider = uuidProvider;
        mClock = clock;
    }

    /**
     * The identifier changes on the caller's thread at once. The worker-thread copy and the
     * carried-over session are reset only when the begin row is actually inserted, so rows queued
     * earlier still consolidate against the old state.
     */
    public void startSession() {
        if (mIsSessionOpen) {
            throwInvalidSessionStateException("Richie Ad Inventory Analytics session is already open.");
        }

        final String currentSessionIdentifier = mUuidProvider.getUuid();
        mCurrentSessionIdentifier = currentSessionIdentifier;
        mIsSessionOpen = true;
        addLifecycleEvent(mEventStore, currentSessionIdentifier, EVENT_TYPE_SESSION_BEGIN,
                mPendingEvents, mClock, new Runnable() {
                    @Override
                    public void run() {
                        mCurrentSessionIdentifierForDatabaseThread = currentSessionIdentifier;
                        mLastDumpedSessionForDatabaseThread = null;
                    }
                });
    }

    /**
     * Both checks throw the same exception, first when no session was ever started and then when
     * the last one has already ended. The end event carries the closing session's identifier and
     * has no database runnable, so the worker-thread identifier keeps pointing at that session.
     */
    public void endSession() {
        if (mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }

        if (!mIsSessionOpen) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        mIsSessionOpen = false;

        addLifecycleEvent(mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_END,
                mPendingEvents, mClock, null);
    }

    /**
     * Unlike logAdDisplayOpportunityEvent, this does not reject an empty slot identifier.
     */
    public void logAdAppearanceEvent(final @NonNull String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_APPEAR);
    }

    public void logAdDisappearanceEvent(final @NonNull String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_DISAPPEAR);
    }

    public void logAdDisplayOpportunityEvent(final @NonNull String slotIdentifier) {
        // The null test runs despite @NonNull because the annotation is not enforced at run time.
        if (slotIdentifier == null || slotIdentifier.length() == 0) {
            throw new IllegalArgumentException("Slot identifier cannot be empty.");
        }

        addEvent(slotIdentifier, EVENT_TYPE_DISPLAY_OPPORTUNITY);
    }

    /**
     * Builds an event such as {"name":["ad_appear"],"parameters":{"session":"<id>","slot":"s1"}},
     * timestamped in whole seconds from the injected clock. If JSON building fails, the error is
     * logged and the event is dropped instead of thrown.
     */
    private void addEvent(final @NonNull String slotIdentifier, final @NonNull String eventType) {
        if (mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }

        if (!mIsSessionOpen) {
            Log.warn("Session not open when logging ad inventory event for slot: " +
                    slotIdentifier);
        }

        Event event;
        try {
            final JSONArray nameJSON = new JSONArray();
            nameJSON.put(eventType);

            final JSONObject eventParams = new JSONObject();
            eventParams.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, mCurrentSessionIdentifier);
            eventParams.put(EVENT_PARAM_KEY_SLOT, slotIdentifier);
            
            final JSONObject json = new JSONObject();
            json.put("name", nameJSON);
            json.put("parameters", eventParams);
            event = Event.createEventWithTimestamp(json, Helpers.getDateAsSeconds(mClock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
            return;
        }

        addEvent(mEventStore, event, mPendingEvents, null);
    }

    /**
     * Static, so it uses only the store and list passed in. With a store it schedules the insert
     * on the worker thread. Without one it appends the event to the pending list, keeping the call
     * order.
     */
    private static void addEvent(@Nullable EventStore eventStore, final @NonNull Event event,
            final @NonNull List<EventRunnableWrapper> pendingEvents,
            final @Nullable Runnable dbThreadRunnable) {

        if (eventStore != null) {
            eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
                @Override
                public void run(@NonNull SQLiteDatabase db) {
                    // Runs before the insert, so worker-thread session state is already updated
                    // when the begin row lands.
                    if (dbThreadRunnable != null) {
                        dbThreadRunnable.run();
                    }

                    ContentValues values = new ContentValues();
                    // These column names must match the ones getAdInventoryEvent reads back.
                    values.put("EVENTTYPE", event.nameJSON);
                    values.put("PARAMETERS", event.parametersJSON);
                    values.put("DATE", event.timestamp);
                    db.insert("ADINVENTORYEVENT", null, values);
                }
            });
        } else {
            pendingEvents.add(new EventRunnableWrapper(event, dbThreadRunnable));
        }
    }

    /**
     * If the event cannot be built, nothing is queued, and its runnable is skipped as well.
     */
    private static void addLifecycleEvent(@Nullable EventStore eventStore,
            final @NonNull String currentSessionIdentifier,
            final @NonNull String eventType, final @NonNull List<EventRunnableWrapper> pendingEvents,
            final @NonNull Clock clock, final @Nullable Runnable dbThreadRunnable) {

        Event event = createSessionLifecycleEvent(currentSessionIdentifier, eventType, clock);
        if (event == null) {
            return;
        }

        addEvent(eventStore, event, pendingEvents, dbThreadRunnable);
    }

    /**
     * Lifecycle events carry only the session identifier, with no slot; null is returned on JSON
     * failure.
     */
    @Nullable
    private static Event createSessionLifecycleEvent(final @NonNull String currentSessionIdentifier,
            final @NonNull String eventType, final @NonNull Clock clock) {

        try {
            final JSONArray nameJSON = new JSONArray();
            nameJSON.put(eventType);

            final JSONObject params = new JSONObject();
            params.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, currentSessionIdentifier);

            final JSONObject json = new JSONObject();
            json.put("name", nameJSON);
            json.put("parameters", params);
            return Event.createEventWithTimestamp(json, Helpers.getDateAsSeconds(clock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Replays queued events to the new store in the order they were logged, together with their
     * runnables. Because the store is non-null by now, addEvent never appends to mPendingEvents
     * during the loop. The list is cleared once afterward.
     */
    @Override
    public void onAnalyticsLoggerInitCompleted(final EventStore eventStore) {
        mEventStore = eventStore;

        for (EventRunnableWrapper eventRunnableWrapper : mPendingEvents) {
            addEvent(mEventStore, eventRunnableWrapper.event, mPendingEvents, eventRunnableWrapper.dbThreadRunnable);
        }
        mPendingEvents.clear();
    }

    /**
     * The whole consolidation runs as one worker-thread task, so it reads the database-thread
     * fields in step with the rows already inserted.
     */
    @Override
    public void onConsolidateEvents(final EventStore eventStore) {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(@NonNull SQLiteDatabase db) {
                final List<Session> sessions = getAdInventorySessions(db,
                        mLastDumpedSessionForDatabaseThread,
                        mCurrentSessionIdentifierForDatabaseThread);

                db.beginTransaction();
                try {
                    for (Session adInventorySession : sessions) {
                        // Each aggregate event is stamped with the current clock time, not with
                        // the session's start or end.
                        long timestamp = Helpers.getDateAsSeconds(mClock.getCurrentDate());
                        eventStore.addEvent(adInventorySession.createEvent(timestamp));
                    }

                    if (sessions.size() > 0 && sessions.get(sessions.size() - 1).endTime == null) {
                        // Keeps a copy of the last session, while it is still open, with its
                        // events cleared. The next consolidation continues from it, so later
                        // events of the same session go out under the same identifier and start
                        // without resending events already dumped. An ended session is not sent
                        // again.
                        mLastDumpedSessionForDatabaseThread = new Session(sessions.get(sessions.size() - 1));
                        mLastDumpedSessionForDatabaseThread.inventoryEvents.clear();
                    } else {
                        // An ended last session, or no session at all, leaves nothing to carry
                        // into the next consolidation.
                        mLastDumpedSessionForDatabaseThread = null;
                    }

                    // Raw rows are deleted inside the transaction. If anything throws,
                    // setTransactionSuccessful is skipped, so endTransaction rolls back the delete
                    // and the rows stay for the next run.
                    db.delete("ADINVENTORYEVENT", null, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    db.endTransaction();
                }
                // Runs after endTransaction because SQLite cannot VACUUM inside a transaction.
                db.execSQL("VACUUM");
            }
        });
    }

    /**
     * Walks the rows in _id (insertion) order, with sess as the session that is collecting events,
     * starting from a copy of the carried-over session. For example, the rows begin A, appear x,
     * end A, begin B, opportunity y give A with one event and an end time, then B with one event.
     * B's end stays unset only if B is still the worker thread's current session.
     */
    private static List<Session> getAdInventorySessions(
            final @NonNull SQLiteDatabase db, final @Nullable Session prevSession,
            final String currentSessionIdentifier) {

        Cursor cursor = db.query("ADINVENTORYEVENT", null, null, null, null, null, "_id", null);

        List<Session> ret = new ArrayList<>();
        Session sess = prevSession != null ? new Session(prevSession) : null;

        if (cursor.moveToFirst()) {
            do {
                Event event = getAdInventoryEvent(cursor);

                String name;
                JSONObject params;

                try {
                    params = new JSONObject(event.parametersJSON);
                    JSONArray nameArray = new JSONArray(event.nameJSON);
                    name = nameArray.getString(0);
                } catch (Exception exception) {
                    Log.error(exception);
                    continue;
                }

                if (EVENT_TYPE_SESSION_BEGIN.equals(name)) {
                    //Did not encounter EVENT_TYPE_SESSION_END yet, so create one.
                    if (sess != null && !ret.contains(sess)) {
                        if (sess.endTime == null) {
                            sess.endTime = JSONObject.NULL;
                        }

                        ret.add(sess);
                        sess = null;
                    }

                    String sessIdentifier;
                    try {
                        sessIdentifier = params.getString(EVENT_PARAM_KEY_SESSION_IDENTIFIER);
                    } catch (Exception exception) {
                        Log.error(exception);
                        // A begin row without a session identifier is skipped.
                        continue;
                    }

                    sess = new Session(sessIdentifier, event.timestamp);
                } else if (EVENT_TYPE_SESSION_END.equals(name)) {
                    if (sess != null) {
                        sess.endTime = event.timestamp;
                        ret.add(sess);
                    } else {
                        Log.error("No session open for end session event at ' " +
                                event.timestamp + ": " + params.toString());
                    }

                } else if (EVENT_TYPE_DISPLAY_OPPORTUNITY.equals(name)) {
                    // Slot events that arrive before any session has begun are logged and dropped.
                    if (sess == null) {
                        Log.error("No session open for display opportunity event at ' " +
                                event.timestamp + ": " + params.toString());
                        continue;
                    }

                    String slot;
                    try {
                        slot = params.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception exception) {
                        Log.error(exception);
                        continue;
                    }

                    Map<String, Object> adInventoryEvent = new HashMap<>();
                    adInventoryEvent.put("timestamp", event.timestamp);
                    adInventoryEvent.put("slot", slot);
                    adInventoryEvent.put("type", "displayOpportunity");
                    sess.inventoryEvents.add(adInventoryEvent);
                } else if (EVENT_TYPE_AD_APPEAR.equals(name)) {
                    if (sess == null) {
                        Log.error("No session open for inventory event at ' " +
                                event.timestamp + ": " + params.toString());
                        continue;
                    }

                    String slot;
                    try {
                        // Same key as EVENT_PARAM_KEY_SLOT.
                        slot = params.getString("slot");
                    } catch (Exception exception) {
                        Log.error(exception);
                        continue;
                    }

                    Map<String, Object> adInventoryEvent = new HashMap<>();
                    adInventoryEvent.put("timestamp", event.timestamp);
                    adInventoryEvent.put("slot", slot);
                    adInventoryEvent.put("type", "adAppear");
                    sess.inventoryEvents.add(adInventoryEvent);
                } else if (EVENT_TYPE_AD_DISAPPEAR.equals(name)) {
                    if (sess == null) {
                        Log.error("No session open for inventory event at ' " +
                                event.timestamp + ": " + params.toString());
                        continue;
                    }

                    String slot;
                    try {
                        slot = params.getString("slot");
                    } catch (Exception exception) {
                        Log.error(exception);
                        continue;
                    }

                    Map<String, Object> adInventoryEvent = new HashMap<>();
                    adInventoryEvent.put("timestamp", event.timestamp);
                    adInventoryEvent.put("slot", slot);
                    adInventoryEvent.put("type", "adDisappear");
                    sess.inventoryEvents.add(adInventoryEvent);
                } else {
                    Log.error("Unknown event type: " + name);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Adds a trailing session not yet in the list. If it is not the worker thread's current
        // session it can get no more events, so its end becomes JSON null. The current session
        // keeps a null endTime, so onConsolidateEvents carries it over.
        if (sess != null) {
            // Reference comparison: true when the trailing session has not already been added by
            // its session_end row.
            if (ret.size() == 0 || ret.get(ret.size() - 1) != sess) {
                if (!sess.identifier.equals(currentSessionIdentifier)) {
                    sess.endTime = JSONObject.NULL;
                }
                ret.add(sess);
            }
        }

        return ret;
    }

    /**
     * Reads back the three columns written by addEvent.
     */
    @NonNull
    private static Event getAdInventoryEvent(@NonNull Cursor cursor) {
        return Event.createEventWithTimestamp(
                cursor.getString(cursor.getColumnIndex("EVENTTYPE")),
                cursor.getString(cursor.getColumnIndex("PARAMETERS")),
                cursor.getLong(cursor.getColumnIndex("DATE")));
    }

    private static void throwSessionNotOpenExceptionWithInstructions() {
        throwInvalidSessionStateException("Richie Ad Inventory Analytics session not open.");
    }

    /**
     * Always throws IllegalStateException, with setup instructions appended to the message.
     */
    private static void throwInvalidSessionStateException(final String message) {
        throw new IllegalStateException(message + "\n\n" +
                "Make sure that AdManager has been initialized in Application.onCreate().\n" +
                "Please see http://developer.sdk.example/android for details.\n\n");
    }

    @Keep
    public static class Session {

        public final String identifier;
        public final List<Map<String, Object>> inventoryEvents = new ArrayList<>();
        public final long startTime;
        public Object endTime;

        public Session(String identifier, long startTime) {
            this.identifier = identifier;
            this.startTime = startTime;
        }

        /**
         * Copies into a new list, with the event maps themselves shared. Clearing the copy's list,
         * as consolidation does, leaves the original's list intact.
         */
        public Session(Session other) {
            this.identifier = other.identifier;
            this.startTime = other.startTime;
            this.endTime = other.endTime;

            for (Map<String, Object> otherEvent : other.inventoryEvents) {
                this.inventoryEvents.add(otherEvent);
            }
        }

        /**
         * Builds a "fi.selbenix.adinventory" event, for example
         * {"sessionIdentifier":"u","start":100,"adInventoryEvents":[...],"end":160}.
         */
        @NonNull
        public Event createEvent(long timestamp) throws JSONException {
            JSONArray nameJSON = new JSONArray();
            nameJSON.put("fi.selbenix.adinventory");

            JSONObject paramsJSON = new JSONObject();
            paramsJSON.put("sessionIdentifier", identifier);
            paramsJSON.put("start", startTime);

            JSONArray eventsArray = new JSONArray();
            // Each map becomes an object with the keys timestamp, slot and type.
            for (Map<String, Object> inventoryEvent : inventoryEvents) {
                eventsArray.put(new JSONObject(inventoryEvent));
            }
            paramsJSON.put("adInventoryEvents", eventsArray);

            // JSONObject.NULL is stored and written as "end":null, while a Java null leaves the
            // key out.
            if (endTime != null) {
                paramsJSON.put("end", endTime);
            }
            return Event.createEventWithTimestamp(nameJSON.toString(), paramsJSON.toString(), timestamp);
        }
    }
}
