/*
 * Lists the two login modes a screen can use: SignIn, SignUp.
 */
package com.obnetor.xfdm.feature.profile

enum class LoginMode {
    SignIn,
    SignUp
}
