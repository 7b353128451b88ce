package access;

/**
 * Something access is checked for (an issue).
 */
public interface Subscription {

    String getTrackingPath();
}
