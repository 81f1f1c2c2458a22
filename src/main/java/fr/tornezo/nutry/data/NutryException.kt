package fr.tornezo.nutry.data

/**
 * Carries a user-facing error message; execute throws it for failed responses.
 */
class NutryException(message: String) : Exception(message)
