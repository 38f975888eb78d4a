package com.sollevel.statemachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * This class implements a few basic operations on top of
 * a backing HashMap. Collection of Transition objects each
 * mapping from a State and an Event.
 *
 * Implemented naively as a hash map.
 */
final class TransitionTable
{
    /**
     * Initialize a transition table.
     */
    public TransitionTable()
    {
    }

    /**
     * Construct a TransitionEntry keyed by the event.State pair and
     * add it to our backing map in the table.
     */
    public void addTransitionForEvent(
            final Transition transition,
            final Class<? extends StateMachineEvent> eventType
    )
    {
        // The key is the event class name, a dot, then the from-state's string form.
        // findTransition builds its key from the current state the same way, so the two string
        // forms must match for a lookup to hit.
        String key = String.format(
                "%s.%s",
                eventType.getName(),
                transition.getFromState()
        );

        // The first transition added for a key wins. Later duplicates are logged and dropped.
        if ( this.transitionsByKey.containsKey( key ) )
        {
            ConnectionLog.error( "OM.TransitionTable", String.format("ignoring duplicate transition: key %s exists already", key) );
            return;
        }

        TransitionEntry entry = new TransitionEntry( eventType, transition );
        this.transitionsByKey.put( key, entry );
        // The contains check keeps each event type listed once.
        if ( !this.registeredEventTypes.contains( eventType ) ) {
            this.registeredEventTypes.add( eventType );
        }
    }

    /**
     * Use current state and event to retrieve the next transition in the transition table.
     */
    public Transition getNextTransition( AbstractState state, StateMachineEvent event )
    {
        // An empty table returns null without logging.
        if ( this.transitionsByKey.isEmpty() ) {
            return null;
        }
        Transition next = findTransition( state, event );
        if ( next == null )
        {
            ConnectionLog.info( "OM.TransitionTable", new Object[]{ String.format("no transition from current state: %s for event %s", state.getName(), event.getName()) } );
        }
        return next;
    }

    public boolean isMyEvent(StateMachineEvent event)
    {
        // Only the exact class matches, so a subclass of a registered event type is not
        // recognised.
        if (this.registeredEventTypes.contains(event.getClass())) return true;
        return false;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        for ( String ekey : transitionsByKey.keySet() )
        {
            TransitionEntry entry = this.transitionsByKey.get( ekey );
            // An entry is null only if a null value was stored, and addTransitionForEvent never
            // stores one.
            if ( entry != null )
            {
                buffer.append(entry.toString());
                buffer.append("\n");
            }
            else
            {
                buffer.append("\n");
                buffer.append(" MISSING EVENT-TRANSITION PAIR");
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * The real transition table as a hash map.
     */
    protected HashMap<String, TransitionEntry> transitionsByKey = new HashMap<String, TransitionEntry>();

    /**
     * The event types this table handles.
     */
    protected List<Class<? extends StateMachineEvent>> registeredEventTypes = new ArrayList<Class<? extends StateMachineEvent>>();

    /**
     * Try to find an entry in the transitionsByKey hash-map which matches one
     * of the two permutations based on the state which would be passed in as a parameter.
     */
    private Transition findTransition(AbstractState state, StateMachineEvent event)
    {
        // The state-specific key is tried first, so it overrides a transition registered under
        // "AnyState" for the same event.
        String key = String.format("%s.%s", event.getClass().getName(), state);
        TransitionEntry entry = this.transitionsByKey.get(key);

        // If no matching entry is found, then look for an entry using the
        // default 'AnyState' key for the event class.
        if (entry == null)
        {
            // A catch-all transition is one whose from-state renders as "AnyState".
            String defaultKey = String.format("%s.%s", event.getClass().getName(), "AnyState");
            entry = this.transitionsByKey.get(defaultKey);
        }

        if (entry != null)
        {
            return entry.getTransition();
        }
        return null;
    }
}
