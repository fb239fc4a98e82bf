/*
 * Holds one input field of a login item: a name identifying it and the label shown beside it, plus
 * constants for the known names.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemField
{
    /**
     * The canned sign-in screen in LoginViewConfiguration uses the "username" and "password"
     * names.
     */
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";

    public String name;
    public String label;

    @Override
    public String toString()
    {
        return "LoginViewItemField{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
