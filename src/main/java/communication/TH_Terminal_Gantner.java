/*
 * The checksum XORs each element except the last as a decimal BigInteger, e.g. {"5","3","9"} gives
 * 5 XOR 3 = 6; an empty array gives 0.
 */
package communication;

import java.math.BigInteger;

public class TH_Terminal_Gantner extends TH_Terminal{

    //XOR-Prüfsumme über alle Elemente außer dem letzten
    static int checksumme(String[] basis) {

    	BigInteger checksum= new BigInteger("0");

    	int length=basis.length-1;

    	for (int i=0;i<length;i++) {

    		checksum=checksum.xor(new BigInteger(basis[i]));

    	};

    	return checksum.intValue();
    }
	
}
