package app.connect;

import android.content.Context;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.cg.CGAuthenticator;
import com.sollevel.auth.ixvirio.IxvirioAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.flt1.FLT1Authenticator;
import com.sollevel.auth.flt2.FLT2Authenticator;
import com.sollevel.auth.gc.GCAuthenticator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.fhis2.FHIS2Authenticator;
import com.sollevel.auth.prp.PRP1Authenticator;
import com.sollevel.jsonlog.connection.ConnectionLog;

import app.core.model.AccessType;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory class to create an instance based on authentication type
 */
public class AuthenticatorFactory
{
	/**
	 * Keep a cache of those authentication types that have been created so
	 * that we don't have to re-create them from scratch.
	 */
	private static Map<AccessType, AuthController> authenticatorCache;

	static 
	{
		authenticatorCache = new HashMap<AccessType, AuthController>();
	}
	
	/**
	 * Closes an authenticator and free up any resource it is holding.
	 * @param type the access type whose authenticator is closed
	 */
	private static void closeAuthenticator(AccessType type) 
	{
		// Types that were never created are skipped.
		AuthController controller = authenticatorCache.get(type);
		if (controller != null)
		{
			controller.uninitialize();
			ConnectionLog.i("OM.AuthenticatorFactory", String.format("closed %s authenticator", type));
		}
	}

	/**
	 * Closes all existing authenticators and frees up all resources they hold.
	 */
	public static void closeAuthenticators() 
	{
		// Each cached authenticator is uninitialized before the map is cleared, so the next
		// getAuthenticator call builds and initializes a fresh one.
		synchronized (authenticatorCache)
		{
			for (AccessType credentialPolicyType : authenticatorCache.keySet()) 
			{
				closeAuthenticator(credentialPolicyType);
			}
			authenticatorCache.clear();
		}
	}

	/**
	 * Returns one shared instance per access type, creating and initializing it on first use.
	 * Types without a case return null and are not cached, so every call for them tries again.
	 */
	public static AuthController getAuthenticator(AccessType credentialPolicyType, Context ctx)
	{
		// Doing the lookup and the insertion under one lock stops two threads from each creating
		// an instance for the same type.
		synchronized (authenticatorCache)
		{
			AuthController controller = authenticatorCache.get(credentialPolicyType);
			if (controller != null)
				return controller;

			switch(credentialPolicyType)
			{
				case GIS:
					controller = new GisAuthenticator(ctx);
					break;
				case CG:
					controller = new CGAuthenticator(ctx);
					break;
				case GC:
					controller = new GCAuthenticator(ctx);
					break;
				case FLT2:
					controller = new FLT2Authenticator(ctx);
					break;
				case FHIS:
					controller = new FHISAuthenticator(ctx);
					break;
				case FHIS2:
					controller = new FHIS2Authenticator(ctx);
					break;
				case PRP1:
					controller = new PRP1Authenticator(ctx);
					break;
				case DS:
					controller = new IxvirioAuthenticator(ctx);
					break;
				case FLT1:
					controller = new FLT1Authenticator(ctx);
					break;
				default:
					break;
			}
			
			if (controller != null)
			{
				authenticatorCache.put(credentialPolicyType, controller);
				controller.initialize();
			}
			
			return controller;
		}
	}
	
	
}
