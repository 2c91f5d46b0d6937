/*
 * Lists the four screens the app can navigate between.
 */
package pt.ib.ibdocs

enum class AppScreen { LOGIN, CONFIGURATION, SIMPLE_SCAN, MAIN }
