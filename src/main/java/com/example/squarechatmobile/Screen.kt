/*
 * Names every navigation destination as a sealed set; most destinations carry the World they were
 * opened for.
 */
package com.example.squarechatmobile

sealed class Screen {
    data class Splash(val world: World) : Screen()
    data class AuthLanding(val world: World) : Screen()
    data class Login(val world: World) : Screen()
    data class Register(val world: World) : Screen()
    data class Lobby(val world: World) : Screen()
    /**
     * Home and ShareQr carry no World, so nothing can be read from them.
     */
    data object Home : Screen()
    data object ShareQr : Screen()
    data class Room(val world: World) : Screen()
}
