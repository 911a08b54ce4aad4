/*
 * A single no-argument hook, onDone, for signalling finished work.
 */
package info.altezo.gac.mobile

interface Callback {
    fun onDone()
}
