/*
 * Stand-in part: the account a sign-in service (Google, Naver) hands back after the user signs
 * in; those services cannot be had here. Holds what the app sends on to its server.
 */
package signin;

public final class SignInAccount {
    public final String id, name, email, token;

    public SignInAccount(String id, String name, String email, String token) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.token = token;
    }
}
