/*
 * Starts the application: the constructor builds each manager into a static field, loads the XMLs,
 * shows the device, building, personnel and vehicle trees once, starts four manager threads,
 * optionally launches an external program named on the command line, and finally creates the
 * TCPServer. Other classes reach the managers through the static getters, so creating a second
 * Main would replace every shared instance.
 */
package communication;

import java.io.IOException;

public class Main {

  //------------------------------------------------------------------------------------------------------------
  //
  // statische Manager-Instanzen, über die Getter für andere Klassen erreichbar
  //
  // ====================================================================================================
  static DeviceManager myDeviceManager;
  static TerminalManager myTerminalManager;
  static AreaManager myAreaManager;
  static GebaeudeManager myGebaeudeManager;
  static PersonalManager myPersonalManager;
  static KostenstManager myKostenstManager;
  static GrundManager myGrundManager;
  static KFZManager myKFZManager;
  static FensterManager myFensterManager;
  static XMLManager myXMLManager;
  static DeviceThreadManager myDeviceThreadManager;
  static RefreshManager myRefreshManager;
  static AllgemeinManager myAllgemeinManager;
  static TH_UtilitySQL myTH_UtilitySQL;
  static ZuLangeOffenManager myZuLangeOffenManager;
  static ZipManager myZipManager;
  static C3Manager myC3Manager;
  // ====================================================================================================

  static String version = " 1.0 ";

   /**
    * All flags start false and nothing in this class assigns them; their getters below report
    * these values.
    */
   static boolean testBetrieb = false;
   static boolean hilti = false;
   static boolean mueller = false;
   static boolean dorner = false;
   static boolean testBetriebOhneDeister = false;

  /**
   * Holds the program plus up to five arguments; unused slots are filled with empty strings before
   * exec.
   */
  static String[] command = new String[ 6 ];

  public Main( String argv[ ] ) {
	
	myDeviceManager = new DeviceManager();
	myGebaeudeManager = new GebaeudeManager();
	myTerminalManager = new TerminalManager();
	myAreaManager = new AreaManager();
	myPersonalManager = new PersonalManager();
	myKostenstManager = new KostenstManager();
	myGrundManager = new GrundManager();
	myKFZManager =new KFZManager();
	myXMLManager = new XMLManager();
	// Goes through the static getter, so it must come after myXMLManager is assigned above.
	getMyXMLManager().getXMLs();
	myFensterManager = new FensterManager();
	
    myDeviceThreadManager = new DeviceThreadManager();
	myRefreshManager = new RefreshManager();
	myAllgemeinManager = new AllgemeinManager();
	myTH_UtilitySQL = new TH_UtilitySQL();
	myZuLangeOffenManager = new ZuLangeOffenManager();
	myZipManager = new ZipManager();
	myC3Manager = new C3Manager();
	
	// schreibe einmalig die Strukturen auf den Bildschirm
	getMyFensterManager().ausgabeFenster.Zeige_Devices(getMyDeviceManager().getTreeModel());
    getMyFensterManager().ausgabeFenster.Zeige_Gebaeude(getMyTerminalManager().getTreeModel());
    getMyFensterManager().ausgabeFenster.Zeige_Personal(getMyPersonalManager().getTreeModel());
    getMyFensterManager().ausgabeFenster.Zeige_KFZ(getMyKFZManager().getTreeModel());
	// ======================================================================

	// Manager-Threads starten, ggf. das in den Aufrufparametern angegebene Programm ausführen,
	// danach den TCP-Server starten
	try {
      // The manager threads start before the optional program launch and before the server is
      // created.
      getMyDeviceThreadManager().start();
      getMyRefreshManager().start();
      getMyZipManager().start();
      getMyC3Manager().start();
	  
      // Example: arguments notepad a.txt give the command notepad, a.txt and four empty strings;
      // any argument after the sixth is ignored.
      if (argv.length > 0) {
	    String exec = "";
	    String param1 = "";
	    String param2 = "";
	    String param3 = "";
	    String param4 = "";
	    String param5 = "";
	    exec = argv[0];
	
	    if (argv.length >= 2){
	      param1 = argv[1];
	    }
	    if (argv.length >= 3){
	      param2 = argv[2];
	    }
	    if (argv.length >= 4){
	      param3 = argv[3];
	    }
	    if (argv.length >= 5){
	      param4 = argv[4];
	    }
	    if (argv.length >= 6){
	      param5 = argv[5];
	    }
        command[0] = exec;
	    command[1] = param1;
	    command[2] = param2;
    	command[3] = param3;
	    command[4] = param4;
	    command[5] = param5;

        try {
          // Runtime.exec passes each array element as its own argument, empty ones included, and
          // returns without waiting for the process to finish.
          Runtime.getRuntime().exec(command);
        } 
        catch (IOException ioe) {
          // Launch failure is only printed, so the server is still created afterwards.
          System.err.println("IO error: " + ioe);
        }
      }
      
      new TCPServer();
    }
    catch ( IOException ie ) {
      // An IOException from the try block is logged and not rethrown, so the constructor returns
      // normally.
      TH_Utility.exceptionlog( ie, true, true );
    }
  } // end of constructor Main


  // ----------------------------------------------------------------------
  public static void main( String[ ] argv ) {
	// All the startup work happens in the constructor; main only creates the instance.
	new Main( argv );
  }

  // Rückgabemethoden für die statischen Manager
  // ================================================
  public static TerminalManager getMyTerminalManager() {
	// Each getter reads its static field directly and returns null until the constructor has
	// assigned it.
	return myTerminalManager;
  }
  
  public static AreaManager getMyAreaManager() {
    return myAreaManager;
  }

  public static GebaeudeManager getMyGebaeudeManager() {
	return myGebaeudeManager;
  }

  public static DeviceManager getMyDeviceManager() {
	return myDeviceManager;
  }

    public static ZipManager getMyZipManager() {
      return myZipManager;
    }	

    public static C3Manager getMyC3Manager() {
      return myC3Manager;
    }	

  public static PersonalManager getMyPersonalManager() {
	return myPersonalManager;
  }

  public static KostenstManager getMyKostenstManager() {
	return myKostenstManager;
  }

  public static GrundManager getMyGrundManager() {
    return myGrundManager;
  }
  public static KFZManager getMyKFZManager() {
	return myKFZManager;
  }
  
  public static FensterManager getMyFensterManager() {
    return myFensterManager;
  }
  
  public static XMLManager getMyXMLManager() {
    return myXMLManager;
  }
  
  
  public static DeviceThreadManager getMyDeviceThreadManager() {
	return myDeviceThreadManager;
  }
  
  public static RefreshManager getMyRefreshManager() {
	return myRefreshManager;
  }
  
  public static AllgemeinManager getMyAllgemeinManager() {
	return myAllgemeinManager;
  }
  
  public static ZuLangeOffenManager getMyZuLangeOffenManager() {
	return myZuLangeOffenManager;
  }
  
  // ------------------------------------------------------------------
  public static boolean getTestBetrieb() {
	// Stays false unless code outside this class changes the field.
	return testBetrieb;
  }
  // ------------------------------------------------------------------
  public static boolean getHilti() {
	return hilti;
  }
  // ------------------------------------------------------------------
  public static boolean getMueller() {
	return mueller;
  }
  // ------------------------------------------------------------------
  public static boolean getDorner() {
	return dorner;
  }
  // ------------------------------------------------------------------
  public static boolean getTestBetriebOhneDeister() {
	return testBetriebOhneDeister;
  }

} // end of class
