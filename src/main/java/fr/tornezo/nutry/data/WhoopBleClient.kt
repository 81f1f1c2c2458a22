/*
 * One-method contract that returns a WhoopScanPlan reporting whether scanning started.
 */
package fr.tornezo.nutry.data

interface WhoopBleClient {
    fun describeScan(): WhoopScanPlan
}
