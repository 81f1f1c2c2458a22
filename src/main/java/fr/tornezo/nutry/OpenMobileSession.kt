/*
 * Exposes session opening on SessionViewModel by passing every form field unchanged to
 * api.openSession.
 */
package fr.tornezo.nutry

import fr.tornezo.nutry.data.MobileSession

suspend fun SessionViewModel.openMobileSession(
    creating: Boolean,
    name: String,
    email: String,
    password: String,
    confirm: String,
): MobileSession = api.openSession(creating, name, email, password, confirm)
