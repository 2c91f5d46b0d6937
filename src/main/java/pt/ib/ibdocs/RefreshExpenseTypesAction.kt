/*
 * Fetches the expense types from the repository with the view model's session.
 */
package pt.ib.ibdocs

internal class RefreshExpenseTypesAction(
    private val viewModel: SearchViewModel
) {
    suspend fun execute(): ExpenseTypesResult = viewModel.repository.expenseTypes(viewModel.session)
}
