/*
 * The three main screens the app can show.
 */
package pt.ib.ibdocs

enum class MainTab { SCAN, SEARCH, REPORTS }
