/*
 * Lists four app states: Loading, SignedOut, Onboarding and Ready.
 */
package fr.tornezo.nutry

enum class Phase { Loading, SignedOut, Onboarding, Ready }
