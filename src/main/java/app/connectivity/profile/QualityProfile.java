package app.connectivity.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection quality settings of the profile's ConnectionsProfiler file: graded parameters,
 * per-application thresholds, score ranges and the limits of each speed test.
 */
public class QualityProfile {

  SpeedTestLimits manualTest;
  SpeedTestLimits miniTest;
  SpeedTestLimits fullTest;
  private final List<QualityParameter> paramList = new ArrayList<QualityParameter>();
  private final List<ProfileSlot> applicationList = new ArrayList<ProfileSlot>();
  private final List<RangeScore> rangeList = new ArrayList<RangeScore>();

  public List<QualityParameter> getParamList() {
    return paramList;
  }

  public List<ProfileSlot> getApplicationList() {
    return applicationList;
  }

  public List<RangeScore> getRangeList() {
    return rangeList;
  }

  /** Null when the profile has no FullTest. */
  public SpeedTestLimits getFullTestParams() {
    return fullTest;
  }

  public SpeedTestLimits getMiniTestParams() {
    return miniTest;
  }

  public SpeedTestLimits getManualTestParams() {
    return manualTest;
  }
}
