/*
 * Declares the five POST calls of the account flow as suspend functions, each sending its request
 * as a JSON body and resolving to a Retrofit Response.
 */
package com.example.squarechatmobile.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * On a non-2xx status, body() is null and any message lies in errorBody().
 */
interface AuthApi {

    @POST("send-email-code")
    suspend fun sendEmailCode(
        @Body request: SendEmailCodeRequest
    ): Response<ApiMessageResponse>

    @POST("register")
    suspend fun register(
        @Body request: RegisterRequest
    ): Response<ApiMessageResponse>

    @POST("login")
    suspend fun login(
        @Body request: LoginRequest
    ): Response<LoginResponse>

    @POST("request-password-reset")
    suspend fun requestPasswordReset(
        @Body request: RequestPasswordResetRequest
    ): Response<ApiMessageResponse>

    @POST("reset-password")
    suspend fun resetPassword(
        @Body request: ResetPasswordRequest
    ): Response<ApiMessageResponse>
}
