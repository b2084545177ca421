/*
 * Signs in with Google through Credential Manager: asks for a Google ID token carrying the given
 * nonce for the given server client id, on the given activity, and hands back the ID token, or the
 * exception Credential Manager reported (the user cancelled, no account answered, ...).
 */
package io.soldarex.app

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

object GoogleSignIn {

    /** done runs on the main thread with either the ID token or the exception. */
    fun signIn(activity: Activity, nonce: String, serverClientId: String, done: (token: String?, error: Exception?) -> Unit) {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setNonce(nonce)
            // Any Google account on the phone may answer, not only ones that signed in before.
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        CredentialManager.create(activity).getCredentialAsync(
            activity, request, null, ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val token = try {
                        GoogleIdTokenCredential.createFrom(result.credential.data).idToken
                    } catch (e: GoogleIdTokenParsingException) {
                        done(null, e)
                        return
                    }
                    done(token, null)
                }

                override fun onError(e: GetCredentialException) {
                    done(null, e)
                }
            },
        )
    }
}
