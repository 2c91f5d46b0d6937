/*
 * Adapts the view model's setTreatment into a plain (String) -> Unit callback.
 */
package pt.ib.ibdocs

internal class SetTreatmentSetter(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(treatment: String) {
        viewModel.setTreatment(treatment)
    }
}
