package communication;

/*
 * Eine Instanz der Klasse, welche dieses Interface implementiert wird informiert
 * sobald das Ereignis eintritt, wofür es sich interessiert.
 */

public interface EreignisListener {
		
}//interface
