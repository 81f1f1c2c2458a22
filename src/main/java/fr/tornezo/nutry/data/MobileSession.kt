/*
 * Carries the bearer token and account details returned by openSession.
 */
package fr.tornezo.nutry.data

data class MobileSession(
    val token: String,
    val name: String,
    val email: String,
    val onboardingRequired: Boolean,
)
