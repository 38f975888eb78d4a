package app.autoconnect;

/**
 * Network2 is the abstract class that represents a network in general.
 * 
 */
public abstract class Network2 {

    /**
     * accessType is accepted but not stored.
     */
    protected Network2(String accessType) {
    }

    abstract public Network2 clone();

}
