/*
 * Forwards to the view model's openRemotePhoto with the item and the online flag fixed at
 * construction.
 */
package pt.ib.ibdocs

internal class OpenRemotePhotoAction(
    private val vm: SearchViewModel,
    private val item: HistoryItem,
    private val isOnline: Boolean
) : () -> Unit {
    override fun invoke() {
        vm.openRemotePhoto(item, isOnline)
    }
}
