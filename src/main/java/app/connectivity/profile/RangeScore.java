/*
 * Pairs a range string with a minimum score and orders instances by that score alone.
 */
package app.connectivity.profile;

public class RangeScore implements Comparable<RangeScore> {
  private String rangeValue;
  private int minimumScore;

  public RangeScore(String range, int score) {
    rangeValue = range;
    minimumScore = score;
  }

  public int getMinimumScore() {
    return minimumScore;
  }

  public String getRangeValue() {

    return rangeValue;
  }

  @Override
  public int compareTo(RangeScore rs) {
    // equals is not overridden here, so this is reference identity. Two distinct objects with
    // equal scores still compare as 0, and the range string never affects order; for example,
    // scores 3 and 7 give -1.
    if (this.equals(rs)) {
      return 0;
    } else if (this.minimumScore < rs.minimumScore) {
      return -1;
    } else if (this.minimumScore > rs.minimumScore) {
      return 1;
    }
    return 0;  
  }
}
