/*
 * Tags a log-in request with where it came from; COMMUNITY is the only value.
 */
package com.zendelix.showcase.login

/** Where the user was asked to sign in. */
enum class LoginOrigin {
    COMMUNITY
}
