/*
 * Pairs an auth method name with the reference id given for it in a network's failover list; clone
 * returns a new instance with the same two values.
 */
package inflight.policy;

public class Failover
{
	public String authMethod;
	public String refId;
	
	Failover(String authMethod, String refId)
	{
		this.authMethod = authMethod;
		this.refId = refId;
	}
	
	@Override
	public String toString()
	{
		return "PolicyFailover{authMethod=\""+authMethod+"\", refID=\""+refId+"\"}";
	}
	
	@Override
	public Failover clone()
	{
		return new Failover(authMethod, refId);
	}
}
