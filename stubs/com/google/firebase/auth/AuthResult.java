/* Stand-in for Firebase Auth (not served by any registry): the result of a sign-in, whose success is all the app reads. */
package com.google.firebase.auth;

/**
 * Declares no methods, unlike Firebase's AuthResult, which offers getUser().
 */
public interface AuthResult {
}
