package app.core.registry;

import android.content.Context;
import android.content.Intent;

import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;

import com.sollevel.events.OMAcaMigrationResponseEvent;

/**
 * Connects the SDK's events to the app: the app hears them as broadcasts to its own package.
 */
public final class ListenerRegistry {
    /** Broadcast with the extra EXTRA_RESPONSE (an AcaMigrationManager.AcaResponseType name). */
    public static final String ACTION_ACA_MIGRATION_RESPONSE = "com.sollevel.aca.MIGRATION_RESPONSE";
    public static final String EXTRA_RESPONSE = "response";
    private static EventSubscriber<OMAcaMigrationResponseEvent> acaMigrationListener;

    private ListenerRegistry() {
    }

    /** Forwards each final ACA migration (e-mail verification) response to the app; once. */
    public static synchronized void registerAcaMigrationListener(Context context) {
        if (acaMigrationListener != null)
            return;
        final Context appContext = context.getApplicationContext();
        acaMigrationListener = new EventSubscriber<OMAcaMigrationResponseEvent>() {
            @Override
            public void onEvent(OMAcaMigrationResponseEvent event) {
                Intent intent = new Intent(ACTION_ACA_MIGRATION_RESPONSE).setPackage(appContext.getPackageName());
                intent.putExtra(EXTRA_RESPONSE, event.getAcaMigrationResponse().name());
                appContext.sendBroadcast(intent);
            }
        };
        EventBus.getInstance().subscribe(OMAcaMigrationResponseEvent.class, acaMigrationListener);
    }
}
