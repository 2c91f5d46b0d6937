/*
 * Adapts the view model's setFrom into a plain (String) -> Unit callback.
 */
package pt.ib.ibdocs

internal class SetFromSetter(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(from: String) {
        viewModel.setFrom(from)
    }
}
