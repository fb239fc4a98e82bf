package fi.selbenix.maggio.library.login.network;

/**
 * The body of a forgot-password request, written with Gson.
 */
public class ForgotPasswordRequest
{
    private final String username;

    public ForgotPasswordRequest(String username)
    {
        this.username = username;
    }
}
