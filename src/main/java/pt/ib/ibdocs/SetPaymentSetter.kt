/*
 * Adapts the view model's setPayment into a plain (String) -> Unit callback.
 */
package pt.ib.ibdocs

internal class SetPaymentSetter(
    private val viewModel: SearchViewModel
) : (String) -> Unit {
    override fun invoke(payment: String) {
        viewModel.setPayment(payment)
    }
}
