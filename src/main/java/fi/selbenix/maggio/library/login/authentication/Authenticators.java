/*
 * A single registry of sign-in services keyed by identifier, held by the enum's only constant. The
 * concurrent map lets add() and lookups run on different threads. Adding a service with an
 * existing identifier replaces the earlier one, and an unknown identifier gives null.
 */
package fi.selbenix.maggio.library.login.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The external sign-in services that the app offers, by identifier.
 */
public enum Authenticators
{
    INSTANCE;

    private final Map<String, Authenticator> mAuthenticators = new ConcurrentHashMap<>();

    public void add(@NonNull Authenticator authenticator)
    {
        mAuthenticators.put(authenticator.getIdentifier(), authenticator);
    }

    @Nullable
    public Authenticator getAuthenticator(@NonNull String identifier)
    {
        return mAuthenticators.get(identifier);
    }
}
