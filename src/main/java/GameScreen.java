/*
 * Runs the game on a full-screen canvas. setupGame sizes the screen, loads resources, enters mode
 * 9 and starts a thread whose run loop updates about every 62 ms. run and paint pass each frame
 * back and forth through bit 1 of stateFlags: run sets it and updates, paint draws and clears it,
 * and run idles while it stays set. Modes below 12 send update, paint and keys to the level
 * handlers, and higher modes to the game handlers. finishGame stops the loop, waits for it to end,
 * and then frees everything through releaseGame.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends FullCanvas implements Runnable, PlayerListener {

	public static Graphics screenGraphics = null;
public static MainApp midlet;
public static GameScreen gameCanvas = null;
public static Display display = null;


/**
 * Set by run once its loop exits. finishGame polls it before freeing resources.
 */
public static boolean loopFinished = false;

public static boolean paused = false;

public static long lastFrameTime=0L;
public static long timerStart=0L;
public static boolean running = false;

public static int mode;

/**
 * Mode that run switches to on its next pass when bit 2 of stateFlags is set.
 */
public static int pendingMode;

public static int previousMode;

/**
 * Bit field shared by the loop thread, paint and the key handlers. 1 marks a frame in progress, 2
 * a pending mode change (2 together with 256 means quit), 8 a torn-down game, and 0x40000 an
 * update request from requestUpdate.
 */
public static int stateFlags = 0;

public static final int FLAG_FRAME_READY = 1;

