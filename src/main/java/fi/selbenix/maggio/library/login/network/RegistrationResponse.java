package fi.selbenix.maggio.library.login.network;

/**
 * The answer to a registration request, read with Gson: on success the credentials of the new
 * account, else the error to show.
 */
public class RegistrationResponse
{
    private boolean success;
    private String username;
    private String password;
    private String error;

    public boolean isSuccess()
    {
        return success;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getError()
    {
        return error;
    }
}
