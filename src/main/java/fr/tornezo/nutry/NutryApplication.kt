/*
 * Declares the app's Application subclass, which adds nothing beyond the base class.
 */
package fr.tornezo.nutry

import android.app.Application

class NutryApplication : Application()