public static final int FLAG_DESTROYED = 8;




	/**
	 * 
	 * Constructor for the Canvas.
	 */
	public GameScreen (MainApp m) {
        
		midlet=m;

	}
	
	public static void setupGame(){
		System.gc();

        // The screen is never treated as smaller than 176x208, even when the canvas reports less.
        GameView.screenWidth = Math.max(176, gameCanvas.getWidth());
	    GameView.screenHeight = Math.max(208, gameCanvas.getHeight());
        RandomSource.init(midlet, GameView.screenWidth,
                       GameView.screenHeight,
                       24, 24);
        RandomSource.configure(GameView.readIntArray(296), null,
                         null);
        RandomSource.playerListener = gameCanvas;
        GameScene.initSave();
        GameView.allocateSlots(1);
        GameView.loadSlot(0, 33, 318);
        GameView.resetMapState();
        GameView.allocateResourceTable(39);
        GameScene.loadResources();
        stateFlags = 16;

        // The mode is set before the thread starts, because run dispatches on mode from its first
        // pass.
        setMode(9);
        startGameLoop(62);
	}
	
	public static void releaseGame(){
		// Set first so that the key handlers ignore input while resources are being freed.
		stateFlags |= FLAG_DESTROYED;
        GameScene.stopMusic(); 
        GameScene.releaseTracks();
        GameScene.unloadResources();
        GameView.releaseResourceTable();
        GameView.releaseMap();
        GameView.releaseAll();
        GameScene.releaseSave();
        screenGraphics = null;
        RandomSource.release();
        RandomSource.directGraphics = null;
        paused = true;
        gameCanvas = null;
        display=null;
        
	}
	
	public static void finishGame(){
		
		running = false;
         
         // Polls every 500 ms until run sets loopFinished, so nothing is released while a frame
         // may still be running.
         while(!loopFinished)
         { 
                try{                
                
                Thread.sleep(500);
                
                }
                catch(InterruptedException _ex){}
            

         }
        
			// Releases whichever side, level or game, the current mode belongs to.
			if(mode < 12)
				GameScene.releaseLevel();
			else 
				GameScene.shutdown();
				
		releaseGame();
	}

   public void run()
   {
      loopFinished = false;
      while(running){
         
            // While paused, or while the previous frame is still unpainted (paint clears bit 1),
            // the loop idles in 500 ms steps.
            if(paused || (stateFlags & FLAG_FRAME_READY)!=0)
            {
               try
               {
                  Thread.sleep(500L);
               }
               catch(Exception exception) { }
               continue;
            }
            stateFlags |= FLAG_FRAME_READY;
            long frameStart = System.currentTimeMillis();
            if((stateFlags & 2)!=0)
            {
              
               // -3 is ~2, so this clears only the mode-change bit.
               stateFlags &= -3;
               // With 256 set, the loop stops and releases the game itself, then breaks out to the
               // notifyDestroyed call.
               if((stateFlags & 256) != 0)
               {
                  running = false;
                  
                  releaseGame();
                  break;
               }
               
               setMode(pendingMode);
               // A mode switch draws no frame, so bit 1 is cleared here to keep the loop from
               // waiting on paint.
               stateFlags &= -2;
               continue;
            } else
            {
               boolean flag = (stateFlags & 131072) != 0;
               boolean flag2 = false;
               if(flag2 && !flag)
                  stateFlags &= -2;
               else
               {
                  GameView.animTick++;
                  boolean flag3;
                  if(mode < 12)
                     flag3 = GameScene.updateLevel();
                  else
                     flag3 = GameScene.updateGame();
                  // A false result means draw: repaint is requested and paint clears bit 1. A true
                  // result skips drawing, so bit 1 is cleared here.
                  if(!flag3)
                  {
                  
                     GameScene.playQueuedMusic();
                     gameCanvas.repaint();
                     
                  } else
                  {
                     
                     stateFlags &= -2;
                  }
                  // Bit 0x20000 lasts for one updated frame only.
                  if(flag)
                     stateFlags &= -131073;
               }
            }
                       
            long frameTime = System.currentTimeMillis() - frameStart;
            
               try
               {
               		
                  // Pads each frame to 62 ms. For example, 20 ms of work sleeps 42 ms, and 70 ms
                  // of work sleeps not at all.
                  if(frameTime < 62L)
                  Thread.sleep(62L - frameTime);
               }
               catch(InterruptedException interruptedexception) { }
           
      }
           loopFinished = true;
           midlet.notifyDestroyed();
    }
    

	/**
	 * Draws the current frame when one is pending.
	 * 
	 * @param g
	 *            (Graphics) Graphics object.
	 */
    public void paint(Graphics g)
    {
        // Draws only when run has prepared a frame, so system repaints between frames draw
        // nothing.
        if(paused || (stateFlags & FLAG_FRAME_READY)==0)
            return;
 
        RandomSource.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        
        if(mode < 12)
            GameScene.paintLevel(g);
        else
        {
            GameScene.paintGame(g);
        }
        g = null;    
            
        // Clearing bit 1 lets run start the next frame.
        stateFlags &= -2;        
    }
    
    public void keyPressed(int i)
    {
        if((stateFlags & FLAG_DESTROYED)!=0)
            return;
        i = mapKey(i);
        GameView.setActionFlag(i, true);
        // 35 is the '#' key code. It toggles mute and forces an update request.
        if(i == 35)
        {
            RandomSource.toggleMute();
            requestUpdate(true);
        }
        if(mode < 12)
            GameScene.onKey(i);
        else
            GameScene.onGameKey(i);
    }
    
    public void keyReleased(int i)
    {
        if((stateFlags & FLAG_DESTROYED)!=0)
            return;
        else
        {
            GameView.setActionFlag(mapKey(i), false);
            return;
        }
    }
    
    
    /**
     * Each call starts a new thread running run on gameCanvas, which must already be assigned.
     */
    public static void startGameLoop(int i)
    {
    	running = false;
        running = true;
        Thread thread = new Thread(gameCanvas);
        thread.start();
    }
    
    public void showNotify()
    {
        paused = false;
        GameView.flags = 0;
        // sceneState may still be null, so it is marked only when present.
        if(GameScene.sceneState != null)
            GameScene.sceneState[3] |= 96;
        if((GameScene.stateBits & 128) != 0)
            GameView.renderFlags |= 1;
        GameScene.shopFlags &= -2;
        requestUpdate(true);
    }
    
    public void hideNotify()
    {
        paused = true;
    }
    public static void pauseGame(){        
        gameCanvas.hideNotify();
        // Music is stopped only while the loop is still running.
        if(!loopFinished)
        GameScene.stopMusic();        
    }
    
    public void playerUpdate(Player player, String s, Object obj)
    {
        if(s != "endOfMedia")
            return;
        // End of media asks for an update without forcing it.
        requestUpdate(false);
    }
    
    public static void requestUpdate(boolean flag)
    {
        // While muted, no request is recorded.
        if(RandomSource.isMuted()){
            return;
        }
        // In level modes only a forced request sets 0x40000. In other modes phase 15 or 0 also
        // sets it; for example, mode 12 with flag false and phase 0 sets the bit.
        if(mode < 12 && flag)
            stateFlags |= 0x40000;
        else
        if(flag || GameScene.phase == 15 || GameScene.phase == 0)
            stateFlags |= 0x40000;
    }
    
    public static void setMode(int i)
    {
        previousMode = mode;
        mode = i;
        GameView.animTick = 0;
        // -9 is ~8: entering a mode clears the torn-down bit, so key input is accepted again.
        stateFlags &= -9;
        if(mode < 12)
        {
            GameScene.initLevel();
            // Level modes also drop cache 2 and collect garbage before play.
            RandomSource.releaseCache(2);
            System.gc();
        } else
        {
            GameScene.initStatus();
        }
    }
    
    /**
     * Soft keys (-6, -7), '#', '*' and the digits 0, 1, 3, 7 and 9 pass through as raw key codes,
     * and other keys become MIDP game actions. Game actions lie in 0..12, so they never collide
     * with the codes kept here.
     */
    public static int mapKey(int i)
    {
        switch(i)
        {
        default:
            return gameCanvas.getGameAction(i);
        case -6:
        case -7:
        case 35:
        case 42:
        case 48:
        case 49:
        case 51:
        case 55:
        case 57:
            return i;
        }
    }


}
