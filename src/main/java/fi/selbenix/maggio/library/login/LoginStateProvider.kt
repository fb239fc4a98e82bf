package fi.selbenix.maggio.library.login

/**
 * Would tell whether the user has signed in; nothing asks it yet.
 */
class LoginStateProvider
