/*
 * Static helpers for binding a Context to CmdService and unbinding it later through a token.
 */
package com.admob.ads;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/** Binds activities to CmdService. */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * Holds the Context and connection that were bound, so unbinding uses the same pair.
     */
    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /** Binds (creating the service if needed); null when the bind failed. */
    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, CmdService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(context, connection);
        }
        // A null token marks a failed bind; unbindFromService accepts it without error.
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        // The unbind goes through the Context that did the bind, as the platform requires.
        if (token != null) token.context.unbindService(token.connection);
    }
}
