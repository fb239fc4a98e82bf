package fi.selbenix.maggio.library.login.network;

/**
 * The answer to a forgot-password request, read with Gson.
 */
public class ForgotPasswordResponse
{
    private boolean success;
    private String error;

    public boolean isSuccess()
    {
        return success;
    }

    public String getError()
    {
        return error;
    }
}
