/*
 * Declares an empty public class with no fields or methods.
 */
package communication;

public class Test1 {

}
