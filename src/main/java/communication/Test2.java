/*
 * Extends Test1 with schreibenplus, which only prints a fixed marker line.
 */
package communication;

public class Test2 extends Test1 {
	
	
	public void schreibenplus(){
		
		System.out.println("test2.schreibenplus()");
		
	}

}
