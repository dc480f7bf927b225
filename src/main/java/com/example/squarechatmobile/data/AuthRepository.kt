/*
 * Sends the app's auth requests (email code, registration, login, reset request and password
 * reset) through AuthApi and turns each Retrofit response into an AuthCallResult. Each public
 * method builds its request with the world lowercased and hands the call to handleCall, the single
 * place that decides between success and error. A result counts as Success only when the HTTP
 * status is successful, the body is present and its success flag is true. Otherwise the message
 * comes from the body, the parsed error body or a Dutch fallback text, and caught exceptions are
 * returned as Error results instead of being thrown.
 */
package com.example.squarechatmobile.data

import com.example.squarechatmobile.network.ApiClient
import com.example.squarechatmobile.network.ApiMessageResponse
import com.example.squarechatmobile.network.AuthApi
import com.example.squarechatmobile.network.LoginRequest
import com.example.squarechatmobile.network.LoginResponse
import com.example.squarechatmobile.network.RegisterRequest
import com.example.squarechatmobile.network.RequestPasswordResetRequest
import com.example.squarechatmobile.network.ResetPasswordRequest
import com.example.squarechatmobile.network.SendEmailCodeRequest
import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.Response

class AuthRepository(
    private val api: AuthApi = ApiClient.authApi,
    private val gson: Gson = Gson()
) {
    suspend fun sendEmailCode(
        email: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> = handleCall {
        // The world name is lowercased for every request, so "NL" and "nl" send the same world
        // value.
        api.sendEmailCode(
            SendEmailCodeRequest(
                email = email,
                world = world.lowercase()
            )
        )
    }

    /**
     * Every field is passed through unchanged except world, which is lowercased as in
     * sendEmailCode.
     */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        age: Int,
        gender: String,
        newsletter: Boolean,
        code: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> = handleCall {
        api.register(
            RegisterRequest(
                username = username,
                email = email,
                password = password,
                age = age,
                gender = gender,
                newsletter = newsletter,
                code = code,
                world = world.lowercase()
            )
        )
    }

    suspend fun login(
        username: String,
        password: String,
        world: String
    ): AuthCallResult<LoginResponse> = handleCall {
        api.login(
            LoginRequest(
                username = username,
                password = password,
                world = world.lowercase()
            )
        )
    }

    suspend fun resetPassword(
        username: String,
        token: String,
        newPassword: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> = handleCall {
        api.resetPassword(
            ResetPasswordRequest(
                username = username,
                token = token,
                newPassword = newPassword,
                world = world.lowercase()
            )
        )
    }

    suspend fun requestPasswordReset(
        identifier: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> = handleCall {
        api.requestPasswordReset(
            RequestPasswordResetRequest(
                identifier = identifier,
                world = world.lowercase()
            )
        )
    }

    /**
     * A 2xx response with a non-null body becomes Success when its flag is true, or an Error with
     * the body's message and status when the flag is false. Any other response becomes an Error
     * built from the error body. For example, a 401 whose error body is {"message":"x"} gives
     * Error("x", 401).
     */
    private suspend fun <T> handleCall(
        apiCall: suspend () -> Response<T>
    ): AuthCallResult<T> {
        return try {
            val response = apiCall()
            val statusCode = response.code()
            val body = response.body()

            if (response.isSuccessful && body != null) {
                val successFlag = extractSuccessFlag(body)

                if (successFlag) {
                    AuthCallResult.Success(body)
                } else {
                    AuthCallResult.Error(
                        message = extractMessage(body) ?: "Onbekende serverfout.",
                        statusCode = statusCode
                    )
                }
            } else {
                // A successful status with a null body (such as 204) also lands here. Its
                // errorBody() is null, so the text becomes "Serverfout (204).".
                val backendMessage = parseBackendErrorMessage(response.errorBody()?.string())

                AuthCallResult.Error(
                    message = backendMessage ?: "Serverfout ($statusCode).",
                    statusCode = statusCode
                )
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException extends IOException, so this catch must stay first or
            // timeouts would get the connection message. Exception results carry no status code.
            AuthCallResult.Error("Timeout bij verbinden met de server. Probeer het opnieuw.")
        } catch (e: IOException) {
            AuthCallResult.Error("Kan geen verbinding maken met SquareChat. Controleer je internetverbinding.")
        } catch (e: Exception) {
            AuthCallResult.Error(e.message ?: "Onbekende fout opgetreden.")
        }
    }

    /**
     * Blank text, or text Gson cannot parse as an ApiMessageResponse, gives null, so the caller
     * falls back to its status-code text.
     */
    private fun parseBackendErrorMessage(rawError: String?): String? {
        if (rawError.isNullOrBlank()) return null

        return try {
            gson.fromJson(rawError, ApiMessageResponse::class.java)?.message
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only these two body types carry a flag. Any other type is treated as successful once the
     * HTTP check has passed.
     */
    private fun extractSuccessFlag(body: Any): Boolean = when (body) {
        is ApiMessageResponse -> body.success
        is LoginResponse -> body.success
        else -> true
    }

    /**
     * Uses the same type checks as extractSuccessFlag. Other body types have no message, so the
     * caller uses its generic fallback.
     */
    private fun extractMessage(body: Any): String? = when (body) {
        is ApiMessageResponse -> body.message
        is LoginResponse -> body.message
        else -> null
    }
}
