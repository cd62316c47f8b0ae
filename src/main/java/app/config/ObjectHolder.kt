/*
 * Wraps any non-null value in a holder with a read-only field.
 */
package app.config

class ObjectHolder(val value: Any)
