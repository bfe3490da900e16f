/*
 * Type for objects registered with a Personal; it declares no methods.
 */
package communication;

public interface PersonalListener {

}
