/*
 * Implements WhoopBleClient without any Bluetooth work, so no scan ever starts.
 */
package fr.tornezo.nutry.data

class StubWhoopBleClient : WhoopBleClient {

    /**
     * Each call builds a new plan with started false and the same fixed message.
     */
    override fun describeScan(): WhoopScanPlan = WhoopScanPlan(
        started = false,
        message = "La recherche Bluetooth du bracelet WHOOP n’est pas encore incluse dans cette " +
            "version Android. Quand elle le sera, Nutry lira le bracelet en Bluetooth local " +
            "uniquement. Aucun appel au cloud WHOOP n’est fait."
    )
}
