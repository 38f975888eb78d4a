package app.connectivity.profile;

/** One grade of a quality parameter: values from minThreshold (in unit) up score this. */
public class QualityGrade {

  private final float minThreshold;
  private final int score;
  private final ConnectionProfilerParser.GradeUnit unit;

  public QualityGrade(float minThreshold, int score, ConnectionProfilerParser.GradeUnit unit) {
    this.minThreshold = minThreshold;
    this.score = score;
    this.unit = unit;
  }

  public float getMinThreshold() {
    return minThreshold;
  }

  public int getScore() {
    return score;
  }

  public ConnectionProfilerParser.GradeUnit getUnit() {
    return unit;
  }
}
