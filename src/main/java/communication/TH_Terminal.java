/*
 * Empty base type; its shown subclass adds only a static checksum helper.
 */
package communication;

public class TH_Terminal {	
}
