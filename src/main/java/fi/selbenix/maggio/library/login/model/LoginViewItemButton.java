/*
 * Holds one button of a login item; its action string, not its name or label, is parsed into the
 * shared LoginViewItem.Type.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton
{
    public String action;
    public String name;
    public String label;

    /**
     * Only "register", "forgot_password" and "sign_in" are recognized; any other action, including
     * the external and browser ones an item may carry, becomes INVALID.
     */
    public LoginViewItem.Type getType() {
        if (action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if (action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if (action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        } else {
            return LoginViewItem.Type.INVALID;
        }
    }

    @Override
    public String toString()
    {
        return "LoginViewItemButton{" +
                "action='" + action + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
