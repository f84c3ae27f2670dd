/*
 * Lazily creates one DartGameCanvas on the first start and shows it on every start. The
 * constructor stores the instance statically so that the static quit() can destroy the application
 * and notify the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet { 
	      private static MainMidlet Instance; 
	      private DartGameCanvas  screen; 
	      public static int counter;
	      public MainMidlet() { 
	            Instance = this; 
	         } 
	      public void startApp() {
	         if(screen==null) screen = new DartGameCanvas(); 
	            Display.getDisplay(this).setCurrent(screen); 		
	      } 
	      public void pauseApp() {} 
	      public void destroyApp(boolean cond) {} 
	      public static void quit() { 
	            Instance.destroyApp(true); 
	            Instance.notifyDestroyed(); 
	            Instance=null; 
	         } 
	   }
