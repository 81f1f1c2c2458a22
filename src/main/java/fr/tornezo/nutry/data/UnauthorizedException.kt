/*
 * Exception subtype with only a message, so callers can catch it by type.
 */
package fr.tornezo.nutry.data

class UnauthorizedException(message: String) : Exception(message)
