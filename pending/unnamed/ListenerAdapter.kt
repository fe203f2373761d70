package unnamed

class ListenerAdapter<T>(private val listener: LineHandler): ResultCallback<T>
{
	override fun onResult(result: T)
	{
		// The cast throws unless the result is a ConnectionEditFragment; invalid profiles are
		// dropped.
		val fragment = result as ConnectionEditFragment
		if (fragment.isValid)
			listener.handle(fragment.profile)
	}
}
