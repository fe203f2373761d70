/*
 * Reports whether the device is in television UI mode; a missing UiModeManager, or any exception
 * while looking it up, gives false instead of failing.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public final class TelevisionDetector
{
	public static boolean isTelevision(Context context)
	{
		boolean isTelevision = false;
		try
		{
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			{
				isTelevision = true;
			}
		}
		catch (Exception ignore)
		{
		}
		return isTelevision;
	}
}
