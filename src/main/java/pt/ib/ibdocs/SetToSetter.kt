/*
 * Adapts the view model's setTo into a plain (String) -> Unit callback.
 */
package pt.ib.ibdocs

internal class SetToSetter(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(to: String) {
        viewModel.setTo(to)
    }
}
