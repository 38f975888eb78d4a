package app.policy;

import android.content.Context;

import app.alert.AlertManager;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigFileId;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.ProfileCapabilities;
import app.connectivity.profile.RedirectPolicyParser;
import app.core.policy.RedirectPolicy;
import app.events.EventSubscriber;

import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;

import inflight.policy.AuthService;
import inflight.policy.PolicyStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * The connection policies of the profile, in one place: the inflight auth services per SSID,
 * timeouts, SSL error rules, probe exclusions, redirect rules and partner roaming alerts.
 */
public class AuthServiceRegistry {

  private static AuthServiceRegistry instance;
  private Context context;
  private final PolicyStore policyStore = new PolicyStore();
  private final TimeoutPolicy timeoutPolicy = new TimeoutPolicy();
  private final SslErrorPolicy sslErrorPolicy = new SslErrorPolicy();
  private final PartnerPolicy partnerPolicy = new PartnerPolicy();
  private ProbePolicy probePolicy;
  private RedirectPolicyParser redirectPolicy = new RedirectPolicyParser();
  /** The engine's pre-connect step: lets the request go on unless a roaming alert was shown. */
  private final EventSubscriber<OMPreConnectEvent> preConnectAnswer = new EventSubscriber<OMPreConnectEvent>() {
    @Override
    public void onEvent(OMPreConnectEvent event) {
      if (partnerPolicy.processPreconnectEvent(event, new PartnerPolicy.RoamingCallback() {})) {
        EventBus.getInstance().broadcast(new OMProceedConnectEvent(event.getWifiNetwork(), event.getConnectionMode()));
      }
    }
  };

  public static synchronized AuthServiceRegistry getInstance() {
    if (instance == null) {
      instance = new AuthServiceRegistry();
    }
    return instance;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /** Loads the policies from the installed profile; the alert manager shows roaming alerts. */
  public void initialize(Context context, AlertManager alertManager) {
    this.context = context;
    policyStore.initialize(context);
    timeoutPolicy.initialize(context);
    sslErrorPolicy.initialize(context);
    partnerPolicy.loadPolicy(context, alertManager);
    EventBus.getInstance().subscribe(OMPreConnectEvent.class, preConnectAnswer);
    probePolicy = new ProbePolicy(context);
    probePolicy.initialize();
    redirectPolicy = new RedirectPolicyParser();
    File file = ConfigManager.getInstance(context).findConfigFile(
        new ConfigManager.ConfigLocation[] {ConfigManager.ConfigLocation.AppProfile},
        new ConfigFileId("GlobalCMPolicy", "XML"));
    if (file != null) {
      FileInputStream in = null;
      try {
        in = new FileInputStream(file);
        redirectPolicy.readXML(in);
      } catch (Exception e) {
        app.util.Logger2.e("OM.AuthServiceRegistry", "redirect policy: ", e.getMessage());
      } finally {
        ProfileCapabilities.close(in);
      }
    }
  }

  /** Whether redirects of this kind of request are followed on the SSID. */
  public boolean isAutoRedirectEnabled(String ssid, RedirectPolicy.RedirectType type) {
    return redirectPolicy.isAutoRedirectEnabled(ssid, type);
  }

  /** Distance (m) within which a known non-portal network counts as the same place. */
  public double getNonPortalCurationVicinity() {
    return redirectPolicy.getNonPortalVicinity();
  }

  public List<AuthService> getAuthServices(String ssid) {
    return policyStore.getAuthServices(ssid);
  }

  public TimeoutPolicy.TimeoutConfig getTimeout(String ssid, TimeoutPolicy.TimeoutType type) {
    return timeoutPolicy.getTimeout(ssid, type);
  }

  /** True when the policy of the SSID says to go on past this SSL error. */
  public boolean shouldProcessError(String ssid, SslErrorPolicy.SslErrorType type) {
    List<SslErrorPolicy.SslErrorConfig> configs = sslErrorPolicy.getSslConfig(ssid);
    if (configs != null) {
      for (SslErrorPolicy.SslErrorConfig config : configs) {
        if (config.getErrorType() == type && config.shouldIgnore()) {
          return true;
        }
      }
    }
    return false;
  }
}
