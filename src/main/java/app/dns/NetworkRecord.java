package app.dns;

/**
 * One access record of a queried network as Themis reports it: the access type ("t"), predicted
 * login success ("ps"), probe ("pb"), recovery ("rc"), network ("net") and "b1".
 */
public class NetworkRecord {
    public String type;
    public int probe = -1;
    public int rc;
    public String net;
    public long b1;
    private int predictedSuccess = -1;

    public int getPredictedSuccess() {
        return predictedSuccess;
    }

    public void setPredictedSuccess(int predictedSuccess) {
        this.predictedSuccess = predictedSuccess;
    }
}
