/*
 * Declares no methods; work items only collect listeners of this type.
 */
package communication;

public interface AbarbeitungEinzelnListener 
{
}
