/*
 * Colour or style categories for messages shown to the user.
 */
package pt.ib.ibdocs

enum class MessageTone { DEFAULT, ERROR, SUCCESS, WAITING }
