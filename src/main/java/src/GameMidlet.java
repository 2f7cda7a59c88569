/*
 * Gates the game behind a trial and purchase flow. On start it reads a one-byte license record; a
 * stored 'c' launches the game at once, otherwise a form offering purchase and trial is shown
 * while a 100 ms loop thread runs alongside a PurchaseManager. Command callbacks only set flags
 * that the loop acts on, and each loop frame counts ticks toward the trial limit, ends the trial
 * when it expires without a purchase, and writes the license once a purchase state is reported.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;


public class GameMidlet extends MIDlet implements CommandListener, Runnable {
   
   Display display; 
   /**
    * Loop frames since the game was last started or the count last wrapped.
    */
   int tickCounter;
   
   public static int frameDelay = 100;
   /**
    * The loop in run() continues only while this still refers to its own thread.
    */
   public static volatile Thread gameThread = null;
   public PurchaseManager game;  
      
   Ticker ticker;

   Command exitCommand,
   buyCommand,
   trialCommand   
   ;

   Form form;
   /**
    * True from startGame until the trial expires.
    */
   boolean trialActive;
   
   GameFlow gameScreen;

   /**
    * Frames per second at frameDelay 100: 1000/100 = 10, which makes trialDuration 2400 frames.
    */
   public static final int framePeriod = 1000/frameDelay;
   // trial length in frames (240 seconds)
   public static final int trialDuration = 240*framePeriod;

   StringItem message;
   /**
    * Set on the event thread by commandAction and cleared by the loop after handling.
    */
   boolean buyRequested, trialRequested;

   public GameMidlet()
   {
      ticker = new Ticker("Bunny Runaway");
      exitCommand = new Command("結束", Command.EXIT, 1);
      buyCommand = new Command("購買", Command.SCREEN, 1);
      trialCommand = new Command("試玩", Command.SCREEN, 1);
      form = new Form("");
      tickCounter = 0;
      game = new PurchaseManager();
      form.addCommand(buyCommand);
      form.addCommand(trialCommand);
      message = new StringItem("", "");
      message.setText("多謝使用Bunny Runaway試用版。試用版只能作4分鐘試玩。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");

      form.append(message);
      form.setCommandListener(this);
   }

   public void startApp(){
      // A stored 'c' skips the form; no loop thread or purchase manager is started in that case.
      if(checkLicense()){
         startGame();
      }else{
         display = Display.getDisplay(this);
         display.setCurrent(form);
         gameThread = new Thread(this);
         gameThread.start();
      	 game.start(this);
      	}
   }

   public void pauseApp()
   {
      notifyPaused();
   }

   public void destroyApp(boolean unconditional)
   {
      game.stop();
      notifyDestroyed();
   }

   public void commandAction(Command c, Displayable d)
   {
      // Exit goes through destroyApp; other commands are told apart by their label strings and
      // only raise flags for run() to act on.
      if(c.getCommandType() == Command.EXIT){
         destroyApp(true);
      } else{

         if(c.getLabel() == "購買") {
              buyRequested = true;
         } else if(c.getLabel() == "試玩") {
              trialRequested = true;
         }
      }      
   }
   
   public final void showTicker(){
      form.setTicker(ticker);
   }

   public void run(){
      Thread ct = Thread.currentThread();
      try{
         // Ends when gameThread is replaced or the sleep is interrupted.
         while (ct == gameThread) {
            long st = System.currentTimeMillis();
            if(buyRequested) {
               game.requestPurchase();
               buyRequested = false;
            }
            if(trialRequested) {
               // Starting the trial resets the frame count so the limit runs from this moment.
               startGame();
               tickCounter = 0;
               trialRequested = false;
            }
            update();

            long et = System.currentTimeMillis();
            long dt = et - st;
            // Sleeps the rest of the 100 ms frame; overruns go straight to the next frame.
            if(dt < frameDelay) {
               Thread.sleep(frameDelay - dt);
            }

         }   
      }
      catch (InterruptedException e){
         return;
      }        
   }

   public final void update(){
      tickCounter++;
      // Past 2400 frames the count restarts at zero whether or not the trial ends, so expiry is
      // checked once per period.
      if(tickCounter > trialDuration) {
         // Expiry needs an active trial and no purchase; it swaps the trial command for exit and
         // brings the form back over the game.
         if(trialActive && game.getPurchaseState() == 0) {
            trialActive = false;
            message.setText("Bunny Runaway試用版之試用期已過。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。");
            form.addCommand(exitCommand);
            form.removeCommand(trialCommand);
            display.setCurrent(form);
         }
         tickCounter = 0;
      }
      // 0xFF is what checkLicense writes when no record exists; saveLicense then sets licenseState
      // to 'c', so this branch runs only once.
      if(game.getPurchaseState() != 0 && licenseState == (byte)0xFF){
         saveLicense();
         message.setText("完全版已成功啟動! 請關閉程式重新開啟。");
         form.addCommand(exitCommand);
         form.removeCommand(trialCommand);
      }
      showTicker();
   }



   public final void startGame()
   {         
      tickCounter = 0;
      // The game canvas is built and started once; later trials show it again and reset its state
      // to 0.
      if(gameScreen == null) {
         gameScreen = new GameFlow(this, (byte) 0, (short) 72, (short) 5);
         gameScreen.start();
      } else {
         Display.getDisplay(this).setCurrent(gameScreen);
         gameScreen.setState((byte) 0);
      }
      trialActive = true;
   }

   public byte licenseState;
   public final boolean checkLicense(){
      byte[] buffer;
      // An absent record is written as 0xFF, the value update() waits for before saving a
      // purchase.
      if(ResourceLoader.exists("bb")) {
         buffer = ResourceLoader.readBytes("bb", 1);
         licenseState = buffer[0];
      } else {
         ResourceLoader.delete("bb");
         buffer = new byte[]{(byte)0xFF};
         ResourceLoader.writeBytes("bb", buffer);
         licenseState = buffer[0];
      }
      // Only the byte 'c' counts as licensed; any other value leads to the trial flow.
      if(licenseState == (byte)'c') {
         return true;
      } else {
          return false;
      }
   }

   public final void saveLicense(){
      // Writes 'c' and mirrors it in licenseState so the next checkLicense returns true.
      ResourceLoader.writeBytes("bb", 1, new byte[]{(byte)'c'});
      licenseState = (byte)'c';
   }

}
