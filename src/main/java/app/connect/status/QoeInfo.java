/*
 * Plain holder for two integer values, an inherit source and a QoE action code, both 0 until set.
 */
package app.connect.status;

public class QoeInfo {
	private int inheritSource;
	private int qoeActionCode;

	public int getInheritSource() {
    	return inheritSource;
    }

	public int getQoeActionCode() {
    	return qoeActionCode;
    }
	
	public void setInheritSource(int source) {
		inheritSource = source;
	}

	public void setQoeActionCode(int code) {
		qoeActionCode = code;
	}
}
