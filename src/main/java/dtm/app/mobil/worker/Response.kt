/*
 * Holds a single flag telling whether an operation succeeded.
 */
package dtm.app.mobil.worker

class Response(val success: Boolean)
