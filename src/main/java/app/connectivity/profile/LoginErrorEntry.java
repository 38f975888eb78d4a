package app.connectivity.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * One login retry rule of the LoginErrorPolicy: its type (1 for am-i-on, 0 otherwise) and the
 * error codes it applies to.
 */
public class LoginErrorEntry {
  public int type;
  public List<Integer> errorCodes = new ArrayList<Integer>();
}
