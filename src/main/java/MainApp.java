/*
 * Handles the MIDlet lifecycle. The first start shows the splash, whose thread later calls
 * initGameScreen and showGameScreen. Later starts resume the existing canvas, while pause and
 * destroy are forwarded to GameScreen once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
public static int splashCalledFirst = 0;
   
  public void startApp() {
        // The counter makes the splash appear only on the first startApp. Later calls after a
        // pause only show the game again.
        if(splashCalledFirst==0)
        {
          SplashCanvas splashCanvas = new SplashCanvas(this);
          splashCanvas.startThread();
          splashCalledFirst++;
        }
        else if (GameScreen.gameCanvas != null)
        {
          showGame();
        }
	}	
	
	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		if (GameScreen.gameCanvas != null)
		GameScreen.finishGame();  
	}
	
	/**
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		if (GameScreen.gameCanvas != null)
		GameScreen.pauseGame();
	} 
	
	public void initGame() {
        			
         if (GameScreen.gameCanvas == null) {
           
         	// gameCanvas must be assigned before setupGame, which reads its size and starts the
         	// loop on it.
         	GameScreen.gameCanvas = new GameScreen(this);
            GameScreen.setupGame();
            // Cleared so that showGame fetches the Display and makes the canvas current.
            GameScreen.display = null;
            
        }
       
    }

    public void showGame() {
        if (GameScreen.display == null) {
            GameScreen.display = Display.getDisplay(this);
            GameScreen.display.setCurrent(GameScreen.gameCanvas);
        }
       
         GameScreen.gameCanvas.showNotify();
    }
	public void initGameScreen(){		
		initGame();
	}
	public void showGameScreen(){
		showGame();
	}
}
