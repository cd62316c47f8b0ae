/*
 * The screens MainActivity's page state can switch between.
 */
package app.member.ui

enum class LoadStatus { LOADING, WEB, OFFLINE, MAINTENANCE, ERROR }
