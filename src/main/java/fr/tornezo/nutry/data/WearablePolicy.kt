package fr.tornezo.nutry.data

object WearablePolicy {

    /** Valeur attendue par le serveur pour ce choix. */
    fun toServer(choice: WearableChoice): String = when (choice) {
        // The server names the Health Connect choice "appleWatch"; fromServer maps it back.
        WearableChoice.HealthConnect -> "appleWatch"
        WearableChoice.Whoop -> "whoop"
    }

    /** Toute valeur autre que « whoop » (y compris null) retombe sur Health Connect. */
    fun fromServer(raw: String?): WearableChoice =
        if (raw == "whoop") WearableChoice.Whoop else WearableChoice.HealthConnect

    /**
     * User-facing name, distinct from the value sent to the server.
     */
    fun label(choice: WearableChoice): String = when (choice) {
        WearableChoice.HealthConnect -> "Health Connect"
        WearableChoice.Whoop -> "WHOOP"
    }
}
