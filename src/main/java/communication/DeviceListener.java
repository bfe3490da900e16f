/*
 * Listener contract with two callbacks, each handed the affected Device.
 */
package communication;

public interface DeviceListener {
    public
    @SuppressWarnings("rawtypes")
    void oeffneSchnitstelle(final Device dummy);
    public void schliesseSchnitstelle(final Device dummy);
}
