/*
 * Checks auth form input in a fixed order and returns the first French error message, or null when
 * all checks pass.
 */
package fr.tornezo.nutry.data

object AuthRules {
    fun issue(creating: Boolean, name: String, email: String, password: String, confirm: String): String? {
        val trimmedName = name.trim()
        val trimmedEmail = email.trim()
        // Name length counts only on account creation, so " A " trims to one character and fails.
        if (creating && trimmedName.length < 2) return "Indiquez un nom d’au moins 2 caractères."
        // Only a loose check: any trimmed address containing both "@" and "." passes.
        if (!trimmedEmail.contains("@") || !trimmedEmail.contains(".")) return "Cette adresse e-mail n’est pas valide."
        // On sign-in, a too-short password is reported as a generic credentials error.
        if (password.length < 8) return if (creating) "Le mot de passe doit contenir au moins 8 caractères." else "E-mail ou mot de passe incorrect."
        if (creating && password != confirm) return "Les deux mots de passe ne correspondent pas."
        return null
    }
}
