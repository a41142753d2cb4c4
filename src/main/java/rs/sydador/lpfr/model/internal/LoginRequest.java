/*
 * Request body with the username and password for a login, both as plain strings.
 */
package rs.sydador.lpfr.model.internal;

public class LoginRequest {
    public String username, password;
}
