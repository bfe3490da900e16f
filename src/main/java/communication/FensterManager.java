/*
 * Creates, sizes and shows the output window on construction. It opens at 800×600 at position
 * (100, 100), within 400×400 to 4000×4000 bounds.
 */
package communication;

import java.awt.Dimension;
import java.awt.Point;

public class FensterManager {

    Visualisierung ausgabeFenster = new Visualisierung();

    public FensterManager(){
        ausgabeFenster.setMinimumSize(new Dimension(400, 400));
        ausgabeFenster.setMaximumSize(new Dimension(4000, 4000));
        ausgabeFenster.setPreferredSize(new Dimension(400, 400));
        ausgabeFenster.setSize(800, 600);
        ausgabeFenster.setLocation(new Point(100, 100));
        ausgabeFenster.setVisible(true);
        
    }
}
