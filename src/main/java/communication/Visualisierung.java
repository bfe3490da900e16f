/*
 * Main Swing window of the server, with two scrollable text areas stacked in the centre and four
 * scrollable trees in a 2x2 grid on the west side. The constructor builds the components and then
 * registers the frame as a listener with the device and terminal managers obtained from Main,
 * which then call the listener methods here. Each listener method formats a message and passes it
 * to protokollEintragComServer, which prints it to standard output. The Zeige_ methods swap the
 * model of one tree, and main opens the window on the event dispatch thread.
 */
package communication;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Visualisierung extends JFrame implements DeviceListener,TerminalListener {

    private JPanel jPanelCenter;
    private JPanel jPanelWest;
    private JScrollPane jScrollKFZ;
    private JScrollPane jScrollPaneComServer;
    private JScrollPane jScrollPaneDevice;
    private JScrollPane jScrollPanePersonal;
    private JScrollPane jScrollPaneTCPServer;
    private JScrollPane jScrollPaneTerminal;
     private  JTextArea jTextAreaProtokollComServer;
     private  JTextArea jTextAreaProtokollTCPServer;
     private  JTree jTreeDevice;
     private  JTree jTreeKFZ;
     private  JTree jTreePersonal;
     private  JTree jTreeTerminal;
	
	public Visualisierung() {
		super();
		initComponents();
         // Registering hands this frame to both managers, so callbacks can arrive as soon as these
         // two calls finish.
         Main.getMyDeviceManager().addAllDevicesListener(this); // beim MyDeviceManager anmelden
		 Main.getMyTerminalManager().addAllTerminalsListener(this); // beim MyTerminalManager anmelden
	}
		
	 private void initComponents() {
	        jPanelCenter = new JPanel();
	        jScrollPaneComServer = new JScrollPane();
	        jTextAreaProtokollComServer = new JTextArea();
	        jScrollPaneTCPServer = new JScrollPane();
	        jTextAreaProtokollTCPServer = new JTextArea();
	        jPanelWest = new JPanel();
	        jScrollPaneDevice = new JScrollPane();
	        jTreeDevice = new JTree();
	        jScrollPaneTerminal = new JScrollPane();
	        jTreeTerminal = new JTree();
	        jScrollPanePersonal = new JScrollPane();
	        jTreePersonal = new JTree();
	        jScrollKFZ = new JScrollPane();
	        jTreeKFZ = new JTree();

	        // Closing the window ends the whole JVM, not just this frame.
	        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	        setTitle("Communicationserver");
	        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        getAccessibleContext().setAccessibleName("Communicationserver");

	        // Two rows and one column: panes fill in add order, so the ComServer log sits above
	        // the TCP log.
	        jPanelCenter.setLayout(new GridLayout(2, 1));

	        jScrollPaneComServer.setViewportView(jTextAreaProtokollComServer);

	        jPanelCenter.add(jScrollPaneComServer);

	        jScrollPaneTCPServer.setViewportView(jTextAreaProtokollTCPServer);

	        jPanelCenter.add(jScrollPaneTCPServer);

	        getContentPane().add(jPanelCenter, java.awt.BorderLayout.CENTER);

	        // Filled row by row: device tree top left, terminal tree top right, Personal tree
	        // bottom left, KFZ tree bottom right.
	        jPanelWest.setLayout(new GridLayout(2, 2));

	        // A width of 300 sets the west column; the height of 10 matters little because
	        // BorderLayout stretches the WEST region to the frame's height.
	        jPanelWest.setMinimumSize(new Dimension(300, 10));
	        jPanelWest.setOpaque(false);
	        jPanelWest.setPreferredSize(new Dimension(300, 10));

	        jScrollPaneDevice.setViewportView(jTreeDevice);

	        jPanelWest.add(jScrollPaneDevice);

	        jScrollPaneTerminal.setViewportView(jTreeTerminal);

	        jPanelWest.add(jScrollPaneTerminal);

	        jScrollPanePersonal.setViewportView(jTreePersonal);

	        jPanelWest.add(jScrollPanePersonal);

	        jScrollKFZ.setViewportView(jTreeKFZ);

	        jPanelWest.add(jScrollKFZ);

	        getContentPane().add(jPanelWest, java.awt.BorderLayout.WEST);

	        // pack sizes the frame from the components' preferred sizes, so it must follow all the
	        // add calls.
	        pack();
	    }

	 /**
	  * Shows the model in the terminal tree at the top right of the west grid; like all Swing
	  * changes, it belongs on the event dispatch thread.
	  */
	 public void Zeige_Gebaeude(TreeModel treeModel)
	 {
		 jTreeTerminal.setModel(treeModel);
	 }
	 
	 public void Zeige_Devices(TreeModel treeModel)
	 {
		 jTreeDevice.setModel(treeModel);
	 }
	 
	 
	 public void Zeige_Personal(TreeModel treeModel)
	 {
		 jTreePersonal.setModel(treeModel);
	 }
	 
	 public void Zeige_KFZ(TreeModel treeModel)
	 {
		 jTreeKFZ.setModel(treeModel);
	 }
	
	 /**
	  * Prints only to standard output. The listener messages already end in \n, so println leaves
	  * an empty line after each one.
	  */
	 public void protokollEintragComServer(String ausgabe){
		 
		 System.out.println(ausgabe);
		 
		}
	 
	 /**
	  * Produces the same console output as the ComServer variant; no listener method in this class
	  * calls it.
	  */
	 public void protokollEintragTCPServer(String ausgabe){
		 
		 System.out.println(ausgabe);
		 
		}
	 
	 //Interface für DeviceListener
	 /**
	  * Enhält Methoden um auf Ereignisse zu reagieren und diese Informationen zu visualisieren
	  * Wird durch MyDeviceManager aufgerufen, bei welchem sich diese Klasse angemeldet hat
	  */
	 @Override
	 public void oeffneSchnitstelle(Device dc)
	 {
		 // The explicit toString call means a null device throws NullPointerException here instead
		 // of printing "null".
		 protokollEintragComServer("Schnittstelle >" + dc.toString() + "< wird geoeffnet!\n");
	 }
	 
	 @Override
	 public void schliesseSchnitstelle(Device dc)
	 { 
		 protokollEintragComServer("Schnittstelle >" + dc.toString() + "< wird geschlossen!\n");
	 }
	 
	//Interface für TerminalsListener
	 /**
	  * Enthält Methoden um auf Ereignisse zu reagieren und diese Informationen zu visualiseren
	  * Wird durch MyTerminalManager aufgerufen, bei welchem sich diese Klasse angemeldet hat
	  */
	 @Override
	 public void onlineTerminal(Terminal t)
	 {
		 protokollEintragComServer("Terminal >" + t.toString() + "< geht online!\n");
	 }
	 
	 @Override
	 public void offlineTerminal(Terminal t)
	 { 
		 protokollEintragComServer("Terminal >" + t.toString() + "< geht offline!\n");
	 }

	
	/**
	 * Startet die Visualisierung
	 * 
	 * @param args
	 */
	public static void main(final String args[]) {

		// invokeLater builds the frame, and registers it with the managers, on the event dispatch
		// thread rather than on the main thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new Visualisierung().setVisible(true);
			}
		});
	}
	

}
