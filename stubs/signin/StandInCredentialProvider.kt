/*
 * Stands in for Google's sign-in provider, the Credential Manager provider that Google Play
 * services installs on a phone. Credential Manager finds it the same way: the app manifest has a
 * service (StandInCredentialProviderService, which only holds the entry) whose meta-data
 * "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names this class, created with its (Context)
 * constructor. It holds one account and answers a Google ID request with an unsigned token in JWT
 * shape made from the request: its payload has the request's nonce, aud = the server client id,
 * the account's sub and the issue time. A request without a Google ID option gets
 * NoCredentialException, as when no account answers.
 */
package signin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class StandInCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account answers this request")) }
            return
        }
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "stand-in-sign-in")
            .put("aud", option.serverClientId)
            .put("sub", SUB)
            .put("email", EMAIL)
            .put("nonce", option.nonce)
            .put("iat", now)
            .put("exp", now + 3600)
        val token = "${encode(header)}.${encode(payload)}."
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in only signs in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun encode(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        // The one account the stand-in holds.
        const val SUB = "100000000000000000001"
        const val EMAIL = "stand-in.user@soldarex.invalid"
    }
}

/** Only carries the manifest meta-data that names the provider; it is never bound. */
class StandInCredentialProviderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
