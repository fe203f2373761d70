/*
 * Passes a ConnectionEditFragment result's profile to the listener only after a positive click.
 */
package unnamed

class ListenerAdapter<T>(private val listener: (ConnectionProfile) -> Unit): ResultCallback<T>
{
	override fun onResult(result: T)
	{
		val fragment = result as ConnectionEditFragment
		if (fragment.isPositiveClicked())
			listener(fragment.profile)
	}
}
