/*
 * Keeps its own copy of the network given at construction, made by WifiNetwork.copy for Wi-Fi and
 * MobileNetwork.clone otherwise, or null when none is given.
 */
package app.autoconnect;

public abstract class ActiveNetworkHolder
{
	private final Network2 activeNetwork;
	
	protected ActiveNetworkHolder(Network2 activeNetwork)
	{
		if(activeNetwork != null)
		{
			if(activeNetwork instanceof WifiNetwork)
			{
				this.activeNetwork = ((WifiNetwork)activeNetwork).copy();
			}
			else
			{
				this.activeNetwork = ((MobileNetwork)activeNetwork).clone();
			}
		}
		else
		{
			this.activeNetwork = null;
		}
	}
	
	public Network2 getActiveNetwork()
	{
		return activeNetwork;
	}
}
