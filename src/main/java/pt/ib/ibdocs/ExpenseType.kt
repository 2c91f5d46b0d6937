/*
 * An expense type pairs a stamp with a readable description.
 */
package pt.ib.ibdocs

data class ExpenseType(val stamp: String, val description: String)
