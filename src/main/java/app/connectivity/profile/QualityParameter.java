/*
 * Holds a parameter's type and weight, fixed at construction, together with a grade list that
 * starts empty and is filled through getGradeList.
 */
package app.connectivity.profile;

import java.util.ArrayList;
import java.util.List;

/** One graded quality parameter (e.g. download speed) with its weight and grades. */
public class QualityParameter {

  public enum ParameterType {
    NONE,
    DOWNLOAD,
    UPLOAD,
    LATENCY,
    PACKETLOSS
  }

  private final ParameterType type;
  private final float weight;
  private final List<QualityGrade> gradeList = new ArrayList<QualityGrade>();

  public QualityParameter(ParameterType type, float weight) {
    this.type = type;
    this.weight = weight;
  }

  public ParameterType getType() {
    return type;
  }

  public float getWeight() {
    return weight;
  }

  /**
   * Returns the live list, not a copy; changes made through it stay with this parameter.
   */
  public List<QualityGrade> getGradeList() {
    return gradeList;
  }
}
