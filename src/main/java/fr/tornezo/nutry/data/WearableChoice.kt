package fr.tornezo.nutry.data

/**
 * Source de données portable choisie par l'utilisateur : exclusivement l'une de ces deux sources.
 */
enum class WearableChoice { HealthConnect, Whoop }
