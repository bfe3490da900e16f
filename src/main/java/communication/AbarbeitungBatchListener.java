/*
 * Declares no methods; batches only store listeners of this type.
 */
package communication;

public interface AbarbeitungBatchListener {

}
